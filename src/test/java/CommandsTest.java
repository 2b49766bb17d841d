import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Variables, date, events, errors, levels and application info (J15-J19, J25): cmd:// commands run by a running
 *  SceneRunner on a scene, results read from its text nodes and chains. */
public class CommandsTest {
    static SceneRunner r;
    static File stz;

    static SceneWriter text(SceneWriter w, String id, String text, int height) {
        // The bit after px(-1) says whether a height follows.
        w.node(1, id).str(text).bits(1, 8).bits(0, 2).bits(1, 2).bit(false).px(-1).bit(height > 0);
        if (height > 0) w.px(height);
        return w.bits(1, 2).bits(0, 2).bits(1, 2);
    }

    static byte[] scene() {
        SceneWriter w = new SceneWriter(176, 220, 0);
        for (String id : new String[] {"t0", "t1", "t2", "tA", "tB", "tC", "tE", "b0", "b1", "b2", "s0", "s1", "s2", "tD"}) w.text(id, "-", 1);
        text(w, "tScroll", "one", 20);  // one line high: three lines overflow it
        w.shape("shape", 1, 0, 0, 0, 4, 0, 4, 4);
        w.chain("chB", -1, false, new int[] {0, 25, 25}, new String[] {"b0", "b1", "b2"});
        w.chain("chT", -1, false, new int[] {0, 100, 100}, new String[] {"s0", "s1", "s2"});
        String[][] h = {{"hA", "tA=A"}, {"hB", "tB=B"}, {"hC", "tC=C"}, {"hE", "tE=E"}, {"hE2", "t2=E2"}, {"ok", "t1=ok"}, {"no", "t1=no"}};
        for (String[] a : h) w.action(a[0], -1, new int[] {0}, null, null, new String[] {"text:" + a[1]});
        return w.toBytes();
    }

    /** Loads the scene as a new one (SceneRunner.navigate) and waits until it is shown. */
    static void load() throws Exception {
        // tD is rewritten first so that a still-shown previous scene, whose tD also reads "-",
        // cannot end the wait below.
        if (r.hasNode("tD")) set("tD", "old");
        r.navigate("lres://commands.stz");
        // This waits up to 5 s, in 100 polls of 50 ms.
        for (int i = 0; i < 100 && !"-".equals(r.hasNode("tD") ? text("tD") : null); i++) Thread.sleep(50);
    }

    @BeforeClass public static void start() throws Exception {
        stz = new File(CommandsTest.class.getResource("/").toURI().getPath(), "commands.stz");
        FileOutputStream o = new FileOutputStream(stz);
        o.write(scene());
        o.close();
        final String[] args = {"--rms", "memory", "--appclassloader", "system", "RichMedia", "--propertiesjad", "RichMedia.jad"};
        // The emulator runs on its own thread so this method can poll for the MIDlet and its
        // engine, for up to 10 s.
        new Thread() { public void run() { org.microemu.app.Headless.main(args); } }.start();
        for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof RichMedia && ((RichMedia)MIDletBridge.getCurrentMIDlet()).getEngine() != null); i++)
            Thread.sleep(50);
        r = ((RichMedia)MIDletBridge.getCurrentMIDlet()).getEngine();
        for (int i = 0; i < 200 && r.nodeManager.currentUrl == null; i++) Thread.sleep(50);  // start-up scene in: it can't replace ours
    }

    @AfterClass public static void stop() {
        stz.delete();
        ((RichMedia)MIDletBridge.getCurrentMIDlet()).handleEvent(1, "cmd://quit");
    }

    static void cmd(String c) { r.dispatchCommand("cmd://" + c); }
    static String text(String id) throws Exception { return r.getTextContent(id); }

    /** Waits up to 2 s for the text node to show the value (the scene runs its frames on its own thread). */
    static String await(String id, String value) throws Exception {
        for (int i = 0; i < 100 && !value.equals(text(id)); i++) Thread.sleep(20);
        return text(id);
    }

    static void set(String id, String value) throws Exception {
        // Writes hold dataLock because the frames that read text nodes run on the engine's own
        // thread.
        synchronized (r.nodeManager.dataLock) { r.setTextContent(id, value); }
    }

    @Test public void variablesAreSetAddedSubtractedAndReadBack() throws Exception {
        load();
        cmd("fs_varset?name=v&value=10");
        cmd("pk_varadd?name=v&value=5");
        cmd("ag_varsub?name=v&value=3");
        cmd("fs_varset?name=v&value=ten");  // not a number: ignored
        cmd("fs_varget?name=v&idT=t0&idS=ok&idH=no");
        // 10 + 5 - 3 = 12. The text is read at once, but the idS handler runs on a frame and needs
        // await.
        assertEquals("12", text("t0"));
        assertEquals("ok", await("t1", "ok"));
        cmd("fs_varset?name=9bad&value=1");  // a name must start with a letter or '_'
        cmd("fs_varget?name=9bad&idT=t0&idS=ok&idH=no");
        assertEquals("no", await("t1", "no"));
    }

    @Test public void getdateKeepsTextNodesShowingTheDateEvenAfterAFailingTarget() throws Exception {
        load();
        cmd("getdate?target=shape&format=HH&refresh=100");  // not a text node
        cmd("getdate?target=t2&format=yyyy/MM");
        cmd("getdate?target=tA&format=yyyy/MM&refresh=max");  // not a number: written once
        cmd("getdate?target=tD&format=ss&refresh=100");
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so months 0 to 8 need a leading zero to match MM.
        String month = c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) < 9 ? "0" : "") + (c.get(Calendar.MONTH) + 1);
        assertEquals(month + " " + month, await("t2", month) + " " + await("tA", month));
        // No text equals "never", so this waits the full 2 s and returns whatever tD shows after
        // refreshing.
        String s = await("tD", "never");
        assertTrue(s, s.matches("\\d\\d"));
        // More than a second passes, so a refreshed ss field must have changed.
        Thread.sleep(1100);
        assertFalse(s.equals(text("tD")));
        cmd("getdate?target=tD&format=ss");  // replaces the refreshed target: written once
        // After the replacement tD is no longer refreshed, so the "-" written below has to stay.
        Thread.sleep(200);
        set("tD", "-");
        Thread.sleep(300);
        assertEquals("-", text("tD"));
    }

    @Test public void textDirectionHandlersStartOnTheirEventAndNoLongerAfterUnregistering() throws Exception {
        load();
        Thread.sleep(200);
        // tScroll shows one line and is not scrolled, so top_off already holds.
        cmd("registerevent?name=text.direction.top_off&source=tScroll&targets=hC");
        assertEquals("C", await("tC", "C"));  // the current state is replayed to a new handler
        cmd("registerevent?name=text.direction.top_on&source=tScroll&targets=hA hB");
        set("tScroll", "1\n2\n3");
        assertEquals("A B", await("tA", "A") + " " + await("tB", "B"));
        // hA is dropped by name and hB by unregisterall. hC stays registered and fires again when
        // the text fits.
        cmd("unregisterevent?name=text.direction.top_on&source=tScroll&targets=hA");
        cmd("unregisterall?source=tScroll&targets=hB");
        set("tA", "-");
        set("tB", "-");
        set("tC", "-");
        set("tScroll", "one");
        assertEquals("C", await("tC", "C"));
        set("tScroll", "1\n2\n3");
        Thread.sleep(300);
        // With both handlers removed, overflowing again leaves tA and tB unchanged.
        assertEquals("- -", text("tA") + " " + text("tB"));
    }

    @Test public void pipeEventsStartTheirHandlers() throws Exception {
        load();
        cmd("registerevent?name=pipe.requestReadContent&targets=hA&pipe=p");
        cmd("registerevent?name=pipe.stopReadContent&targets=hB&pipe=p");
        cmd("registerevent?name=pipe.stopReadContent&targets=hC");  // a pipe event needs its pipe
        cmd("registererror?code=14&target=hE");
        // The failed load raises both pipe events and error 14.
        r.navigate("lres://missing.stz");
        assertEquals("A B E", await("tA", "A") + " " + await("tB", "B") + " " + await("tE", "E"));
        // The registration without a pipe was not kept, so hC never ran.
        assertEquals("-", text("tC"));
    }

    @Test public void aRegisteredErrorStartsItsNodesUntilUnregistered() throws Exception {
        load();
        cmd("registererror?code=14&target=hE");
        cmd("registererror?code=14&target=hE2");
        r.reportError(14);
        assertEquals("E E2", await("tE", "E") + " " + await("t2", "E2"));
        cmd("unregistererror?code=14&target=hE");
        // hE2 is still registered for 14.
        assertTrue(ErrorRegistry.forScene(r).handleError(14));
        cmd("unregisterallerrors");
        assertFalse(ErrorRegistry.forScene(r).handleError(14));
        cmd("registererror?code=x&target=hE");  // not an error code
        // An unregister without a target removes every handler of code 404.
        cmd("registererror?code=404&target=hE");
        cmd("unregistererror?code=404");
        assertFalse(ErrorRegistry.forScene(r).handleError(404));
    }

    static boolean shown(String id) { return r.findNode(id).enabled; }

    @Test public void levelsDriveChains() throws Exception {
        load();
        cmd("setbrightness?mode=VALUE&value=30");
        cmd("linknodetolevel?source=brightness&target=chB&mode=absolute&refresh=MAX");
        set("tScroll", "1\n2\n3");  // scrolled to the middle
        cmd("linknodetolevel?source=text.direction.top_to_bottom&sourceID=tScroll&target=chT&refresh=MAX");
        Thread.sleep(300);
        // Only the middle node of each chain is expected to be enabled.
        assertEquals("010 010", (shown("b0") ? "1" : "0") + (shown("b1") ? "1" : "0") + (shown("b2") ? "1" : "0")
            + " " + (shown("s0") ? "1" : "0") + (shown("s1") ? "1" : "0") + (shown("s2") ? "1" : "0"));
        // Neither invalid source may stop the scene, as hC starting on a later frame shows.
        cmd("linknodetolevel?source=mediatime&sourceID=tA&target=chB&refresh=MAX");  // tA: a text, not media
        cmd("linknodetolevel?source=text.direction.top_to_bottom&sourceID=nosuch&target=chT&refresh=MAX");
        r.startNode("hC");  // the frames still run to the end
        assertEquals("C", await("tC", "C"));
    }

    @Test public void memoryAndCacheUsageAreWrittenAgainUntilStoppedOrANewScene() throws Exception {
        load();
        cmd("startmemoryusage?usedHeap=t0&freeHeap=t1");
        cmd("startcacheusage?usedCache=t2&totalCache=tA");
        set("t0", "-");
        set("tA", "-");
        // This waits up to 2 s until both written values are numbers.
        for (int i = 0; i < 100 && !(text("t0") + " " + text("tA")).matches("\\d+ \\d+"); i++) Thread.sleep(20);
        assertTrue(text("t0") + " " + text("tA"), (text("t0") + " " + text("tA")).matches("\\d+ \\d+"));
        cmd("stopmemoryusage");
        cmd("stopcacheusage");
        set("t0", "-");
        set("tA", "-");
        // Longer than a second, so a writer still running would have overwritten "-".
        Thread.sleep(1200);
        assertEquals("- -", text("t0") + " " + text("tA"));
        cmd("startmemoryusage?usedHeap=t0");
        // Loading a new scene stops the writer started on the old one.
        load();
        Thread.sleep(1200);
        assertEquals("-", text("t0"));
    }

    @Test public void applicationInfoIsReadBackAndANewSceneResetsIt() throws Exception {
        load();
        cmd("setapplicationname?name=MyApp");
        cmd("setapplicationversion?version=2.1");
        cmd("setapplicationlanguage?code=de");
        cmd("getapplicationname?target=t0");
        cmd("getapplicationversion?target=t1");
        cmd("getapplicationlanguage?DEF=t2");
        cmd("getrmeversion?target=tA");
        assertEquals("MyApp 2.1 de 6.00.06", text("t0") + " " + text("t1") + " " + text("t2") + " " + text("tA"));
        cmd("configureexecutionmodel?FPS=5");
        Field fm = SceneRunner.class.getDeclaredField("frameMillis");
        fm.setAccessible(true);
        // At FPS=5 a frame lasts 1000 / 5 = 200 ms. The field is private static and read by
        // reflection.
        assertEquals(200, fm.getInt(null));
        cmd("registererror?code=14&target=hE");
        load();
        cmd("getapplicationname?target=t0");
        // The new scene resets the frame time to 40 ms (25 frames a second). t0 still shows its
        // fresh "-" after the name is read.
        assertEquals("- 40", text("t0") + " " + fm.getInt(null));
        assertFalse(ErrorRegistry.forScene(r).handleError(14));
    }
}
