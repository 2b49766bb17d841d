/**
 * Node that forwards every {@link #apply} call to the node linked to its
 * target value, guarding against re-entrant updates via a boolean flag.
 * Decoded from a {@link ContentPipe} in {@link #readFrom}.
 */
public final class ReferenceNode extends Node
{
	private TypedValue target;
	private boolean updating;
	
	private ReferenceNode(LinkRegistry manager)
	{
		super( manager );
		this.target = null;
		this.updating = false;
	}
	
	/**
	 * A disabled reference forwards nothing.
	 */
	public final void apply(int time, boolean force, Context ctx, Node parent)
	{
		if (!this.enabled)
		{
			return;
		}
		Node node;
		if ((node = LinkRegistry.getNode(this.target)) != null && node.enabled)
		{
			// A re-entrant call during forwarding returns at once, so a chain of references that
			// leads back here runs only one pass.
			if (this.updating)
			{
				return;
			}
			this.updating = true;
			// Marking the target before the call makes it update even when clean. Marking it after
			// keeps it dirty once apply has cleared the flag.
			node.markDirty();
			node.apply(time, force, ctx, parent);
			node.markDirty();
		}
		this.updating = false;
	}
	
	public static ReferenceNode readFrom(ContentPipe pipe) throws Exception
	{
		ReferenceNode referenceNode = new ReferenceNode(pipe.registry);
		// The link data must be decoded before the target reference, in the order they are stored.
		pipe.decodeLink(referenceNode);
		referenceNode.target = pipe.readRef();
		return referenceNode;
	}
	
	public final void detach()
	{
		super.detach();
		// Also releases the target reference held by this node.
		ContentPipe.releaseRef(this.target);
	}
	
}
