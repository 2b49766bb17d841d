public final class Size
{
	public int type;
	public int length;

	public Size(int t, int l)
	{
		this.type = t;
		this.length = l;
	}
}
