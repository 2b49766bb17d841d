/**
 * Tracks outstanding network activity
 */
public final class NetworkStatus {

	/** Flags and internal variables */
	private static NetworkStatus instance = null;
	public int activeCount = 0;

	private NetworkStatus() {
	}

	/**
	 * Returns the singleton instance
	 **/
	public static NetworkStatus getInstance() {
		if(instance == null) instance = new NetworkStatus();
		return instance;
	}

	public final void beginActivity() {
		// The active event is posted only on the step from zero outstanding activities to one.
		if(activeCount == 0) PipeEventManager.getInstance().postEvent("pipe.network.active", "");
		// Starting a second concurrent activity stops the stream downloader.
		if(activeCount == 1) StreamDownloader.getInstance().stop();
		activeCount++;
	}

	public final void endActivity() {
		if(activeCount > 0) activeCount--;
		// Inactive is posted whenever the count ends at zero, even when it was already zero.
		if(activeCount == 0) PipeEventManager.getInstance().postEvent("pipe.network.inactive", "");
	}

}
