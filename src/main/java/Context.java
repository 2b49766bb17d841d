/**
 * The scene's transform state handed to every {@link Node#apply}: a 2x3 affine matrix in fixed point
 * (4096 == 1.0), row-major, scene origin at the screen centre, y up.
 *
 * <pre>
 *   X = m00 * px + m01 * py + tx
 *   Y = m10 * px + m11 * py + ty
 * </pre>
 *
 * (tx, ty) is the translation, i.e. where the local origin lies; (baseX, baseY) is the translation
 * it was given before {@link #setPosition} moved it.
 */
public final class Context
{
	public int m00;
	public int m01;
	public int m10;
	public int m11;
	public int tx;
	public int ty;
	public int baseX;
	public int baseY;

	/**
	 * Arguments run row by row (m00 m01 tx m10 m11 ty), not in field order; readTransform relies
	 * on this.
	 */
	public Context(int m00, int m01, int tx, int m10, int m11, int ty)
	{
		this.m00 = m00;
		this.m01 = m01;
		this.tx = tx;
		this.m10 = m10;
		this.m11 = m11;
		this.ty = ty;
		this.baseX = tx;
		this.baseY = ty;
	}

	/** A new identity transform. */
	public static Context createDefault()
	{
		return new Context(4096, 0, 0, 0, 4096, 0);
	}

	/** Copies src into dst. */
	public static void copy(Context dst, Context src)
	{
		dst.m00 = src.m00;
		dst.m01 = src.m01;
		dst.m10 = src.m10;
		dst.m11 = src.m11;
		dst.tx = src.tx;
		dst.ty = src.ty;
		dst.baseX = src.baseX;
		dst.baseY = src.baseY;
	}

	/** out = step * to + (1 - step) * from, entry by entry. */
	public static void interpolate(int step, Context to, Context from, Context out)
	{
		out.m00 = mix(step, to.m00, from.m00);
		out.m01 = mix(step, to.m01, from.m01);
		out.m10 = mix(step, to.m10, from.m10);
		out.m11 = mix(step, to.m11, from.m11);
		out.tx = mix(step, to.tx, from.tx);
		out.ty = mix(step, to.ty, from.ty);
		// base follows the interpolated translation, so an earlier setPosition offset is not kept.
		out.baseX = out.tx;
		out.baseY = out.ty;
	}

	private static int mix(int step, int to, int from)
	{
		// from + step * (to - from): step 0 gives from and 4096 gives to. Example: from 0, to
		// 8192, step 1024 gives 2048.
		return FixedMath.add(from, FixedMath.multiply(step, FixedMath.subtract(to, from)));
	}

	/** Sets out to in, kept inside the box that box maps the unit square (-0.5..0.5) onto. */
	public static void clampPoint(Context box, Point in, Point out)
	{
		// Half extents of the mapped unit square. Example: m00 40960 (10.0), m01 0 gives halfW
		// 20480, so x stays within tx +-5.0.
		int halfW = (FixedMath.abs(box.m00) + FixedMath.abs(box.m01)) >> 1;
		int halfH = (FixedMath.abs(box.m10) + FixedMath.abs(box.m11)) >> 1;
		out.x = Math.max(box.tx - halfW, Math.min(box.tx + halfW, in.x));
		out.y = Math.max(box.ty - halfH, Math.min(box.ty + halfH, in.y));
	}

	/** This transform applied after parent: result = parent * this. */
	public static void concat(Context parent, Context local, Context out)
	{
		int a = FixedMath.multiply(parent.m00, local.m00) + FixedMath.multiply(parent.m01, local.m10);
		int b = FixedMath.multiply(parent.m00, local.m01) + FixedMath.multiply(parent.m01, local.m11);
		int c = FixedMath.multiply(parent.m10, local.m00) + FixedMath.multiply(parent.m11, local.m10);
		int d = FixedMath.multiply(parent.m10, local.m01) + FixedMath.multiply(parent.m11, local.m11);
		// The translation is the local origin mapped through parent.
		Point t = parent.mapPoint(new Point(local.tx, local.ty));
		out.m00 = a;
		out.m01 = b;
		out.m10 = c;
		out.m11 = d;
		// base is reset too, so a setPosition made on parent or local does not carry over.
		out.tx = out.baseX = t.x;
		out.ty = out.baseY = t.y;
	}

	/** The point p (local units) in the units this transform maps to. */
	public final Point mapPoint(Point p)
	{
		return new Point(FixedMath.multiply(this.m00, p.x) + FixedMath.multiply(this.m01, p.y) + this.tx,
				FixedMath.multiply(this.m10, p.x) + FixedMath.multiply(this.m11, p.y) + this.ty);
	}

	/** Where the local origin lies (a copy). */
	public final Point getPosition()
	{
		return new Point(this.tx, this.ty);
	}

	/** Moves the origin to p, keeping baseX/baseY. */
	public final void setPosition(Point p)
	{
		// base stays put, so it still holds the position given before the move.
		this.tx = p.x;
		this.ty = p.y;
	}
}
