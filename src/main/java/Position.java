/**
 * A pointer event: where it happened (pixels, then scene units once mapped) and its tag
 * (16 = press, 17 = release, 19 = drag).
 */
public final class Position
{
	public int x;
	public int y;
	public int tag;

	/**
	 * tag stays 0 here and is set after construction.
	 */
	public Position(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
