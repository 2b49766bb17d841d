/**
 * Polygon outline and scanline fill (even-odd rule) over {@link MidletPlatform#drawLine} and
 * {@link MidletPlatform#fillRect}, since MIDP Graphics has no polygon call. Points are in pixels.
 */
public final class PolygonRenderer
{
	/** Edge crossings of the current scanline. */
	private static int[] crossings;

	public static void init()
	{
		crossings = new int[32];
	}

	/** Draws the edges from point to point; the last point joins the first unless open. */
	public static void drawPolygon(MidletPlatform g, int[] xs, int[] ys, int n, boolean open)
	{
		for (int i = 0; i + 1 < n; i++)
			g.drawLine(xs[i], ys[i], xs[i + 1], ys[i + 1]);
		if (!open && n > 2)
			g.drawLine(xs[n - 1], ys[n - 1], xs[0], ys[0]);
	}

	public static void fillPolygon(MidletPlatform g, int[] xs, int[] ys, int n)
	{
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		for (int i = 0; i < n; i++)
		{
			minY = Math.min(minY, ys[i]);
			maxY = Math.max(maxY, ys[i]);
		}
		minY = Math.max(minY, 0);
		maxY = Math.min(maxY, g.getScreenHeight() - 1);
		if (crossings.length < n)
			crossings = new int[n];
		for (int y = minY; y <= maxY; y++)
		{
			int count = 0;
			for (int i = 0, j = n - 1; i < n; j = i++)
			{
				if ((ys[j] <= y) != (ys[i] <= y))
				{
					int x = xs[j] + (y - ys[j]) * (xs[i] - xs[j]) / (ys[i] - ys[j]);
					int k = count++;
					for (; k > 0 && crossings[k - 1] > x; k--)
						crossings[k] = crossings[k - 1];
					crossings[k] = x;
				}
			}
			for (int k = 0; k + 1 < count; k += 2)
				g.fillRect(crossings[k], y, crossings[k + 1] - crossings[k] + 1, 1);
		}
	}
}
