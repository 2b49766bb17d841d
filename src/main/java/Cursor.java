public final class Cursor
{
public Point current = null;
public int length;
public int position;
}
