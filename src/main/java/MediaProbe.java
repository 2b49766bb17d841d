/**
 * Camera capture and video recording of a scene's camera node (a TimedNode or ObjectPlacement playing
 * "capture://video"). Pictures and videos are saved as files in the pictures/videos folder, or, without
 * file access, as record stores named with PICTURE_SUFFIX (picture) or VIDEO_SUFFIX (video), which SceneRunner reads back.
 */
public final class MediaProbe
{
	public static final String PICTURE_SUFFIX = ".rms.jpg";
	public static final String VIDEO_SUFFIX = ".rms.3gp";

	private static MediaProbe instance = null;

	private SceneRunner host;
	private MidletPlatform platform;
	private PlayerListenerBase recordItem = null;
	private String recordPath = null;

	private MediaProbe()
	{
	}

	public static MediaProbe getInstance(SceneRunner runner, MidletPlatform p)
	{
		// There is one shared instance; every call rebinds runner and platform.
		if (instance == null)
			instance = new MediaProbe();
		instance.host = runner;
		instance.platform = p;
		return instance;
	}

	private PlayerListenerBase findItem(String nodeId)
	{
		Node n = this.host.findNode(nodeId);
		TypedValue t = null;
		// The camera item is the player bound to the node's source or target; any other node kind
		// has none.
		if (n instanceof ObjectPlacement)
			t = ((ObjectPlacement) n).source;
		else if (n instanceof TimedNode)
			t = ((TimedNode) n).target;
		if (t == null)
			return null;
		return (PlayerListenerBase) t.bound;
	}

	private String newPath(String dir, String ext, String suffix)
	{
		String name = "cam" + System.currentTimeMillis();
		// A file path is used only when the folder is known and file access exists. Otherwise the
		// name is a record store, e.g. "cam<ms>.rms.jpg".
		if (dir != null && this.platform.hasFileConnection())
			return dir + name + ext;
		return name + suffix;
	}

	public final boolean capture(String nodeId, String[] out)
	{
		PlayerListenerBase item = findItem(nodeId);
		if (item == null)
			return false;
		byte[] picture = this.platform.takeSnapshot(item);
		if (picture == null)
			return false;
		String path = newPath(this.platform.getPicturesDir(), ".jpg", PICTURE_SUFFIX);
		if (!this.platform.saveFile(picture, path))
			return false;
		out[0] = path;
		return true;
	}

	public final boolean startRecording(String nodeId, String[] out)
	{
		PlayerListenerBase item = findItem(nodeId);
		// Only one recording runs at a time.
		if (item == null || this.recordItem != null)
			return false;
		String path = newPath(this.platform.getVideosDir(), ".3gp", VIDEO_SUFFIX);
		if (!this.platform.startRecording(item, path, null))
			return false;
		this.recordItem = item;
		this.recordPath = path;
		out[0] = path;
		return true;
	}

	public final boolean stopRecording(String nodeId)
	{
		PlayerListenerBase item = findItem(nodeId);
		// Stopping is refused for any node but the one recording.
		if (item == null || item != this.recordItem)
			return false;
		byte[] video = this.platform.stopRecording(item);
		// State is cleared before saving, so a failed save still frees the recorder.
		String path = this.recordPath;
		this.recordItem = null;
		this.recordPath = null;
		return video != null && this.platform.saveFile(video, path);
	}

	public final void close()
	{
		// An active recording is stopped and its data dropped unsaved.
		if (this.recordItem != null)
			this.platform.stopRecording(this.recordItem);
		this.recordItem = null;
		this.recordPath = null;
	}
}
