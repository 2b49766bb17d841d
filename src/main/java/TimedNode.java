public final class TimedNode extends Node
{
	public TypedValue target;
	private int countdown = -1;
	private boolean autoRepeat = false;
	private PlayerListenerBase pending = null;

	private TimedNode(LinkRegistry manager)
	{
		super(manager);
		this.selected = true;
	}

	public final void setTarget(TypedValue v)
	{
		MidletPlatform p = this.manager.session;

		if (this.pending != null)
		{
			p.closeMedia(this.pending);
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

	public final void onTick(int duration)
	{
		this.dirty = true;
		this.countdown = duration;
	}

	public final void apply(int timeDelta, boolean visible, Context graphics, Node scene)
	{
		MidletPlatform p = this.manager.session;

		if (!this.enabled)
			return;

		if (this.countdown == -17)
		{
			this.countdown = timeDelta;
		}

		if (this.countdown == -1 || this.countdown > timeDelta)
			;
		else
		{
			if (this.pending != null)
			{
				p.prepareMedia(this.pending, this.autoRepeat);
				this.countdown = -1;
			}
			else
			{
				this.pending = (PlayerListenerBase)this.target.context;

				if (this.pending != null)
				{
					p.prepareMedia(this.pending, this.autoRepeat);
					this.countdown = -1;
				}
			}
		}

		if (this.pending != null)
		{
			this.pending.drawn = true;
		}
	}

	public static TimedNode read(ContentPipe parser) throws Exception
	{
		TimedNode n = new TimedNode(parser.host);

		parser.decodeLink(n);

		n.setAutoRepeat(parser.readBit());

		if (parser.readBit())
			n.onTick(parser.readBits(32));

		n.setTarget(parser.readRefAt(6, 65536));
		return n;
	}

	public final void detach()
	{
		super.detach();

		this.manager.session.closeMedia(this.pending);

		ContentPipe.releaseRef(this.target);
	}
}
