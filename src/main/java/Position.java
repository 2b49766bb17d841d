/**
 * A pointer event: where it happened (pixels, then scene units once mapped) and its tag
 * (16 = press, 17 = release, 19 = drag).
 */
public final class Position
{
	public int line;
	public int column;
	public int tag;

	public Position(int x, int y)
	{
		this.line = x;
		this.column = y;
	}

	public final void setPosition(int x, int y)
	{
		this.line = x;
		this.column = y;
	}
}
