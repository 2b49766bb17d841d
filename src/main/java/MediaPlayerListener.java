import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaPlayerListener extends PlayerListenerBase {

  public String url = null;

  // used for networking component tracking
  public boolean streaming = false;
  public boolean recordStopSent = false;

  public boolean recording = false;


  public MediaPlayerListener(String resource, TypedValue object) {
    url = resource;
    mediaType = 1;
    streaming = false;
    target = object;
  }

  public final Object getSource() {
    if (ready) {
      return url;
    } else {
      return null;
    }
  }

  public final void playerUpdate(Player player, String eventName, Object eventData) {
    int recordEvent = -1;
    if (eventName.equals(PlayerListener.STARTED)) {
      if ((url.startsWith("rtsp://") || url.startsWith("http://")) && !streaming) {
        NetworkStatus.getInstance().beginActivity();
        streaming = true;
      }
      recordEvent = 5;
    }
    else if (eventName.equals(PlayerListener.STOPPED)) {
      if (streaming) {
        if (url.startsWith("rtsp://") || url.startsWith("http://")) {
          NetworkStatus.getInstance().endActivity();
        }
        streaming = false;
      }

      if (!recording) {
        if (!closing) {
          recordEvent = 6;
        }
      }
    }
    else if (eventName.equals(PlayerListener.END_OF_MEDIA)) {
      if (streaming) {
        NetworkStatus.getInstance().endActivity();
        streaming = false;
      }
      recordEvent = 8;
    }
    else if (eventName.equals(PlayerListener.ERROR)) {
      recordEvent = 7;
    }
    else if (eventName.equals(PlayerListener.CLOSED)) {
      if (this.streaming) {
        if (url.startsWith("rtsp://") || url.startsWith("http://")) {
          NetworkStatus.getInstance().endActivity();
        }
        this.streaming = false;
      }
      recordEvent = 0;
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
      recordEvent = 4;
    }
    else if (eventName.equals("recordStopped")) {
      recording = false;
      if (!recordStopSent) {
        recordEvent = 5;
        recordStopSent = true;
      }
    }
    else if (eventName.equals("recordError")) {
      recordEvent = 7;
    }
    if (recordEvent != -1) {
      if (recordEvent == 8) {
        PipeEventManager.getInstance().fireEvent((byte)0, target);
      }
      PipeEventManager.getInstance().fireEvent((byte)recordEvent, target);
    }
  }
}
