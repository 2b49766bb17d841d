import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The MIDlet in the host (J1, J4, J5, J11, J24's SMS launch): RichMedia started by MicroEmulator (headless) with RichMedia.jad and a
 * top.stz whose actions write the code they fired on into text node t1; keys and pointer go in where the host puts
 * them (its DisplayAccess), results are read from the scene and the current screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformTest {
    /**
     * These are the codes with a "key <code>" action. They cover '0'-'9', '*' and '#', the game
     * keys 0-4 (UP, DOWN, LEFT, RIGHT, FIRE), 7 and 8 (the soft keys when trapped), and 34
     * (CANCEL).
     */
    static final int[] CODES = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, 1, 2, 3, 4, 7, 8, 34};
    static File top;
    static RichMedia midlet;
    static DisplayAccess display;

    /** Action on keys: optional url, optional hotspot {cx, cy, w, h}, optional text setter ref = text. */
    static void act(SceneWriter w, String id, int key, String url, int[] hot, String ref, String text) {
        w.node(3, id).start(-1).bits(key, 8).bit(false).bit(url != null);
        if (url != null) w.str(url);
        // The count is how many optional parts follow: 0, 1 or 2.
        w.bits(0, 8).bits((hot != null ? 1 : 0) + (ref != null ? 1 : 0), 8);
        if (hot != null) w.bits(1, 5).px(hot[0]).px(hot[1]).px(hot[2]).px(hot[3]).bits(0, 2);
        if (ref != null) w.bits(1, 6).key(ref).str(text).bit(false);
    }

    @BeforeClass public static void start() throws Exception {
        SceneWriter w = new SceneWriter(176, 220, 0x000000, 0xFF0000, 0x0000FF, 0xFFFFFF);
        w.shape("bg", 3, 0, -88, -110, 88, -110, 88, 110, -88, 110);
        w.shape("box", 2, 1, -80, -100, -20, -100, -20, -40, -80, -40);
        w.text("t1", "TOP", 4);
        w.text("t2", "in", 4);
        // Keys that also run a command still write "key <code>", so key() can wait for it.
        for (int c : CODES) act(w, null, c, null, null, "t1", "key " + c);
        act(w, null, 55, "cmd://trapsoftkeys", null, null, null);
        act(w, null, 56, "cmd://releasesoftkeys", null, null, null);
        act(w, null, 57, "lres://missing.stz", null, null, null);
        act(w, null, 48, "cmd://setLanguage?code=en", null, null, null);
        act(w, null, 54, "cmd://startinputtext?target=nope", null, null, null);   // fails: no such node
        act(w, null, 42, "cmd://startinputtext?target=t2&onChange=stopper", null, null, null);
        act(w, "stopper", 35, "cmd://stopinputtext", null, null, null);
        // The hotspot is centred on (-50, -70) and is 60 wide and high, the same area as box. The
        // scene origin is the screen centre with y up. So screen (40, 180) is scene (-48, -70),
        // which is inside, and (150, 20) is (62, 90), which is outside.
        int[] box = {-50, -70, 60, 60};
        // Tags 16, 17 and 19 fire on press, release and drag (see test d).
        for (int tag : new int[] {16, 17, 19}) act(w, null, tag, null, box, "t1", "ptr " + tag);
        top = new File(new File(PlatformTest.class.getResource("/PlatformTest.class").toURI()).getParentFile(), "top.stz");
        FileOutputStream o = new FileOutputStream(top);
        o.write(w.toBytes());
        o.close();
        // The port is free now and is closed again before it is handed over as sms.port; sms()
        // writes to it.
        ServerSocket free = new ServerSocket(0);
        System.setProperty("sms.port", "" + free.getLocalPort());
        free.close();
        final String[] args = {"--rms", "memory", "--appclassloader", "system", "--impl", "org.microemu.cldc.sms.Push", "RichMedia",
            "--propertiesjad", "RichMedia.jad"};
        new Thread() { public void run() { org.microemu.app.Headless.main(args); } }.start();
        // Waits up to 10 s for the display to exist.
        for (int i = 0; i < 200 && (display = displayAccess()) == null; i++) Thread.sleep(50);
        midlet = (RichMedia)MIDletBridge.getCurrentMIDlet();
        waitText("t1", "TOP");
    }

    @AfterClass public static void stop() {
        top.delete();
        // Test g quits the MIDlet itself, so quit is sent only if it still runs.
        if (MIDletBridge.getCurrentMIDlet() == midlet) midlet.handleEvent(1, "cmd://quit");
    }

    static DisplayAccess displayAccess() {
        return MIDletBridge.getCurrentMIDlet() instanceof RichMedia && MIDletBridge.getMIDletAccess() != null
            ? MIDletBridge.getMIDletAccess().getDisplayAccess() : null;
    }

    static String text(String id) {
        try { return midlet.getEngine().getTextContent(id); } catch (Exception e) { return null; }
    }

    static void waitText(String id, String want) throws Exception {
        for (int i = 0; i < 250 && !want.equals(text(id)); i++) Thread.sleep(20);
        assertEquals(want, text(id));
    }

    static Displayable waitScreen(Class<?> type) throws Exception {
        for (int i = 0; i < 250 && !type.isInstance(display.getCurrent()); i++) Thread.sleep(20);
        assertTrue(type.isInstance(display.getCurrent()));
        return display.getCurrent();
    }

    static void key(int keyCode, int want) throws Exception {
        display.keyPressed(keyCode);
        waitText("t1", "key " + want);
    }

    /** Waits until the frame the engine handed to the canvas has colour rgb at (x, y). */
    static void pixel(int x, int y, int rgb) throws Exception {
        int[] got = new int[1];
        for (int i = 0; i < 250; i++, Thread.sleep(20)) {
            ((CanvasView)display.getCurrent()).frameImage.getRGB(got, 0, 1, x, y, 1, 1);
            // Alpha is masked off, so only RGB is compared.
            if ((got[0] & 0xFFFFFF) == rgb) return;
        }
        assertEquals(Integer.toHexString(rgb), Integer.toHexString(got[0] & 0xFFFFFF));
    }

    @Test public void a_firstFrameOfTopIsOnTheCanvas() throws Exception {
        CanvasView canvas = (CanvasView)waitScreen(CanvasView.class);
        assertSame(canvas, midlet.getCanvas());
        pixel(150, 20, 0x0000FF);
        pixel(40, 180, 0xFF0000);
    }

    @Test public void b_digitsStarPoundArrowsAndFireReachActionsByCode() throws Exception {
        // For '1'-'6' the key code and the action code are the same character value.
        for (int d = '1'; d <= '6'; d++) key(d, d);  // 0, 7, 8, 9 and * below
        key('#', 35);
        int[] gameKeys = {-1, -2, -3, -4, -5};   // the host's UP, DOWN, LEFT, RIGHT, FIRE
        for (int i = 0; i < gameKeys.length; i++) key(gameKeys[i], new int[] {0, 1, 2, 3, 4}[i]);
    }

    @Test public void c_trappedSoftKeysSendTheirCodesUntilReleased() throws Exception {
        key('7', 55);                             // cmd://trapsoftkeys
        key(-6, 7);
        key(-7, 8);
        key(-8, 34);                              // CANCEL in RichMedia.jad
        key('8', 56);                             // cmd://releasesoftkeys
        display.keyPressed(-6);                   // untrapped: the quit overlay, no action
        Thread.sleep(200);
        assertEquals("key 56", text("t1"));
        pixel(88, 205, 0x88BBFF);
        display.keyPressed(-7);                   // cancels it
        Thread.sleep(200);
        // The background is blue again where the overlay was.
        pixel(88, 205, 0x0000FF);
    }

    @Test public void d_pointerPressDragAndReleaseFireHotspots() throws Exception {
        display.pointerPressed(40, 180);
        waitText("t1", "ptr 16");
        display.pointerDragged(45, 185);
        waitText("t1", "ptr 19");
        display.pointerReleased(45, 185);
        waitText("t1", "ptr 17");
        display.pointerPressed(150, 20);          // outside the box
        display.pointerReleased(150, 20);
        Thread.sleep(200);
        assertEquals("ptr 17", text("t1"));
    }

    static String errorDialog() throws Exception {
        Form dialog = (Form)waitScreen(Form.class);
        // The message is the label of the dialog's first item.
        String message = ((StringItem)dialog.get(0)).getLabel();
        // Sends OK as the host would; the canvas then returns.
        midlet.commandAction(new Command("OK", Command.OK, 1), dialog);
        waitScreen(CanvasView.class);
        return message;
    }

    @Test public void e_loadErrorShowsTheDialogInTheChosenLanguage() throws Exception {
        display.keyPressed('9');                  // lres://missing.stz
        // Until setLanguage runs, the message is in French.
        assertEquals("Erreur réseau (14).", errorDialog());
        key('0', 48);                             // cmd://setLanguage?code=en
        display.keyPressed('9');
        assertEquals("Network error (14).", errorDialog());
    }

    @Test public void f_typedTextLandsInTheSceneNode() throws Exception {
        key('6', 54);                             // a startinputtext that fails blocks no later one
        display.keyPressed('*');                  // startinputtext, onChange = stopper (stopinputtext)
        Form form = (Form)waitScreen(Form.class);
        TextField field = (TextField)form.get(0);
        assertEquals("in", field.getString());
        field.setString("typed");
        midlet.itemStateChanged(field);           // what the host calls on each edit
        waitText("t2", "typed");
        // onChange ran stopper, which stopped input, so the canvas is back.
        waitScreen(CanvasView.class);
    }

    /** A text to the phone: one line to the sms:// stand-in's inbox port. */
    static void sms(String text) throws Exception {
        Socket s = new Socket("127.0.0.1", Integer.getInteger("sms.port"));
        s.getOutputStream().write((text + "\n").getBytes("UTF-8"));
        s.close();
    }

    @Test public void fb_smsToTheRunningAppLoadsItsSceneWithItsTexts() throws Exception {
        String t1 = text("t1"), t2 = text("t2");
        sms("hello world;Ctop;Tt2=bad");          // no ;A: changes nothing
        Thread.sleep(300);
        assertEquals(t1, text("t1"));
        assertEquals(t2, text("t2"));
        sms(";Ay;Hoff;Ctop;Tt2=from sms");
        waitText("t2", "from sms");
        // The scene was reloaded: t1 is TOP again, though it held another text before.
        assertEquals("TOP", text("t1"));
        assertNotEquals("TOP", t1);
    }

    @Test public void g_leftSoftKeyTwiceQuits() throws Exception {
        display.keyPressed(-6);
        // The first press opens the quit overlay and the second quits.
        display.keyPressed(-6);
        for (int i = 0; i < 250 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(20);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
