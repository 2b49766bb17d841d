/**
 * Holds two typed values and a label, all starting as null.
 */
public final class ResourcePair {
	public TypedValue first = null;
	public TypedValue second = null;
	public String label = null;
}
