/*
 * Ties each TypedValue to its node through the value's bound field and holds the objects nodes
 * share. Nodes queue themselves while a frame is applied; fireQueued calls fire on each but keeps
 * the list, so without clearQueue the next fireQueued fires them again.
 */
import java.util.Vector;

/**
 * Binds scene ids ({@link TypedValue}) to their nodes, holds what the nodes share (runner, platform, pipe)
 * and the nodes queued during a frame, which fire once it is drawn.
 */
public final class LinkRegistry
{
	public MidletPlatform platform = null;
	public SceneRunner runner = null;
	private Vector queued = new Vector();
	public ContentPipe pipe = null;
	public Vector timedNodes = null;

	public final void bind(TypedValue v, Node n)
	{
		if (v != null)
		{
			// Rebinding decrements v.refCount and clears the old node's data before n replaces it.
			if (v.bound != null)
			{
				v.refCount--;
				((Node)v.bound).setData(null);
			}

			v.bound = n;

			// Only ObjectPlacement and TimedNode nodes join timedNodes, which is created on first
			// need.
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

			v.bound = null;
		}
	}

	public final void queue(Node n)
	{
		this.queued.addElement(n);
	}

	public final void clearQueue()
	{
		this.queued.removeAllElements();
	}

	public final void fireQueued()
	{
		// size() is read on every pass, so a node queued during fire is fired in the same loop.
		for (int i = 0; i < this.queued.size(); i++)
		{
			Node n = (Node)this.queued.elementAt(i);

			if (n != null)
				n.fire();
		}
	}

	public static Node getNode(TypedValue v)
	{
		if (v != null)
		{
			return (Node)v.bound;
		}

		return null;
	}
}
