/**
 * A text node that getdate keeps showing the current date in a pattern,
 * refreshed every interval milliseconds (-1: written once).
 */
public final class DateTarget {
	public String target;
	public String format;
	public int interval;
	public long lastUpdate = 0;

	public DateTarget(String target, String format, int interval) {
		this.target = target;
		this.format = format;
		this.interval = interval;
	}
}
