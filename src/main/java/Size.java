public final class Size
{
	public int width;
	public int height;

	public Size(int w, int h)
	{
		this.width = w;
		this.height = h;
	}
}
