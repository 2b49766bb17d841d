import java.util.Vector;

public final class LinkRegistry
{
	public MidletPlatform session = null;
	public SceneRunner host = null;
	private Vector nodes = new Vector();
	public ContentPipe source = null;
	public Vector timedNodes = null;

	public final void bind(TypedValue v, Node n)
	{
		if (v != null)
		{
			if (v.context != null)
			{
				v.hash = (v.hash - 1);
				((Node)v.context).setData(null);
			}

			v.context = n;

			if (n != null
					&& (n instanceof ObjectPlacement || n instanceof TimedNode))
			{
				if (this.timedNodes == null)
					this.timedNodes = new Vector(4);

				this.timedNodes.addElement(n);
			}
		}
	}

	public final void unbind(TypedValue v, ContentPipe parser)
	{
		if (v != null)
		{
			Node n = getNode(v);

			if (n == null)
				return;

			if (this.timedNodes != null)
				this.timedNodes.removeElement(n);

			Node p = n.parent;

			if (p != null && p instanceof Sprite)
			{
				((Sprite)p).removeChild(n);
			}

			n.detach();

			if (n instanceof Sprite)
			{
				((Sprite)n).releaseChildren(parser);
			}

			v.context = null;
		}
	}

	public final void register(Node n)
	{
		this.nodes.addElement(n);
	}

	public final void clear()
	{
		this.nodes.removeAllElements();
	}

	public final void updateAll()
	{
		for (int i = 0; i < this.nodes.size(); i++)
		{
			Node n = (Node)this.nodes.elementAt(i);

			if (n != null)
				n.fire();
		}
	}

	public static Node getNode(TypedValue v)
	{
		if (v != null)
		{
			return (Node)v.context;
		}

		return null;
	}
}
