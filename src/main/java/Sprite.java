import java.util.Vector;

/**
 * Group node: holds child nodes and applies them, in order, with its own transform
 * ({@link #context}) placed after the parent's.
 *
 * <p>The transform is the matrix of {@link #context} (also {@link #windowBox}); {@link #geometry} is
 * where the group's origin point ({@link #windowBounds}, (0, 0) when null) lies in the parent,
 * {@link #windowValue} its rotation (fixed point radians). All in fixed point scene units.
 */
public final class Sprite extends Node
{
	private Vector children = new Vector(4);
	public boolean excluded = false;
	public Context context = Context.createDefault();
	public Context windowBox = this.context;
	public Point geometry = new Point(0, 0);
	public int windowValue = 0;
	public Point windowBounds = null;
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
		if (!this.enabled)
			return;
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
	public final void read(ContentPipe pipe)
	{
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
		Point p = this.context.mapPoint(origin());
		this.geometry.x = p.x;
		this.geometry.y = p.y;
		this.dirty = true;
	}

	public final void applyState(Context ctx)
	{
		setContext(ctx);
	}

	public final void applyContext(Context ctx)
	{
		setContext(ctx);
	}

	public final void setWindowBox(Context box)
	{
		setContext(box);
	}

	/** Moves the origin point to p. */
	public final void setGeometry(Point p)
	{
		Point o = origin();
		this.geometry.x = p.x;
		this.geometry.y = p.y;
		this.context.tx = this.context.baseX = p.x - FixedMath.multiply(this.context.m00, o.x) - FixedMath.multiply(this.context.m01, o.y);
		this.context.ty = this.context.baseY = p.y - FixedMath.multiply(this.context.m10, o.x) - FixedMath.multiply(this.context.m11, o.y);
		this.dirty = true;
	}

	public final void setPosition(Point p)
	{
		setGeometry(p);
	}

	public final void setWindowPosition(Point p)
	{
		setGeometry(p);
	}

	public final void setWindowValue(int angle)
	{
		this.windowValue = angle;
		rebuild();
	}

	public final void setWindowSize(Point size)
	{
		this.scale = size;
		rebuild();
	}

	public final void setWindowOrigin(Point origin)
	{
		this.windowBounds = origin;
		rebuild();
	}

	private Point origin()
	{
		return this.windowBounds != null ? this.windowBounds : new Point(0, 0);
	}

	/** Matrix = move to geometry, rotate by windowValue, scale, move origin to 0. */
	private void rebuild()
	{
		int cos = FixedMath.cos(this.windowValue);
		int sin = FixedMath.sin(this.windowValue);
		this.context.m00 = FixedMath.multiply(cos, this.scale.x);
		this.context.m01 = -FixedMath.multiply(sin, this.scale.y);
		this.context.m10 = FixedMath.multiply(sin, this.scale.x);
		this.context.m11 = FixedMath.multiply(cos, this.scale.y);
		setGeometry(this.geometry);
	}
}
