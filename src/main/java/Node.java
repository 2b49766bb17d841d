/**
 * Base node, linked to a {@link TypedValue} through a {@link LinkRegistry}.
 *
 * <p>Holds the node's index, state flags and parent link. Subclasses
 * override {@link #apply} to update their state.
 *
 * <p>Includes helpers that read and write little-endian ints in a byte array.
 */
public class Node
{
	
	public int index;
	public boolean hidden;
	public boolean selected;
	public boolean expanded;
	public boolean dirty;
	public boolean enabled;
	public boolean stale;
	public Node parent;
	
	private TypedValue data;
	public LinkRegistry manager;
	
	public Node(LinkRegistry manager)
	{
		this.index = -1;
		this.hidden = false;
		this.selected = false;
		this.expanded = false;
		this.dirty = true;
		this.enabled = true;
		this.stale = true;
		this.parent = null;
		this.data = null;
		this.manager = manager;
	}
	
	public final void setData(TypedValue data)
	{
		this.data = data;
		if (this.data != null)
		{
			this.manager.bind(this.data, this);
		}
	}
	
	public final TypedValue getData()
	{
		return this.data;
	}
	
	public void setEnabled(boolean enabled)
	{
		if (this.enabled != enabled)
		{
			this.dirty = true;
			this.enabled = enabled;
		}
	}
	
	public final void markDirty()
	{
		this.dirty = true;
	}
	
	public final void markStale()
	{
		this.stale = true;
	}
	
	public final void setParent(Node parent)
	{
		this.dirty = true;
		this.parent = parent;
	}
	
	public void apply(int index, boolean resetScroll, Context context, Node source)
	{
		this.dirty = false;
	}
	
	public void onIndexChanged(int index)
	{
	}
	
	public void onTick(int delta)
	{
	}
	
	public void advance(int count)
	{
		if(-17 != this.index && -1 != this.index)
		{
			this.index = this.index + count;
			this.dirty = true;
		}
	}
	
	public void onClose()
	{
	}
	
	public static Node fromData(TypedValue data)
	{
		Node node = LinkRegistry.getNode( data );
		return node;
	}
	
	public void detach()
	{
		if (this.data != null)
		{
			this.data.context = null;
			ContentPipe.releaseRef(this.data);
		}
	}
	
	public byte[] toBytes()
	{
		return null;
	}
	
	public void loadBytes(byte[] bytes)
	{
	}
	
	public static int readInt(byte[] bytes, int offset)
	{
		return (bytes[offset] & 0x0FF) | ((bytes[offset + 1] & 0x0FF) << 8) | ((bytes[offset + 2] & 0x0FF) << 16) | ((bytes[offset + 3] & 0x0FF) << 24);
	}
	
	public static void writeInt(byte[] array, int offset, int value)
	{
		array[offset] = (byte) (value & 0x0FF);
		array[offset + 1] = (byte) ((value & 0x0FF00) >> 8);
		array[offset + 2] = (byte) ((value & 0x0FF0000) >> 16);
		array[offset + 3] = (byte) ((value & 0xFF000000) >> 24);
	}
	
}
