import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

/**
 * Download, upload, prefetch queue, cache commands and throughput (J7-J10, J20): RichMedia runs in the host
 * (headless) against the local content server; commands go in as a scene's actions send them, results are read from
 * text nodes, the FileConnection root and what the server received.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {
    /**
     * The tests build on each other in name order: c uploads the file a downloads, and the queue
     * tests reuse pre.stz and pre2.stz.
     */
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static File top, content, recv, fs;
    static String url;
    static RichMedia midlet;
    static server.ContentServer srv;
    static byte[] song = new byte[60000];

    /**
     * Every test reads this scene. It has a title, optional padding lines to make it bigger, and
     * ten text targets that start as "-". Each "id=node=text" triple becomes an action that writes
     * the text into the node, so action e4 sets tActual to "E4".
     */
    static byte[] scene(String title, int lines) {
        SceneWriter w = new SceneWriter(176, 220, 0);
        w.text("title", title, 1);
        for (int i = 0; i < lines; i++) w.text(null, "padding line " + i, 1);
        for (String t : new String[] {"tTotal", "tActual", "tShort", "tFull", "tUp", "tQ", "tC", "tUsed", "tRes", "tPerf"}) {
            w.text(t, "-", 1);
        }
        for (String s : new String[] {"e4=tActual=E4", "e5=tActual=E5", "e7=tActual=E7", "uOk=tUp=OK", "uErr=tUp=ERR",
            "uRes=tUp=RESUMED", "qYes=tQ=YES", "qNo=tQ=NO", "cYes=tC=YES", "cNo=tC=NO", "rOk=tRes=OK", "low=tPerf=LOW"}) {
            String[] p = s.split("=");
            w.action(p[0], -1, new int[] {0}, null, null, new String[] {"text:" + p[1] + "=" + p[2]});
        }
        return w.toBytes();
    }

    /** A scene with a type-63 block "$snz" before its end block: the server puts the request's session tag there. */
    static byte[] prefetched(String title, int lines) {
        // The last 10 bytes of scene() are taken as its end block. For a 1000-byte scene, bytes
        // 0-989 are copied. Bytes 990-999 become the new block's head, with 0x7F and 4 at 992 and
        // 993 and zeros elsewhere. "$snz" fills 1000-1003 and the end block moves to 1004-1013.
        byte[] b = scene(title, lines), r = new byte[b.length + 14];
        System.arraycopy(b, 0, r, 0, b.length - 10);
        r[b.length - 8] = 0x7F;
        r[b.length - 7] = 4;
        System.arraycopy("$snz".getBytes(), 0, r, b.length, 4);
        System.arraycopy(b, b.length - 10, r, b.length + 4, 10);
        return r;
    }

    @BeforeClass public static void start() throws Exception {
        content = tmp.newFolder("content");
        recv = tmp.newFolder("recv");
        fs = tmp.newFolder("fs");
        // A download with no location lands here; the first test checks c/audio/song.mp3.
        new File(fs, "c/audio").mkdirs();
        // The seed is fixed, so the bytes compared after download and upload are the same on every
        // run.
        new java.util.Random(3).nextBytes(song);
        Files.write(new File(content, "song.mp3").toPath(), song);
        Files.write(new File(content, "pre.stz").toPath(), prefetched("PRE", 0));
        Files.write(new File(content, "pre2.stz").toPath(), prefetched("PRE2", 0));
        Files.write(new File(content, "slow.stz").toPath(), scene("SLOW", 300));
        // The port that start(0) returns goes into url, and every file of content is served under
        // it.
        url = "http://127.0.0.1:" + (srv = new server.ContentServer(content, recv)).start(0) + "/";
        Map<String, String> p = new HashMap<String, String>();
        p.put("fsRoot", fs.getPath());
        // From here on, FileConnection paths such as c/audio resolve under fs.
        new org.microemu.cldc.file.FileSystem().registerImplementation(p);
        // The file is written beside the compiled test class, where the class loader found it;
        // stop() deletes it again.
        top = new File(new File(NetworkTest.class.getResource("/NetworkTest.class").toURI()).getParentFile(), "top.stz");
        FileOutputStream o = new FileOutputStream(top);
        o.write(scene("TOP", 0));
        o.close();
        final String[] args = {"--rms", "memory", "--appclassloader", "system", "RichMedia", "--propertiesjad", "RichMedia.jad"};
        // Headless.main runs on its own thread so start() can go on and poll for the MIDlet.
        new Thread() { public void run() { org.microemu.app.Headless.main(args); } }.start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof RichMedia);
        midlet = (RichMedia)MIDletBridge.getCurrentMIDlet();
        // The title reads TOP only once top.stz is the loaded scene.
        waitFor(() -> "TOP".equals(text("title")));
    }

    @AfterClass public static void stop() {
        top.delete();
        srv.stop();
        midlet.handleEvent(1, "cmd://quit");
    }

    /**
     * Polls for about 10 s (500 x 20 ms). On a timeout the server's log, when there is one,
     * becomes the failure message.
     */
    static void waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 500 && !c.call(); i++) Thread.sleep(20);
        assertTrue(new File(recv, "log.txt").exists() ? log() : "", c.call());
    }

    /**
     * Returns null when the engine throws, as it does for a node the current scene lacks.
     */
    static String text(String id) {
        try { return midlet.getEngine().getTextContent(id); } catch (Exception e) { return null; }
    }

    static void waitText(String id, String want) throws Exception {
        for (int i = 0; i < 500 && !want.equals(text(id)); i++) Thread.sleep(20);
        assertEquals(want, text(id));
    }

    static void cmd(String c) { midlet.getEngine().dispatchCommand("cmd://" + c); }

    /** A private field of the program's object o (or of class o): used only to wait until a transfer thread is done. */
    static Object field(Object o, String name) throws Exception {
        // For a Class the field is static and is read with a null target.
        java.lang.reflect.Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    static String log() throws Exception { return new String(Files.readAllBytes(new File(recv, "log.txt").toPath())); }

    /** The report bodies posted so far, in order. */
    static String reports() throws Exception {
        StringBuilder b = new StringBuilder();
        for (String l : log().split("\n")) {
            // Each such line names the body file after "saved=". Bodies are joined with ';', for
            // example "902 User Cancelled;900 Success;".
            if (l.startsWith("POST /report")) b.append(new String(Files.readAllBytes(new File(recv, l.substring(l.indexOf("saved=") + 6).split(" ")[0]).toPath()))).append(';');
        }
        return b.toString();
    }

    static String download(String file, int size) {
        // The error targets are nested commands whose '=' and '&' are written as &#61; and &amp;,
        // so each stays inside one parameter. Each one asks whether "x" is cached. Since x is
        // never queued, its "no" action runs: e4, e5 or e7 writes E4, E5 or E7 into tActual.
        return "download?contentURL=" + url + file + "&contentName=song.mp3&size=" + size + "&type=audio&resumeMode=on"
            + "&reportURL=" + url + "report&totalSizeTarget=tTotal&actualSizeTarget=tActual&shortFileName=tShort"
            + "&fullFileName=tFull&error4DownloadTarget=cmd://tstcltcache?url&#61;x&amp;no&#61;e4"
            + "&error5DownloadTarget=cmd://tstcltcache?url&#61;x&amp;no&#61;e5&error7DownloadTarget=cmd://tstcltcache?url&#61;x&amp;no&#61;e7";
    }

    @Test public void a_downloadStoppedAndResumedWritesTheFileAndReports() throws Exception {
        // rate is in bytes per second (see the last test). 60000 bytes at 20000 take about 3 s,
        // which leaves room to stop mid-way.
        cmd(download("song.mp3?rate=20000", 60000));
        waitText("tTotal", "60000");
        waitFor(() -> Integer.parseInt(text("tActual")) >= 20000);
        // The thread is taken before the stop so it can still be joined after it ends.
        Thread worker = (Thread) field(Downloader.getInstance(null), "worker");
        synchronized (midlet.getEngine().nodeManager.dataLock) {   // the stop comes while the worker's progress waits for the frame
            waitFor(() -> worker.getState() == Thread.State.BLOCKED);
            cmd("download?stop=1");
        }
        worker.join(2000);
        assertFalse(worker.isAlive());             // the stopped worker ends
        waitFor(() -> reports().equals("902 User Cancelled;"));
        cmd(download("song.mp3?rate=20000", 60000));
        waitFor(() -> Integer.parseInt(text("tActual")) >= 30000);
        cmd("download?stop=1");                    // a resumed download stopped: the next one starts from 0
        waitFor(() -> reports().equals("902 User Cancelled;902 User Cancelled;"));
        Thread.sleep(300);
        // This is a full download to another place: tFull shows c/other.mp3, and its bytes must
        // equal song.
        cmd(download("song.mp3", 60000).replace("contentName=song", "locationMode=set&locationValue=c/&contentName=other"));
        waitText("tFull", "c/other.mp3");
        waitFor(() -> reports().endsWith(";900 Success;"));
        assertArrayEquals(song, Files.readAllBytes(new File(fs, "c/other.mp3").toPath()));
        // The next download is sent only once this one no longer counts as started.
        waitFor(() -> !(Boolean) field(Downloader.getInstance(null), "started"));
        cmd(download("song.mp3?rate=20000", 60000));
        waitText("tFull", "c/audio/song.mp3");
        assertEquals("song.mp3", text("tShort"));
        assertEquals("60000", text("tActual"));
        // log() holds every request so far, so any ranged request at this rate that got 206
        // matches.
        assertTrue(log().matches("(?s).*GET /song.mp3\\?rate=20000 range=bytes=\\d+- .*-> 206.*"));
        assertArrayEquals(song, Files.readAllBytes(new File(fs, "c/audio/song.mp3").toPath()));
        // Four downloads give four reports, in the order they ended.
        waitFor(() -> reports().equals("902 User Cancelled;902 User Cancelled;900 Success;900 Success;"));
        waitFor(() -> !(Boolean) field(Downloader.getInstance(null), "started"));   // the report is posted before
    }

    @Test public void b_downloadErrorsGoToTheirTargets() throws Exception {
        // The server has no such file, so error 7 gives E7.
        cmd(download("missing.mp3", 60000));
        waitText("tActual", "E7");
        cmd(download("song.mp3", 123));           // size mismatch: error 4 only, the transfer does not go on
        waitText("tActual", "E4");
        Thread.sleep(300);
        assertEquals("E4", text("tActual"));
        // 954 is for the missing file and 905 is for the wrong size.
        assertTrue(reports().endsWith("954 Loader Error;905 Attribute mismatch;"));
    }

    @Test public void c_uploadSendsSegmentsAndResumes() throws Exception {
        // The file is 60000 bytes, sent in segments of 20000, so it takes three posts.
        String up = "uploadfile?fileName=c/audio/song.mp3&fileType=audio/mpeg&destURL=" + url
            + "up?rate=40000&segmentSize=20000&onSuccess=uOk&onError=uErr&onResume=uRes&resume=on";
        cmd(up);
        // Progress above 0 means a segment is under way when the stop comes.
        waitFor(() -> FileUploader.getProgress() > 0);
        cmd("uploadfile?stop=1");
        waitFor(() -> field(field(FileUploader.class, "instance"), "worker") == null);   // the segment under way ends
        // The same command with resume=on fires onResume first, then onSuccess.
        cmd(up);
        waitText("tUp", "RESUMED");
        waitText("tUp", "OK");
        assertEquals(100, FileUploader.getProgress());
        // The server keeps uploaded files under recv/files.
        assertArrayEquals(song, Files.readAllBytes(new File(recv, "files/song.mp3").toPath()));
        assertEquals(4, log().split("POST /up\\?").length);      // 3 segments of 20000
        // A file that does not exist ends in onError.
        cmd("uploadfile?fileName=c/audio/none.mp3&fileType=audio/mpeg&destURL=" + url + "up&onSuccess=uOk&onError=uErr");
        waitText("tUp", "ERR");
    }

    @Test public void d_prefetchQueueFillsTheCacheInStrategyOrder() throws Exception {
        // With the queue inactive, items only wait, so both are queued before either is fetched.
        cmd("setclientcachequeueactivity?status=OFF");
        cmd("setclientcachequeuestrategy?mode=MOST_RECENTLY_QUEUED_FIRST");
        cmd("addcachequeueitem?urlSource=" + url + "pre.stz");
        cmd("addcachequeueitem?urlSource=" + url + "pre2.stz&TTL=1500");
        cmd("tstcltcachequeue?url=" + url + "pre.stz&yes=qYes&no=qNo");
        waitText("tQ", "YES");
        cmd("setclientcachequeueactivity?status=ON");
        waitFor(() -> ResponseCache.getInstance().isCached(url + "pre.stz", null));
        String l = log();
        // Most recently queued goes first: pre2 was queued last and fetched first.
        assertTrue(l.indexOf("GET /pre2.stz") < l.indexOf("GET /pre.stz"));
        // The prefetch asks without Range, with a user agent that begins "STZ/" and holds snz= and
        // kbz=.
        assertTrue(l.matches("(?s).*GET /pre.stz range=null ua=STZ/[^ ]+ \\(snz=\\d+ kbz=.*"));
        cmd("tstcltcachequeue?url=" + url + "pre.stz&yes=qYes&no=qNo");
        // Once fetched, the item is no longer queued.
        waitText("tQ", "NO");
        cmd("tstcltcache?url=" + url + "pre.stz&yes=cYes&no=cNo");
        waitText("tC", "YES");
        Thread.sleep(1600);                        // pre2's TTL is over
        cmd("tstcltcache?url=" + url + "pre2.stz&yes=cYes&no=cNo");
        waitText("tC", "NO");
    }

    @Test public void e_stoppedPrefetchResumesWithItsPrefix() throws Exception {
        // 200 padding lines at 3000 bytes/s give the transfer time to be cut in the middle.
        Files.write(new File(content, "big.stz").toPath(), prefetched("BIG", 200));
        cmd("addcachequeueitem?urlSource=" + url + "big.stz?rate=3000");
        waitFor(() -> log().contains("GET /big.stz"));
        Thread.sleep(400);                             // some of it arrives
        NetworkStatus.getInstance().beginActivity();   // another transfer stops the prefetch
        Thread.sleep(500);
        NetworkStatus.getInstance().endActivity();     // and the queue resumes it with Range
        waitFor(() -> ResponseCache.getInstance().isCached(url + "big.stz?rate=3000", null));
        // The resumed request asked for the rest with Range and got 206.
        assertTrue(log().matches("(?s).*GET /big.stz\\?rate=3000 range=bytes=\\d+- .*-> 206.*"));
    }

    @Test public void e_wrongTypeCutDataOrAFailedReadIsNotCachedAndTheQueueGoesOn() throws Exception {
        byte[] cut = prefetched("CUT", 0);
        Files.write(new File(content, "cut.stz").toPath(), java.util.Arrays.copyOf(cut, cut.length - 10));  // no end block
        java.net.ServerSocket broken = new java.net.ServerSocket(0);
        new Thread(() -> { try (java.net.Socket s = broken.accept()) {          // a chunked answer that stops in its first chunk
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
            // Reads the request headers up to the blank line. A stream that ends first throws, and
            // the catch ends the thread.
            while (!in.readLine().isEmpty()) { }
            // The chunk header announces 0x3e8 = 1000 bytes, but only 2 follow.
            s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: application/x-stz\r\nTransfer-Encoding: chunked\r\n\r\n3e8\r\nab".getBytes());
            Thread.sleep(300);
        } catch (Exception e) { } }).start();
        // Oldest goes first, so the three failing items are tried before pre2. Once pre2 is
        // cached, the queue has gone past all of them.
        cmd("setclientcachequeuestrategy?mode=OLDEST_QUEUED_FIRST");
        cmd("addcachequeueitem?urlSource=" + url + "song.mp3");
        cmd("addcachequeueitem?urlSource=" + url + "cut.stz");
        cmd("addcachequeueitem?urlSource=http://127.0.0.1:" + broken.getLocalPort() + "/broken.stz");
        cmd("addcachequeueitem?urlSource=" + url + "pre2.stz&TTL=0");
        waitFor(() -> ResponseCache.getInstance().isCached(url + "pre2.stz", null));
        assertFalse(ResponseCache.getInstance().isCached(url + "song.mp3", null));
        assertFalse(ResponseCache.getInstance().isCached(url + "cut.stz", null));
        broken.close();
    }

    @Test public void f_cacheCommandsShowTheirEffect() throws Exception {
        cmd("getcacheusage?usedCache=tUsed");
        waitFor(() -> text("tUsed").matches("\\d+"));
        // request is in KB: 20 << 10 = 20480 bytes.
        cmd("reservecache?request=20&reservation=tRes");
        waitText("tRes", String.valueOf(20 << 10));
        cmd("reservecache?request=45&reservation=tRes");   // grows the reserve there is
        waitText("tRes", String.valueOf(45 << 10));
        // 20 is within the 45 KB reserve, so onSuccess rOk writes OK over the size.
        cmd("reservecache?request=20&onSuccess=rOk");
        waitText("tRes", "OK");
        cmd("clrcltcache?url=" + url + "pre.stz");          // the removed entry's room goes back to the reserve
        // After the clear, all room not in use is reserve: size minus the used size.
        assertEquals(ResponseCache.getInstance().size - (Integer) ResponseCache.getInstance().getUsedSize(), reserve());
        cmd("tstcltcache?url=" + url + "pre.stz&yes=cYes&no=cNo");
        waitText("tC", "NO");
        String https = url.replace("http:", "https:") + "pre.stz";   // the cache keeps one entry for both schemes
        cmd("addcachequeueitem?urlSource=" + url + "pre.stz");
        waitFor(() -> ResponseCache.getInstance().isCached(url + "pre.stz", null));
        midlet.getEngine().navigate(https);
        waitText("title", "PRE");
        // Clearing over either scheme removes the one entry.
        cmd("clrcltcache?url=" + url + "pre.stz");
        assertFalse(ResponseCache.getInstance().isCached(https, null));
        cmd("addcachequeueitem?urlSource=" + url + "pre.stz");
        waitFor(() -> ResponseCache.getInstance().isCached(url + "pre.stz", null));
        cmd("clrcltcache?url=" + https);
        assertFalse(ResponseCache.getInstance().isCached(url + "pre.stz", null));
        cmd("addcachequeueitem?urlSource=" + url + "pre.stz");
        waitFor(() -> ResponseCache.getInstance().isCached(url + "pre.stz", null));
        cmd("cleanrmsdata?cached=TRUE");
        assertFalse(ResponseCache.getInstance().isCached(url + "pre.stz", null));
    }

    /** The bytes the cache keeps in reserve: its .rr records. */
    static int reserve() {
        int n = 0;
        for (Object r : MidletPlatform.getInstance().listRecordStores()) {
            // Only the length of each record counts.
            if (r.toString().endsWith(".rr")) n += ((byte[]) MidletPlatform.getInstance().readRecord(r.toString())).length;
        }
        return n;
    }

    @Test public void g_slowPipeFiresLowNetworkPerformanceAndTheByterate() throws Exception {
        // Action low writes LOW into tPerf when the event fires.
        cmd("registerevent?name=pipe.HTTP.lowNetworkPerformance&targets=low&pipe=HTTP");
        cmd("setpipeperformancecontrol?floorbandwidth=1000000&threshold=300&pipe=HTTP&mode=warn");
        Files.write(new File(content, "big.mp3").toPath(), new byte[3000000]);   // 3 s at the floor, here in 1 s: no warning
        cmd(download("big.mp3?rate=3000000", 3000000));
        waitFor(() -> reports().endsWith(";900 Success;"));
        // tPerf is still at its initial "-".
        assertEquals("-", text("tPerf"));
        // The floor drops to 100000 B/s, while slow.stz comes at 5000.
        cmd("setpipeperformancecontrol?floorbandwidth=100000&threshold=300&pipe=HTTP&mode=warn");
        midlet.getEngine().navigate(url + "slow.stz?rate=5000");
        waitText("tPerf", "LOW");
        waitFor(() -> NetworkThroughputMonitor.getInstance().kilobytesPerSecond > 0);
        // With mode=warn the scene still loads after the warning.
        waitText("title", "SLOW");
    }
}
