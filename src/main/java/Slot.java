/**
 * Media bytes bound to an id (an image): its bytes, where the image lies in them, and an image made from them
 * ahead of time.
 */
public final class Slot
{
//------------------------------------------------------------------------------------------
public int length;
public byte[] bytes;
/**
 * The image occupies bytes[offset] through bytes[offset + length - 1].
 */
public int offset;
public boolean scalable;
public Object image;
}
