/**
 * A hotspot of a FormRequest: a box of width x height around center (fixed point scene units).
 */
public final class Cursor
{
/**
 * Null until assigned; check it before using the box.
 */
public Point center = null;
public int height;
public int width;
}
