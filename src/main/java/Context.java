/**
 * The scene's transform state handed to every {@link Node#apply}: a 2x3 affine matrix in fixed point
 * (4096 == 1.0), row-major, scene origin at the screen centre, y up.
 *
 * <pre>
 *   X = x     * px + y      * py + clipX
 *   Y = width * px + height * py + clipY
 * </pre>
 *
 * (clipX, clipY) is the translation, i.e. where the local origin lies; (baseX, baseY) is the translation
 * it was given before {@link #setPivot} moved it.
 */
public final class Context
{
	public int x;
	public int y;
	public int width;
	public int height;
	public int clipX;
	public int clipY;
	public int baseX;
	public int baseY;

	public Context(int x, int y, int clipX, int width, int height, int clipY)
	{
		this.x = x;
		this.y = y;
		this.clipX = clipX;
		this.width = width;
		this.height = height;
		this.clipY = clipY;
		this.baseX = clipX;
		this.baseY = clipY;
	}

	/** A new identity transform. */
	public static Context createDefault()
	{
		return new Context(4096, 0, 0, 0, 4096, 0);
	}

	public static Context getDefault()
	{
		return createDefault();
	}

	public static Context createState()
	{
		return createDefault();
	}

	/** Copies src into dst. */
	public static void refresh(Context dst, Context src)
	{
		dst.x = src.x;
		dst.y = src.y;
		dst.width = src.width;
		dst.height = src.height;
		dst.clipX = src.clipX;
		dst.clipY = src.clipY;
		dst.baseX = src.baseX;
		dst.baseY = src.baseY;
	}

	public static void merge(Context dst, Context src)
	{
		refresh(dst, src);
	}

	/** out = step * to + (1 - step) * from, entry by entry. */
	public static void interpolate(int step, Context to, Context from, Context out)
	{
		out.x = mix(step, to.x, from.x);
		out.y = mix(step, to.y, from.y);
		out.width = mix(step, to.width, from.width);
		out.height = mix(step, to.height, from.height);
		out.clipX = mix(step, to.clipX, from.clipX);
		out.clipY = mix(step, to.clipY, from.clipY);
		out.baseX = out.clipX;
		out.baseY = out.clipY;
	}

	private static int mix(int step, int to, int from)
	{
		return FixedMath.add(from, FixedMath.multiply(step, FixedMath.subtract(to, from)));
	}

	/** Sets out to in, kept inside the box that box maps the unit square (-0.5..0.5) onto. */
	public static void clampPoint(Context box, Point in, Point out)
	{
		int halfW = (FixedMath.abs(box.x) + FixedMath.abs(box.y)) >> 1;
		int halfH = (FixedMath.abs(box.width) + FixedMath.abs(box.height)) >> 1;
		out.x = Math.max(box.clipX - halfW, Math.min(box.clipX + halfW, in.x));
		out.y = Math.max(box.clipY - halfH, Math.min(box.clipY + halfH, in.y));
	}

	/** This transform applied after parent: result = parent * this. */
	public static void concat(Context parent, Context local, Context out)
	{
		int a = FixedMath.multiply(parent.x, local.x) + FixedMath.multiply(parent.y, local.width);
		int b = FixedMath.multiply(parent.x, local.y) + FixedMath.multiply(parent.y, local.height);
		int c = FixedMath.multiply(parent.width, local.x) + FixedMath.multiply(parent.height, local.width);
		int d = FixedMath.multiply(parent.width, local.y) + FixedMath.multiply(parent.height, local.height);
		Point t = parent.toScreen(new Point(local.clipX, local.clipY));
		out.x = a;
		out.y = b;
		out.width = c;
		out.height = d;
		out.clipX = out.baseX = t.x;
		out.clipY = out.baseY = t.y;
	}

	/** The point p (local units) in the units this transform maps to. */
	public final Point toScreen(Point p)
	{
		return new Point(FixedMath.multiply(this.x, p.x) + FixedMath.multiply(this.y, p.y) + this.clipX,
				FixedMath.multiply(this.width, p.x) + FixedMath.multiply(this.height, p.y) + this.clipY);
	}

	public final Point mapPoint(Point p)
	{
		return toScreen(p);
	}

	/** Where the local origin lies (a copy). */
	public final Point getPosition()
	{
		return new Point(this.clipX, this.clipY);
	}

	public final Point getSize()
	{
		return getPosition();
	}

	public final Point toPoint()
	{
		return getPosition();
	}

	/** Moves the origin to p, keeping baseX/baseY. */
	public final void setPivot(Point p)
	{
		this.clipX = p.x;
		this.clipY = p.y;
	}
}
