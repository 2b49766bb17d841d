public final class Slot
{
//------------------------------------------------------------------------------------------
public int level;
public byte[] bytes;
public int keyHash;
public boolean marked;
public Object payload;
}
