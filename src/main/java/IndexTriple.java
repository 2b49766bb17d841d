/**
 * Class designed to hold three int's.
 *
 */
public final class IndexTriple {

	/**
	 * Plain public holder for three ints. All three start at 0, and nothing checks their values.
	 */
	public int first;
 public int second;
	public int third;

	public IndexTriple() {}
}
