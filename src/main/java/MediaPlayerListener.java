/*
 * Turns player lifecycle and recording events into numbered events fired through PipeEventManager
 * for the target value, and keeps network activity counts balanced for rtsp and http sources. The
 * streaming flag records that beginActivity was called, so a stop, end, close or stoppedAtTime
 * event calls endActivity at most once per start. The recording flags silence STOPPED while
 * recording and let only the first recordStopped after each recordStarted fire an event.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaPlayerListener extends PlayerListenerBase {

  public String url = null;

  // used for networking component tracking
  public boolean streaming = false;
  /**
   * Set when a recordStopped event fires; until recordStarted clears it, further recordStopped
   * events fire nothing.
   */
  public boolean recordStopSent = false;

  public boolean recording = false;


  public MediaPlayerListener(String source, TypedValue value) {
    url = source;
    mediaType = 1;
    streaming = false;
    target = value;
  }

  /**
   * Returns null until the inherited ready flag is set, then the url given to the constructor.
   */
  public final Object getSource() {
    if (ready) {
      return url;
    } else {
      return null;
    }
  }

  public final void playerUpdate(Player player, String eventName, Object eventData) {
    // -1 means nothing is fired for this event.
    int dispatch = -1;
    if (eventName.equals(PlayerListener.STARTED)) {
      // The streaming check keeps a repeated STARTED from calling beginActivity twice without a
      // matching endActivity.
      if ((url.startsWith("rtsp://") || url.startsWith("http://")) && !streaming) {
        NetworkStatus.getInstance().beginActivity();
        streaming = true;
      }
      dispatch = 5;
    }
    else if (eventName.equals(PlayerListener.STOPPED)) {
      if (streaming) {
        if (url.startsWith("rtsp://") || url.startsWith("http://")) {
          NetworkStatus.getInstance().endActivity();
        }
        streaming = false;
      }

      // A stop during recording, or while the inherited closing flag is set, fires no event.
      if (!recording) {
        if (!closing) {
          dispatch = 6;
        }
      }
    }
    else if (eventName.equals(PlayerListener.END_OF_MEDIA)) {
      if (streaming) {
        NetworkStatus.getInstance().endActivity();
        streaming = false;
      }
      dispatch = 8;
    }
    else if (eventName.equals(PlayerListener.ERROR)) {
      dispatch = 7;
    }
    else if (eventName.equals(PlayerListener.CLOSED)) {
      if (this.streaming) {
        if (url.startsWith("rtsp://") || url.startsWith("http://")) {
          NetworkStatus.getInstance().endActivity();
        }
        this.streaming = false;
      }
      dispatch = 0;
      // CLOSED clears closing, so STOPPED events after it fire 6 again.
      closing = false;
    }
    else if (eventName.equals("stoppedAtTime")) {
      if (this.streaming) {
        if (url.startsWith("rtsp://") || url.startsWith("http://")) {
          NetworkStatus.getInstance().endActivity();
        }
        this.streaming = false;
      }
    }
    else if (eventName.equals("recordStarted")) {
      recording = true;
      recordStopSent = false;
      dispatch = 4;
    }
    else if (eventName.equals("recordStopped")) {
      recording = false;
      if (!recordStopSent) {
        dispatch = 5;
        recordStopSent = true;
      }
    }
    else if (eventName.equals("recordError")) {
      dispatch = 7;
    }
    if (dispatch != -1) {
      // END_OF_MEDIA fires event 0 first and then event 8; every other case fires its single code.
      if (dispatch == 8) {
        PipeEventManager.getInstance().fireEvent((byte)0, target);
      }
      PipeEventManager.getInstance().fireEvent((byte)dispatch, target);
    }
  }
}
