/**
 * Timed node that hands its target's bound player to the platform once its start time is reached.
 * read() decodes the link, an auto-repeat flag, an optional 32-bit start and the target reference.
 * apply() prepares the player at or after startAt, then sets startAt to -1 so that is not repeated
 * until a new start is set, and marks the player drawn on every apply while held. setTarget and
 * detach close the current player and release the target reference.
 */
public final class TimedNode extends Node
{
	public TypedValue target;
	private int startAt = -1;
	private boolean autoRepeat = false;
	private PlayerListenerBase media = null;

	private TimedNode(LinkRegistry manager)
	{
		super(manager);
		this.timed = true;
	}

	public final void setTarget(TypedValue v)
	{
		MidletPlatform platform = this.manager.platform;

		if (this.media != null)
		{
			platform.closeMedia(this.media);
			this.media = null;
		}

		if (this.target != null)
			ContentPipe.releaseRef(this.target);

		this.target = v;
		this.dirty = true;
	}

	private void setAutoRepeat(boolean autoRepeat)
	{
		this.dirty = true;
		this.autoRepeat = autoRepeat;
	}

	public final void setStartTime(int time)
	{
		this.dirty = true;
		this.startAt = time;
	}

	public final void apply(int time, boolean force, Context ctx, Node parent)
	{
		MidletPlatform platform = this.manager.platform;

		if (!this.enabled)
			return;

		// -17 means start at the first time apply sees.
		if (this.startAt == -17)
		{
			this.startAt = time;
		}

		if (this.startAt != -1 && this.startAt <= time)
		{
			if (this.media != null)
			{
				platform.prepareMedia(this.media, this.autoRepeat);
				this.startAt = -1;
			}
			else
			{
				// If the target has no bound player yet, startAt stays set and the next apply
				// tries again.
				this.media = (PlayerListenerBase)this.target.bound;

				if (this.media != null)
				{
					platform.prepareMedia(this.media, this.autoRepeat);
					this.startAt = -1;
				}
			}
		}

		if (this.media != null)
		{
			this.media.drawn = true;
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

		this.manager.platform.closeMedia(this.media);

		ContentPipe.releaseRef(this.target);
	}
}
