/**
 * A collection of related column values in a table.
 */
public final class Record {

	/** Flags and internal variables */
	public int type;
	/**
	 * Fields stay at Java defaults until callers set them: type 0, flags false, data null.
	 */
	public boolean closed;
	public boolean valid;
	public byte [] data;

}
