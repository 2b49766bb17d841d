/**
 * Base node, linked to a {@link TypedValue} through a {@link LinkRegistry}.
 *
 * <p>Holds the node's start time, state flags and parent link. Subclasses
 * override {@link #apply} to update their state.
 *
 * <p>Includes helpers that read and write little-endian ints in a byte array.
 */
public class Node
{
	
	/** When a timed node starts, in scene milliseconds: -1 not at all, -17 at its next apply. */
	public int startTime;
	public boolean hasColor;
	public boolean timed;
	public boolean savable;
	public boolean dirty;
	public boolean enabled;
	public boolean stale;
	public Node parent;
	
	private TypedValue data;
	public LinkRegistry manager;
	
	public Node(LinkRegistry manager)
	{
		this.startTime = -1;
		this.hasColor = false;
		this.timed = false;
		this.savable = false;
		// A new node starts dirty and stale, so its first apply processes it.
		this.dirty = true;
		this.enabled = true;
		this.stale = true;
		this.parent = null;
		this.data = null;
		this.manager = manager;
	}
	
	/**
	 * Non-null data is bound to this node through the manager, while null is only stored.
	 */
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
		// The node is marked dirty only when the flag actually changes.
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
	
	public void apply(int time, boolean force, Context ctx, Node parent)
	{
		this.dirty = false;
	}
	
	public void setColor(int color)
	{
	}
	
	public void setStartTime(int time)
	{
	}
	
	/**
	 * Shifts a scheduled start by count. The values -1 and -17 are markers, not times, so they are
	 * left unchanged.
	 */
	public void advance(int count)
	{
		if(-17 != this.startTime && -1 != this.startTime)
		{
			this.startTime = this.startTime + count;
			this.dirty = true;
		}
	}
	
	public void fire()
	{
	}
	
	public void detach()
	{
		// Clears the data's link back to this node before releasing it.
		if (this.data != null)
		{
			this.data.bound = null;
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
	
	/**
	 * Little-endian. For example, the bytes 0x01 0x02 0x00 0x00 give 0x0201, which is 513.
	 */
	public static int readInt(byte[] bytes, int offset)
	{
		return (bytes[offset] & 0x0FF) | ((bytes[offset + 1] & 0x0FF) << 8) | ((bytes[offset + 2] & 0x0FF) << 16) | ((bytes[offset + 3] & 0x0FF) << 24);
	}
	
	/**
	 * This is the inverse of readInt, and it needs four bytes from offset onward.
	 */
	public static void writeInt(byte[] array, int offset, int value)
	{
		array[offset] = (byte) (value & 0x0FF);
		array[offset + 1] = (byte) ((value & 0x0FF00) >> 8);
		array[offset + 2] = (byte) ((value & 0x0FF0000) >> 16);
		// The shift sign-extends negative values, but the byte cast keeps only the low eight bits.
		array[offset + 3] = (byte) ((value & 0xFF000000) >> 24);
	}
	
}
