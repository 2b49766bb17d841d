import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public abstract class PlayerListenerBase implements PlayerListener
{
	public TypedValue target = null;
	public byte mediaType = 0;
	public boolean cancelled = false;
	public Object payload = null;
	public Object owner = null;
	public int[] counters = {0, 0, 0, 0};
	public int position = 0;
	public boolean paused = false;
	public long mediaTime = -1;
	public boolean ended;
	public boolean closing = false;
	public byte priority = 2;
	public boolean looping = false;
	public int[] buffer = null;
	public boolean enabled = true;

	public abstract Object createState();

	public synchronized void cancel()
	{
		cancelled = true;
	}

	public final void dispatchEvent(int event)
	{
		PipeEventManager.getInstance().fireEvent((byte) event, target);
	}

	public void playerUpdate(Player player, String event, Object eval) {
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
