import java.util.Vector;

/**
 * Group node: holds child nodes and applies them, in order, with its own transform
 * ({@link #context}) placed after the parent's.
 *
 * <p>The transform is the matrix of {@link #context}; {@link #position} is
 * where the group's origin point ({@link #origin}, (0, 0) when null) lies in the parent,
 * {@link #rotation} its rotation (fixed point radians). All in fixed point scene units.
 */
public final class Sprite extends Node
{
	private Vector children = new Vector(4);
	public boolean excluded = false;
	public Context context = Context.createDefault();
	public Point position = new Point(0, 0);
	public int rotation = 0;
	public Point origin = null;
	private Point scale = new Point(4096, 4096);
	private Context global = Context.createDefault();

	public Sprite(LinkRegistry manager)
	{
		super(manager);
	}

	public final void addChild(Node child)
	{
		this.children.addElement(child);
		child.setParent(this);
	}

	public final void removeChild(Node child)
	{
		this.children.removeElement(child);
		this.dirty = true;
	}

	public final void apply(int time, boolean force, Context parentCtx, Node parent)
	{
		// A disabled group applies none of its children.
		if (!this.enabled)
			return;
		// The global matrix is rebuilt only when this group or a parent changed. force then passes
		// on, so every child rebuilds too.
		if (force || this.dirty)
		{
			Context.concat(parentCtx, this.context, this.global);
			force = true;
		}
		for (int i = 0; i < this.children.size(); i++)
			((Node)this.children.elementAt(i)).apply(time, force, this.global, this);
		this.dirty = false;
	}

	/** Releases the children when the group is taken out of the scene. */
	public final void releaseChildren(ContentPipe pipe)
	{
		// Walks backwards. Children with data are unbound through the manager, and the others
		// detach themselves.
		for (int i = this.children.size() - 1; i >= 0; i--)
		{
			Node child = (Node)this.children.elementAt(i);
			if (child.getData() != null)
				this.manager.unbind(child.getData(), pipe);
			else
				child.detach();
		}
		this.children.removeAllElements();
	}

	/** Takes over the matrix of ctx; the origin point follows it. */
	public final void setContext(Context ctx)
	{
		Context.copy(this.context, ctx);
		// position becomes where the new matrix maps the origin point.
		Point p = this.context.mapPoint(origin());
		this.position.x = p.x;
		this.position.y = p.y;
		this.dirty = true;
	}

	/** Moves the origin point to p. */
	public final void setPosition(Point p)
	{
		Point o = origin();
		this.position.x = p.x;
		this.position.y = p.y;
		// Solves the translation so the origin maps to p: t = p - M·o. With an identity matrix,
		// origin (10, 0) and p (50, 20), this gives tx = 40, ty = 20. base takes the same value.
		this.context.tx = this.context.baseX = p.x - FixedMath.multiply(this.context.m00, o.x) - FixedMath.multiply(this.context.m01, o.y);
		this.context.ty = this.context.baseY = p.y - FixedMath.multiply(this.context.m10, o.x) - FixedMath.multiply(this.context.m11, o.y);
		this.dirty = true;
	}

	public final void setRotation(int angle)
	{
		this.rotation = angle;
		rebuild();
	}

	public final void setScale(Point scale)
	{
		this.scale = scale;
		rebuild();
	}

	public final void setOrigin(Point origin)
	{
		this.origin = origin;
		rebuild();
	}

	private Point origin()
	{
		// A new point on each call, so the field stays null.
		return this.origin != null ? this.origin : new Point(0, 0);
	}

	/** Matrix = move to position, rotate, scale, move origin to 0. */
	private void rebuild()
	{
		// rotation is in fixed point radians.
		int cos = FixedMath.cos(this.rotation);
		int sin = FixedMath.sin(this.rotation);
		this.context.m00 = FixedMath.multiply(cos, this.scale.x);
		this.context.m01 = -FixedMath.multiply(sin, this.scale.y);
		this.context.m10 = FixedMath.multiply(sin, this.scale.x);
		this.context.m11 = FixedMath.multiply(cos, this.scale.y);
		// Re-applying position recomputes the translation for the new matrix, keeping the origin
		// point where it was.
		setPosition(this.position);
	}
}
