/**
 * A FormRequest's setter of a group: it gives the group the transform (setsTransform), or keeps the group's
 * position inside the box the transform maps the unit square onto.
 */
public final class Link {
	
	public TypedValue target = null;
	public Context transform = null;
	/**
	 * When false, the transform only bounds where the group's position is kept.
	 */
	public boolean setsTransform;
}
