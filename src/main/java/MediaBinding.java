/**
 * Stores a midlet and a session, set together by bind(), which also sets bound.
 */
public abstract class MediaBinding
{
	public RichMedia midlet;
	public MidletPlatform session;
	public boolean bound = false;
	
	public final void bind(RichMedia midlet, MidletPlatform session)
	{
		this.midlet = midlet;
		this.session = session;
		this.bound = true;
	}
}
