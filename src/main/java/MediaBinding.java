public abstract class MediaBinding
{
	public RichMedia media;
	public MidletPlatform session;
	public boolean bound = false;
	
	public final void bind(RichMedia element,MidletPlatform p)
	{
		this.media = element;
		this.session = p;
		this.bound = true;
	}
}
