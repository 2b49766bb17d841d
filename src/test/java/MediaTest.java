import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

/**
 * Media, camera, device and phone commands (J21-J24) run by the MIDlet (started headless by MicroEmulator) on a loaded
 * scene, down to the host (FileConnection, Connector) and the stand-ins of stubs/ (the media engine and camera, sms://,
 * sensor:). Handler nodes ok and err write their name into the text node res.
 */
public class MediaTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static RichMedia midlet;
    static SceneRunner r;
    static File root, classes;

    @BeforeClass public static void scene() throws Exception {
        root = tmp.newFolder("fs");
        // The capture tests expect these folders to exist on the FileConnection root.
        new File(root, "c/pictures").mkdirs();
        new File(root, "c/videos").mkdirs();
        Map<String, String> fs = new HashMap<String, String>();
        fs.put("fsRoot", root.getPath());
        // FileConnection paths resolve under the temporary root.
        new org.microemu.cldc.file.FileSystem().registerImplementation(fs);

        SceneWriter w = new SceneWriter(176, 220, 0);
        for (String id : new String[] {"fname", "res", "meta"}) w.text(id, "-", 1);
        w.placement("cam", false, 0, "capture://video", 0, 100);
        w.group("bar", SceneWriter.move(0, 0)).shape("sq", 1, 0, -5, -5, 5, -5, 5, 5).end();
        // The envelope moves bar from x -80 to 80 as its level goes from 0 to 100.
        w.envelope("env", "bar", -1, false, new int[] {0, 100}, new int[][] {{-80, -90}, {80, -90}});
        for (String id : new String[] {"ok", "err"}) w.action(id, -1, new int[] {250}, null, null, new String[] {"text:res=" + id});
        // A 1000 ms tone, so the mediatime level should end at 1000.
        w.timed("snd", false, -1, "tone").mediaBlock(4, "tone", wav(1000));
        w.timed("web", false, -1, "tone2").mediaBlock(4, "tone2", wav(100));
        // Key '1' starts snd.
        w.action(null, -1, new int[] {'1'}, null, null, new String[] {"slot:snd"});
        w.bitmap("bmp", "red").image("red", png(0xFF0000));
        classes = new File(MediaTest.class.getResource("/").toURI());
        resource("media.stz", w.toBytes());
        resource("tone.wav", wav(500));
        byte[] mp3 = new byte[4000 + 128];  // one MPEG-1 layer III 128 kbit/s frame header, then an ID3v1 tag
        System.arraycopy(new byte[] {(byte)0xFF, (byte)0xFB, (byte)0x90, 0}, 0, mp3, 0, 4);
        // An ID3v1 tag fills the last 128 bytes and starts with "TAG" followed by the title. 4000
        // is the file length minus 128.
        System.arraycopy("TAGBlue Song".getBytes("ISO-8859-1"), 0, mp3, 4000, 12);
        resource("song.mp3", mp3);

        final String[] args = {"--rms", "memory", "--appclassloader", "system", "RichMedia", "--propertiesjad", "RichMedia.jad"};
        new Thread() { public void run() { org.microemu.app.Headless.main(args); } }.start();
        for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof RichMedia && ((RichMedia)MIDletBridge.getCurrentMIDlet()).getEngine() != null); i++)
            Thread.sleep(50);
        midlet = (RichMedia)MIDletBridge.getCurrentMIDlet();
        r = midlet.getEngine();
        for (int i = 0; i < 200 && r.nodeManager.currentUrl == null; i++) Thread.sleep(50);  // start-up scene in: it can't replace ours
        r.navigate("lres://media.stz");
        // This waits up to 5 s for the scene to be in.
        for (int i = 0; i < 100 && !r.hasNode("snd"); i++) Thread.sleep(50);
    }

    @AfterClass public static void stop() {
        // The MIDlet is only quit if it is still the one this class started.
        if (MIDletBridge.getCurrentMIDlet() == midlet) midlet.handleEvent(1, "cmd://quit");
    }

    static void resource(String name, byte[] data) throws Exception {
        Files.write(new File(classes, name).toPath(), data);
        new File(classes, name).deleteOnExit();
    }

    static byte[] png(int rgb) throws Exception {
        BufferedImage im = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 400; i++) im.setRGB(i % 20, i / 20, rgb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }

    /** A silent WAV of ms milliseconds, 8000 bytes a second. */
    static byte[] wav(int ms) {
        // At 8000 bytes a second a millisecond is 8 bytes, so 1000 ms gives 8000 data bytes and an
        // 8044-byte file.
        int n = ms * 8;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length less 8. The fields are PCM, one channel, 8000 Hz, 8000
        // bytes a second, 1-byte blocks and 8 bits.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short)1).putShort((short)1)
            .putInt(8000).putInt(8000).putShort((short)1).putShort((short)8).put("data".getBytes()).putInt(n);
        return b.array();
    }

    static void cmd(String c) { r.dispatchCommand("cmd://" + c); }

    static String text(String id) throws Exception { return r.getTextContent(id); }

    /** Clears res, runs the command and waits up to 5 s for the handler it starts (ok or err). */
    static String result(String c) throws Exception {
        synchronized (r.nodeManager.dataLock) { r.setTextContent("res", "-"); }
        cmd(c);
        // This waits up to 5 s, in 250 polls of 20 ms.
        for (int i = 0; i < 250 && "-".equals(text("res")); i++) Thread.sleep(20);
        return text("res");
    }

    /** The level the envelope follows, once it is want (the engine samples it on its frames), or after 5 s. */
    static long level(long want) throws Exception {
        for (int i = 0; i < 250 && ((EnvelopeTrack)r.findNode("env")).sampler.value != want; i++) Thread.sleep(20);
        return ((EnvelopeTrack)r.findNode("env")).sampler.value;
    }

    @Test public void cameraPictureAndVideoAreSavedInTheirFoldersAndNamed() throws Exception {
        assertEquals("err", result("cameracapture?target=fname&url=fname&onSuccess=ok&onError=err"));  // not a camera
        PlayerListenerBase camera = (PlayerListenerBase)((ObjectPlacement)r.findNode("cam")).source.bound;
        r.startNode("cam");  // the viewfinder again: one player plays at a time, and another test's may have closed it
        for (int i = 0; i < 250 && camera.videoControl == null; i++) Thread.sleep(20);  // the viewfinder's VideoControl
        assertEquals("ok", result("cameracapture?target=cam&url=fname&onSuccess=ok&onError=err"));
        String name = text("fname");
        assertTrue(name, name.startsWith("c/pictures/cam") && name.endsWith(".jpg"));
        BufferedImage picture = ImageIO.read(new File(root, name));
        // The picture must be 160 by 120 pixels, in either orientation.
        assertEquals(160 * 120, picture.getWidth() * picture.getHeight());
        String saved = new File(root, name).getCanonicalPath();   // and the file is closed (on Linux, the JVM's open files)
        // Outside Linux the list is null and the check is skipped.
        File[] open = new File("/proc/self/fd").listFiles();
        for (File fd : open == null ? new File[0] : open) assertNotEquals(saved, fd.getCanonicalPath());

        assertEquals("ok", result("cameravideo?target=cam&url=fname&onRecord=ok&onSuccess=ok&onError=err"));
        Thread.sleep(300);
        assertEquals("ok", result("camerastopvideo?target=cam"));
        // Stopping the recording closes the camera player, which this waits up to 5 s for.
        for (int i = 0; i < 250 && camera.player != null; i++) Thread.sleep(20);
        assertNull(camera.player);  // the camera player is closed
        name = text("fname");
        assertTrue(name, name.startsWith("c/videos/cam") && name.endsWith(".3gp"));
        DataInputStream video = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(new File(root, name).toPath())));
        video.skipBytes(48);  // ftyp, moov and mvhd up to its time scale
        // The time scale is 1000 per second, so the duration that follows is in ms and at least
        // the 300 ms recorded.
        assertEquals(1000, video.readInt());
        assertTrue(video.readInt() >= 300);
    }

    @Test public void anAudioItemPlaysToItsEndAndTheMediatimeLevelFollowsIt() throws Exception {
        cmd("linknodetolevel?source=mediatime&sourceID=snd&target=env&refresh=10");
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('1');  // slot:snd
        // The level follows the media time in ms, and its maximum is the tone's 1000 ms length.
        assertEquals(1000, level(1000));
        assertEquals(1000, ((EnvelopeTrack)r.findNode("env")).sampler.maximum);
    }

    @Test public void metadataOfAnMp3IsItsId3TitleAndAFileWithoutTagsHasNone() throws Exception {
        assertEquals("ok", result("media_getmetadata?fileName=lres://song.mp3&name=TITLE&target=meta&idS=ok&idH=err"));
        assertEquals("Blue Song", text("meta"));
        // A WAV has no ID3 tag, so the query goes to idH.
        assertEquals("err", result("media_getmetadata?fileName=lres://tone.wav&name=TITLE&target=meta&idS=ok&idH=err"));
    }

    @Test public void anHttpStreamLoadingDuringAMetadataQueryStillPlaysAndEndsItsNetworkActivity() throws Exception {
        File web = tmp.newFolder("web");
        Files.write(new File(web, "tone.wav").toPath(), wav(1000));
        int idle = NetworkStatus.getInstance().activeCount;
        // The server sends the file at 8000 bytes a second, so the load lasts about a second.
        cmd("setavmedia?id=web&url=http://127.0.0.1:" + new server.ContentServer(web, web).start(0) + "/tone.wav?rate=8000");
        r.startNode("web");
        Thread.sleep(300);  // the worker still reads the 8044 bytes, 8000 a second: no metadata now
        assertEquals("err", result("media_getmetadata?fileName=lres://song.mp3&name=TITLE&target=meta&idS=ok&idH=err"));
        for (int i = 0; i < 250 && NetworkStatus.getInstance().activeCount == idle; i++) Thread.sleep(20);
        // The stream counts as one network activity while it loads.
        assertEquals(idle + 1, NetworkStatus.getInstance().activeCount);  // started
        for (int i = 0; i < 250 && NetworkStatus.getInstance().activeCount != idle; i++) Thread.sleep(20);
        // The activity ends when the stream is read.
        assertEquals(idle, NetworkStatus.getInstance().activeCount);  // ended
    }

    @Test public void aTextFileIsReadInTheEncodingOfItsByteOrderMark() throws Exception {
        // FF FE marks little-endian UTF-16. Each pair that follows is one character, low byte
        // first.
        resource("utf16.txt", new byte[] {(byte)0xFF, (byte)0xFE, (byte)0xC9, 0, 't', 0, (byte)0xE9, 0});
        assertEquals("ok", result("setmediasource?media=meta&source=lres://utf16.txt&onChange=ok&onError=err"));
        assertEquals("\u00c9t\u00e9", text("meta"));
    }

    @Test public void smsLeavesTheTextWithItsNumberInTheStandInRecord() throws Exception {
        File log = tmp.newFile("sms.txt");
        System.setProperty("sms.log", log.getPath());
        cmd("sms?num=5551234&msg=Meet at 8");
        // The record line is the number, a tab, the text and a newline.
        assertEquals("5551234\tMeet at 8\n", new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    }

    @Test public void batteryLevelComesFromTheSensorReading() throws Exception {
        System.setProperty("sensor.battery_charge", "65");
        cmd("linknodetolevel?source=battery&target=env&refresh=10");
        assertEquals(65, level(65));
        ((SensorReader)MidletPlatform.getInstance().openSensor("light", 1)).close();  // a sensor the phone lacks: nothing to close
    }

    @Test public void brightnessLevelFollowsSetBrightnessWithinZeroToHundred() throws Exception {
        cmd("setbrightness?mode=VALUE&value=40");
        cmd("setbrightness?mode=DELTA&value=-30");
        cmd("linknodetolevel?source=brightness&target=env&refresh=10");
        // 40 - 30 = 10.
        assertEquals(10, level(10));
        cmd("setbrightness?mode=DELTA&value=120");
        // 10 + 120 is held to 100.
        assertEquals(100, level(100));
    }

    @Test public void volumeCommandsMoveTheAudioVolumeLevelAndSetbitmapmediaSwapsTheBitmap() throws Exception {
        assertEquals(0xFF0000, pixel(0xFF0000));
        cmd("linknodetodeviceinfo?audiovolume=env");
        cmd("muteon");
        assertEquals(0, level(0));
        cmd("maxvolume");
        cmd("voldown");
        // A step down from the 100 set by maxvolume leaves 90.
        assertEquals(90, level(90));
        resource("blue.png", png(0x0000FF));
        // A successful swap starts no handler, so res keeps its "-".
        assertEquals("-", result("setbitmapmedia?id=bmp&fileName=lres://blue.png&onContentError=err"));
        assertEquals(0x0000FF, pixel(0x0000FF));
    }

    /** The screen's middle pixel, where the bitmap is, once it is want or after 5 s of frames. */
    static int pixel(int want) throws Exception {
        int[] rgb = new int[1];
        for (int i = 0; i < 250; i++, Thread.sleep(20)) {
            ((Image)MidletPlatform.getInstance().getBuffer()).getRGB(rgb, 0, 1, 88, 110, 1, 1);
            if ((rgb[0] & 0xFFFFFF) == want) break;
        }
        return rgb[0] & 0xFFFFFF;
    }
}
