/**
 * A field of a pattern: its type and length, kept as given.
 */
public final class PatternField
{
	public int type;
	public int length;

	public PatternField(int type, int length)
	{
		this.type = type;
		this.length = length;
	}
}
