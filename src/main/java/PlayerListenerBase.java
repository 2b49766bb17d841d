/*
 * Holds the playback state of one media player in public fields and turns player callbacks into
 * event codes fired at target through PipeEventManager. Subclasses supply the media source.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public abstract class PlayerListenerBase implements PlayerListener
{
	public TypedValue target = null;
	public byte mediaType = 0;
	public boolean ready = false;
	public Object player = null;
	public Object videoControl = null;
	public int[] rect = {0, 0, 0, 0};
	public int rotation = 0;
	public boolean loop = false;
	public long mediaTime = -1;
	public boolean audioOnly;
	public boolean closing = false;
	public byte visibility = 2;
	public boolean drawn = false;
	public int[] sourceSize = null;
	public boolean layoutPending = true;

	public abstract Object getSource();

	public synchronized void setReady()
	{
		ready = true;
	}

	public final void dispatchEvent(int event)
	{
		PipeEventManager.getInstance().fireEvent((byte) event, target);
	}

	/**
	 * Started, stopped (unless closing is set), endOfMedia, error and closed each map to one code.
	 * stoppedAtTime and any other event fire nothing. endOfMedia fires code 0 just before its own
	 * code, and closed clears closing.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		int dispatch = -1;
		if (event.equals("started")) {
			dispatch = 5;
		} else if (event.equals("stopped")) {
			if (!closing) {
				dispatch = 6;
			}
		} else if (event.equals("endOfMedia")) {
			dispatch = 8;
		} else if (event.equals("error")) {
			dispatch = 7;
		} else if (event.equals("closed")) {
			closing = false;
			dispatch = 0;
		} else if (event.equals("stoppedAtTime")) {
			// do not report
		}

		if (dispatch != -1) {
			if (dispatch == 8) {
				PipeEventManager.getInstance().fireEvent((byte) 0, target);
			}
			PipeEventManager.getInstance().fireEvent((byte) dispatch, target);
		}
	}
}
