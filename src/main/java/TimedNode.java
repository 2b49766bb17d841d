public final class TimedNode extends Node
{
	public TypedValue target;
	private int startAt = -1;
	private boolean autoRepeat = false;
	private PlayerListenerBase pending = null;

	private TimedNode(LinkRegistry manager)
	{
		super(manager);
		this.timed = true;
	}

	public final void setTarget(TypedValue v)
	{
		MidletPlatform p = this.manager.platform;

		if (this.pending != null)
		{
			p.showPage(this.pending);
			this.pending = null;
		}

		if (this.target != null)
			ContentPipe.releaseRef(this.target);

		this.target = v;
		this.dirty = true;
	}

	private void setAutoRepeat(boolean b)
	{
		this.dirty = true;
		this.autoRepeat = b;
	}

	public final void setStartTime(int time)
	{
		this.dirty = true;
		this.startAt = time;
	}

	public final void apply(int time, boolean force, Context ctx, Node parent)
	{
		MidletPlatform p = this.manager.platform;

		if (!this.enabled)
			return;

		if (this.startAt == -17)
		{
			this.startAt = time;
		}

		if (this.startAt == -1 || this.startAt > time)
			;
		else
		{
			if (this.pending != null)
			{
				p.setPageLoaded(this.pending, this.autoRepeat);
				this.startAt = -1;
			}
			else
			{
				this.pending = (PlayerListenerBase)this.target.context;

				if (this.pending != null)
				{
					p.setPageLoaded(this.pending, this.autoRepeat);
					this.startAt = -1;
				}
			}
		}

		if (this.pending != null)
		{
			this.pending.looping = true;
		}
	}

	public static TimedNode read(ContentPipe parser) throws Exception
	{
		TimedNode n = new TimedNode(parser.registry);

		parser.decodeLink(n);

		n.setAutoRepeat(parser.readBit());

		if (parser.readBit())
			n.setStartTime(parser.readBits(32));

		n.setTarget(parser.readRefAt(6, 65536));
		return n;
	}

	public final void detach()
	{
		super.detach();

		this.manager.platform.showPage(this.pending);

		ContentPipe.releaseRef(this.target);
	}
}
