import static org.junit.Assert.*;

import java.io.File;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VideoControl;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Media, camera, device and phone commands (J21-J24) run by SceneRunner/CommandDispatcher on a loaded scene, down to the
 * host (FileConnection, Connector) and the stand-ins of stubs/ (sms://, sensor:, VideoControl).
 */
public class MediaTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static SceneRunner r;
    static File root, classes;

    @BeforeClass public static void scene() throws Exception {
        root = tmp.newFolder("fs");
        new File(root, "c/pictures").mkdirs();
        Map<String, String> fs = new HashMap<String, String>();
        fs.put("fsRoot", root.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(fs);
        System.setProperty("fileconn.dir.graphics", "file:///c/pictures/");

        SceneWriter w = new SceneWriter(176, 220, 0);
        w.text("fname", "-", 1);
        w.placement("cam", false, -1, "capture://video", 0, 0);
        w.group("bar", SceneWriter.move(0, 0)).shape("sq", 1, 0, -5, -5, 5, -5, 5, 5).end();
        w.envelope("env", "bar", -1, false, new int[] {0, 100}, new int[][] {{-80, 0}, {80, 0}});
        for (String id : new String[] {"ok", "err"}) w.action(id, -1, new int[] {250}, null, null, null);
        w.bitmap("bmp", "red").image("red", png(0xFF0000));
        classes = new File(MediaTest.class.getResource("/").toURI());
        Files.write(new File(classes, "media.stz").toPath(), w.toBytes());
        new File(classes, "media.stz").deleteOnExit();

        r = SceneWriter.engine(176, 220);  // the scene loads as the program loads it
        SceneWriter.load(r, "lres://media.stz");
    }

    static byte[] png(int rgb) throws Exception {
        BufferedImage im = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 400; i++) im.setRGB(i % 20, i / 20, rgb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }

    static void cmd(String c) { r.dispatchCommand("cmd://" + c); }
    static boolean started(String id) { Node n = r.findNode(id); boolean s = n.index == -17; n.index = -1; return s; }

    static PlayerListenerBase camera() { return (PlayerListenerBase)((ObjectPlacement)r.findNode("cam")).source.context; }

    /** The level the envelope's sampler reads, sampled until it is want (sensor readings come from a thread). */
    static long level(long want) throws Exception {
        ResourceSampler s = ((EnvelopeTrack)r.findNode("env")).timeSource;
        for (int t = 1000; t < 100000; t += 1000) {
            s.sample(t);
            if (s.value == want) break;
            Thread.sleep(20);
        }
        return s.value;
    }

    @Test public void cameraCaptureSavesTheSnapshotInThePicturesFolderAndNamesIt() throws Exception {
        final byte[] shot = {(byte)0xFF, (byte)0xD8, 1, 2, 3};
        camera().owner = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {VideoControl.class},
            (p, m, a) -> m.getName().equals("getSnapshot") ? shot : null);
        cmd("cameracapture?target=cam&url=fname&onSuccess=ok&onError=err");
        assertTrue(started("ok"));
        String name = r.getTextContent2("fname");
        assertTrue(name, name.startsWith("c/pictures/cam") && name.endsWith(".jpg"));
        assertArrayEquals(shot, Files.readAllBytes(new File(root, name).toPath()));
    }

    @Test public void cameraCaptureWithoutAVideoControlStartsOnError() throws Exception {
        camera().owner = null; // the host's players have no controls
        cmd("cameracapture?target=cam&url=fname&onSuccess=ok&onError=err");
        assertTrue(started("err"));
        assertFalse(started("ok"));
    }

    @Test public void smsLeavesTheTextWithItsNumberInTheStandInRecord() throws Exception {
        File log = tmp.newFile("sms.txt");
        System.setProperty("sms.log", log.getPath());
        cmd("sms?num=5551234&msg=Meet at 8");
        assertEquals("5551234\tMeet at 8\n", new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    }

    @Test public void batteryLevelComesFromTheSensorReading() throws Exception {
        System.setProperty("sensor.battery_charge", "65");
        cmd("linknodetolevel?source=battery&target=env&refresh=10");
        assertEquals(65, level(65));
    }

    @Test public void brightnessLevelFollowsSetBrightnessWithinZeroToHundred() throws Exception {
        cmd("setbrightness?mode=VALUE&value=40");
        cmd("setbrightness?mode=DELTA&value=-30");
        cmd("linknodetolevel?source=brightness&target=env&refresh=10");
        assertEquals(10, level(10));
        cmd("setbrightness?mode=DELTA&value=120");
        assertEquals(100, level(100));
    }

    @Test public void volumeCommandsMoveTheAudioVolumeLevelAndSetbitmapmediaSwapsTheBitmap() throws Exception {
        assertEquals(0xFF0000, pixel());
        cmd("linknodetodeviceinfo?audiovolume=env");
        cmd("muteon");
        assertEquals(0, level(0));
        cmd("maxvolume");
        cmd("voldown");
        assertEquals(90, level(90));
        Files.write(new File(classes, "blue.png").toPath(), png(0x0000FF));
        new File(classes, "blue.png").deleteOnExit();
        cmd("setbitmapmedia?id=bmp&fileName=lres://blue.png&onContentError=err");
        assertFalse(started("err"));
        assertEquals(0x0000FF, pixel());
    }

    /** The screen's middle pixel, where the bitmap is, after a frame. */
    static int pixel() {
        r.nodeManager.tick();
        int[] rgb = new int[1];
        ((Image)MidletPlatform.getInstance().getBuffer()).getRGB(rgb, 0, 1, 88, 110, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
