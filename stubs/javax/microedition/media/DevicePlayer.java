// Stand-in for the phone's media engine and camera behind JSR-135 Player and its controls (Volume, Video, Record,
// MetaData and Sony Ericsson's DisplayModeControl). Nothing is decoded, heard or shown: while started, a clock moves the
// media time over the duration read from the bytes (WAV, MP3, AMR, 3GP/MP4; else unknown) and posts STARTED, STOPPED,
// END_OF_MEDIA and CLOSED; the controls keep what they are given. The camera ("capture://...") is a 160x120 source
// whose snapshot is a blank JPEG and whose recording is a minimal 3GP holding the recorded time.
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public class DevicePlayer implements Player, VolumeControl, VideoControl, RecordControl, MetaDataControl, Runnable {
    private static final int[] AMR_FRAME_BYTES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

    private final byte[] data;              // null for the camera
    private final String locator;
    private String type = null;
    private long duration = TIME_UNKNOWN;   // microseconds
    private int width, height;              // of the video track; 0 when there is none
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private long mediaTime;                 // at startedAt while started
    private long startedAt;
    private int loopCount = 1, loopsLeft;
    private Thread clock;

    private int level = 100;
    private boolean muted;
    private int displayMode, videoMode, displayX, displayY, displayWidth, displayHeight;
    private boolean visible;
    private Control displayModeControl;
    private OutputStream recordStream;
    private long recordStart = -1, recorded;

    DevicePlayer(byte[] data, String locator) {
        this.data = data;
        this.locator = locator;
        if (data == null) {
            type = "video/3gpp";
            width = 160;
            height = 120;
        } else {
            readMedia(data.length);
        }
        displayWidth = width;
        displayHeight = height;
    }

    private void readMedia(int n) {
        if (n > 12 && text(0, 4).equals("RIFF") && text(8, 4).equals("WAVE")) {
            type = "audio/x-wav";
            long byteRate = 0;
            for (int at = 12; at + 8 <= n; at += 8 + ((le(at + 4) + 1) & ~1)) {
                if (text(at, 4).equals("fmt ")) byteRate = le(at + 16);
                else if (text(at, 4).equals("data") && byteRate > 0) duration = le(at + 4) * 1000000 / byteRate;
            }
        } else if (n > 6 && text(0, 6).equals("#!AMR\n")) {
            type = "audio/amr";
            long frames = 0;
            for (int at = 6; at < n; at += 1 + AMR_FRAME_BYTES[data[at] >> 3 & 15]) frames++;
            duration = frames * 20000;
        } else if (n > 8 && text(4, 4).equals("ftyp")) {
            type = "video/3gpp";
            readBoxes(0, n);
        } else {
            int at = n > 10 && text(0, 3).equals("ID3") ? 10 + ((data[6] & 127) << 21 | (data[7] & 127) << 14 | (data[8] & 127) << 7 | data[9] & 127) : 0;
            int end = n >= 128 && text(n - 128, 3).equals("TAG") ? n - 128 : n;
            if (at + 2 < end && (data[at] & 255) == 255 && (data[at + 1] & 0xE0) == 0xE0) {
                type = "audio/mpeg";
                int kbps = ((data[at + 1] >> 3 & 3) == 3 ? MPEG1_KBPS : MPEG2_KBPS)[data[at + 2] >> 4 & 15];
                if (kbps > 0) duration = (end - at) * 8000L / kbps;
            }
        }
    }

    // ISO boxes: moov/mvhd gives the duration, a trak/tkhd with a width the video size.
    private void readBoxes(int at, int end) {
        while (at + 8 <= end) {
            int next = at + (int) be(at, 4);
            String box = text(at + 4, 4);
            if (next < at + 8 || next > end) return;
            if (box.equals("moov") || box.equals("trak")) {
                readBoxes(at + 8, next);
            } else if (box.equals("mvhd")) {
                boolean wide = data[at + 8] == 1;
                long scale = be(at + (wide ? 28 : 20), 4);
                if (scale > 0) duration = be(at + (wide ? 32 : 24), wide ? 8 : 4) * 1000000 / scale;
            } else if (box.equals("tkhd") && be(next - 8, 4) > 0) {
                width = (int) (be(next - 8, 4) >> 16);
                height = (int) (be(next - 4, 4) >> 16);
            }
            at = next;
        }
    }

    private String text(int at, int length) {
        return new String(data, at, length, StandardCharsets.ISO_8859_1);
    }

    private long le(int at) {
        return (data[at] & 255) | (data[at + 1] & 255) << 8 | (data[at + 2] & 255) << 16 | (long) (data[at + 3] & 255) << 24;
    }

    private long be(int at, int length) {
        long v = 0;
        for (int i = 0; i < length; i++) v = v << 8 | data[at + i] & 255;
        return v;
    }

    // ---- Player

    public synchronized void realize() {
        // Calls on a CLOSED player do nothing here, also through prefetch and start, whereas
        // JSR-135 throws IllegalStateException.
        if (state == UNREALIZED) state = REALIZED;
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) state = PREFETCHED;
    }

    public void start() {
        Long at;
        synchronized (this) {
            prefetch();
            if (state != PREFETCHED) return;
            if (duration != TIME_UNKNOWN && mediaTime >= duration) mediaTime = 0;
            state = STARTED;
            startedAt = System.currentTimeMillis();
            loopsLeft = loopCount;
            clock = new Thread(this);
            clock.start();
            at = new Long(mediaTime);
        }
        post(PlayerListener.STARTED, at);
    }

    // The clock: sleeps until the end of the media, then loops or stops there.
    public void run() {
        while (true) {
            boolean again;
            synchronized (this) {
                if (clock != Thread.currentThread()) return;
                long left = duration == TIME_UNKNOWN ? 0 : duration - getMediaTime();
                if (duration == TIME_UNKNOWN || left > 0) {
                    try {
                        wait(duration == TIME_UNKNOWN ? 0 : left / 1000 + 1);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                again = loopsLeft == -1 || --loopsLeft > 0;
                mediaTime = again ? 0 : duration;
                startedAt = System.currentTimeMillis();
                if (!again) {
                    state = PREFETCHED;
                    clock = null;
                }
            }
            post(PlayerListener.END_OF_MEDIA, new Long(duration));
            if (!again) return;
            post(PlayerListener.STARTED, new Long(0));
        }
    }

    public void stop() {
        Long at;
        synchronized (this) {
            if (state != STARTED) return;
            mediaTime = getMediaTime();
            state = PREFETCHED;
            clock = null;
            notifyAll();
            at = new Long(mediaTime);
        }
        post(PlayerListener.STOPPED, at);
    }

    public void deallocate() {
        stop();
        synchronized (this) {
            if (state == PREFETCHED) state = REALIZED;
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) return;
            state = CLOSED;
            clock = null;
            notifyAll();
        }
        post(PlayerListener.CLOSED, null);
        listeners.removeAllElements();
    }

    public synchronized long setMediaTime(long now) {
        mediaTime = Math.max(0, duration == TIME_UNKNOWN ? now : Math.min(now, duration));
        startedAt = System.currentTimeMillis();
        notifyAll();
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        long now = state == STARTED ? mediaTime + (System.currentTimeMillis() - startedAt) * 1000 : mediaTime;
        return duration != TIME_UNKNOWN && now > duration ? duration : now;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return type;
    }

    public void setLoopCount(int count) {
        // Any count is stored, 0 included, in any state; JSR-135 throws IllegalArgumentException
        // for 0 and IllegalStateException while the player is started.
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener l) {
        listeners.addElement(l);
    }

    public void removePlayerListener(PlayerListener l) {
        listeners.removeElement(l);
    }

    private void post(String event, Object value) {
        Object[] to = new Object[listeners.size()];
        listeners.copyInto(to);
        for (int i = 0; i < to.length; i++) ((PlayerListener) to[i]).playerUpdate(this, event, value);
    }

    // ---- controls: this player itself; a stream with no video track has no VideoControl

    public Control getControl(String name) {
        // Only the last name segment is compared, so a name in any package matches, whereas
        // JSR-135 looks up names given without a package in javax.microedition.media.control.
        name = name.substring(name.lastIndexOf('.') + 1);
        if (name.equals("VolumeControl") || name.equals("MetaDataControl")) return this;
        if (name.equals("RecordControl") && data == null) return this;
        if (name.equals("VideoControl") && width > 0) return this;
        if (name.equals("DisplayModeControl") && width > 0) return displayModeControl();
        return null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    // The MIDlet has its own copy of the interface (MicroEmulator hands only java./javax. to the host), so it is
    // made through the class loader of the player's listener.
    private synchronized Control displayModeControl() {
        if (displayModeControl == null && !listeners.isEmpty()) {
            try {
                Class<?> type = Class.forName("com.sonyericsson.media.control.DisplayModeControl", false,
                    listeners.firstElement().getClass().getClassLoader());
                displayModeControl = (Control) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
                    if (m.getName().equals("setDisplayMode")) displayMode = (Integer) a[0];
                    return null;
                });
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return displayModeControl;
    }

    public int setLevel(int level) {
        // Clamps the level to 0..100 as JSR-135 does, but posts no VOLUME_CHANGED event to the
        // listeners.
        return this.level = Math.max(0, Math.min(100, level));
    }

    public int getLevel() {
        return level;
    }

    public void setMute(boolean mute) {
        // No VOLUME_CHANGED event is posted, unlike JSR-135.
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public Object initDisplayMode(int mode, Object arg) {
        // The mode is only stored and null is always returned, so USE_GUI_PRIMITIVE yields no
        // displayable item, unlike JSR-135; setVisible and the display location and size are
        // likewise only stored.
        videoMode = mode;
        return null;
    }

    public void setDisplayLocation(int x, int y) {
        displayX = x;
        displayY = y;
    }

    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    public int getSourceWidth() {
        return width;
    }

    public int getSourceHeight() {
        return height;
    }

    public int getDisplayX() {
        return displayX;
    }

    public int getDisplayY() {
        return displayY;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * imageType is ignored: the snapshot is always a blank JPEG of the source size, whatever
     * encoding is asked for.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
        return jpeg.toByteArray();
    }

    public void setRecordStream(OutputStream stream) {
        recordStream = stream;
    }

    public void startRecord() {
        // No record stream or state check is made here, whereas JSR-135 throws
        // IllegalStateException when no record stream or location has been set.
        recordStart = System.currentTimeMillis();
        post("recordStarted", new Long(getMediaTime()));
    }

    public void stopRecord() {
        if (recordStart < 0) return;
        recorded += System.currentTimeMillis() - recordStart;
        recordStart = -1;
        post("recordStopped", new Long(getMediaTime()));
    }

    // ftyp, then moov/mvhd with a time scale of 1000 and the recorded milliseconds.
    public void commit() throws IOException {
        // Writes a fixed-layout 3GP that holds only the recorded duration and no media samples,
        // whereas JSR-135's commit writes the recorded media.
        stopRecord();
        DataOutputStream o = new DataOutputStream(recordStream);
        o.writeInt(20);
        o.writeBytes("ftyp3gp4");
        o.writeInt(0);
        o.writeBytes("3gp4");
        o.writeInt(116);
        o.writeBytes("moov");
        o.writeInt(108);
        o.writeBytes("mvhd");
        o.write(new byte[12]);
        o.writeInt(1000);
        o.writeInt((int) recorded);
        o.writeInt(0x10000);
        o.writeShort(0x100);
        o.write(new byte[10]);
        for (int m : new int[] {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) o.writeInt(m);
        o.write(new byte[24]);
        o.writeInt(1);
        o.flush();
        recorded = 0;
    }

    // ID3v1 (the last 128 bytes) for the tags; duration in milliseconds; url the locator.
    public String getKeyValue(String key) {
        if (key.equals("duration")) return duration == TIME_UNKNOWN ? null : String.valueOf(duration / 1000);
        if (key.equals("url")) return locator;
        int at = data == null ? -1 : data.length - 128;
        if (at < 0 || !text(at, 3).equals("TAG")) return null;
        if (key.equals("track_number")) return data[at + 125] == 0 && data[at + 126] != 0 ? String.valueOf(data[at + 126] & 255) : null;
        if (key.equals("genre")) return String.valueOf(data[at + 127] & 255);
        String[] keys = {"title", "author", "album", "date", "comment"};
        int[] from = {3, 33, 63, 93, 97}, length = {30, 30, 30, 4, 30};
        for (int i = 0; i < keys.length; i++) {
            if (!key.equals(keys[i])) continue;
            String value = text(at + from[i], length[i]);
            return value.indexOf(0) < 0 ? value.trim() : value.substring(0, value.indexOf(0)).trim();
        }
        return null;
    }
}
