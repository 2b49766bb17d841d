public final class Link {
	
	public TypedValue node = null;
	public Context group = null;
	public boolean active;
}
