import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The scene pipe as SceneRunner drives it: lres/http/post loads, the response cache, timed nodes, saved state. */
public class ContentPipeTest
{
	static SceneRunner runner;
	static ContentPipe pipe;
	static File root;
	static server.ContentServer server;
	static String base;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// This engine has no MIDlet, so the tests drive the pipe themselves with tick().
		runner = SceneWriter.engine(240, 320);
		pipe = runner.nodeManager;
		root = Files.createTempDirectory("pipe").toFile();
		server = new server.ContentServer(root, new File(root, "received"));
		// Port 0 takes any free port, and start returns the one bound.
		base = "http://127.0.0.1:" + server.start(0) + "/";
	}

	static void load(String url) throws Exception
	{
		// currentUrl is cleared so the wait can tell when this load has finished. It ticks the
		// pipe for up to 2 s.
		pipe.currentUrl = null;
		runner.navigate(url);
		for (int i = 0; i < 200 && pipe.currentUrl == null; i++)
		{
			Thread.sleep(10);
			pipe.tick();
		}
		assertEquals(url, pipe.currentUrl);
	}

	static SceneWriter scene(String title)
	{
		SceneWriter w = new SceneWriter(240, 320, 0xFFFFFF);
		// The title sits in a group moved down 100.
		return w.group(null, SceneWriter.move(0, 100)).text("title", title, 1).end();
	}

	static void put(String name, SceneWriter w) throws Exception
	{
		Files.write(new File(root, name).toPath(), w.toBytes());
	}

	@Test
	public void startSceneIsDrawn() throws Exception
	{
		load("lres://top.stz");
		assertEquals(1, runner.getNodeType("titletext"));
		assertEquals("RichMedia", runner.getTextContent("titletext"));
		int[] rgb = new int[1];
		((Image)MidletPlatform.getInstance().getBuffer()).getRGB(rgb, 0, 1, 120, 160, 1, 1);
		assertEquals(0xFFCC00, rgb[0] & 0xFFFFFF);
	}

	@Test
	public void httpSceneIsServedFromTheCacheWhenTheServerIsGone() throws Exception
	{
		File dir = Files.createTempDirectory("gone").toFile();
		server.ContentServer s = new server.ContentServer(dir, dir);
		String url = "http://127.0.0.1:" + s.start(0) + "/a.stz";
		Files.write(new File(dir, "a.stz").toPath(), scene("Scene A").toBytes());
		load(url);
		assertEquals("Scene A", runner.getTextContent("title"));
		s.stop();
		load("lres://top.stz");
		// With the server stopped, only the response cache can supply a.stz again.
		load(url);
		assertEquals("Scene A", runner.getTextContent("title"));
	}

	@Test
	public void formIsPostedAndTheAnswerShown() throws Exception
	{
		put("form.stz", scene("Form posted"));
		SceneWriter w = scene("Form");
		w.group(null, null).text("nm", "alice", 1).end();
		// The action posts field "name" taken from node nm to form.stz, whose scene is the answer
		// shown.
		w.action("send", 200, new int[] {51}, base + "form.stz", new String[] {"name", "nm"}, null);
		put("post.stz", w);
		load(base + "post.stz");
		runner.addNodeItems("send", new String[] {"name"});
		// The wait restarts so it ends only when the answer scene is in.
		pipe.currentUrl = null;
		for (int i = 0; i < 200 && pipe.currentUrl == null; i++)
		{
			Thread.sleep(10);
			pipe.tick();
		}
		assertEquals("Form posted", runner.getTextContent("title"));
		String body = new String(Files.readAllBytes(new File(root, "received/1-form.stz.body").toPath()));
		// The server saves each received body, numbered. This one is multipart with the field's
		// value.
		assertTrue(body, body.contains("name=\"name\"\r\n\r\nalice\r\n"));
	}

	@Test
	public void payloadAndTimedActionActAtTheirTimes() throws Exception
	{
		SceneWriter w = scene("waiting");
		w.group(null, null).text("t2", "waiting", 1).end();
		w.payload("p", 300, new SceneWriter(0, 0).text("title", "payload", 1).records());
		w.action("a", 300, new int[] {5}, null, null, new String[] {"text:t2=action"});
		put("timed.stz", w);
		load(base + "timed.stz");
		pipe.tick();
		// Both the payload and the action are due at 300 ms, so one tick right after loading
		// changes nothing.
		assertEquals("waiting", runner.getTextContent("title"));
		assertEquals("waiting", runner.getTextContent("t2"));
		// At 350 ms both are due, and the following tick applies them.
		Thread.sleep(350);
		pipe.tick();
		assertEquals("payload", runner.getTextContent("title"));
		assertEquals(1, runner.getNodeType("title"));
		assertEquals("action", runner.getTextContent("t2"));
	}

	@Test
	public void aNodeWithAnEmptyIdIsLoadedWithTheRest() throws Exception
	{
		SceneWriter w = scene("first");
		// The group after the first text has an empty id, and its child must still be loaded.
		w.group("", null).text("after", "after", 1).end();
		put("noid.stz", w);
		load(base + "noid.stz");
		assertEquals("after", runner.getTextContent("after"));
	}

	@Test
	public void urlMappingOfTheSceneRewritesItsHostsUrlsAndLeavesAHostOnlyUrl() throws Exception
	{
		byte[] b = scene("mapped").toBytes(), m = new SceneWriter(0, 0).str("/a/").str(";v=1").records();
		byte[] r = new byte[b.length + 10 + m.length];
		// The tagged record is spliced in ahead of the scene's last 10 bytes, which are moved
		// after it.
		System.arraycopy(b, 0, r, 0, b.length - 10);
		r[b.length - 8] = 0x7F;  // tagged data: url mapping (186) of path and parameters
		r[b.length - 7] = (byte)m.length;
		r[b.length - 6] = (byte)186;
		System.arraycopy(m, 0, r, b.length, m.length);
		System.arraycopy(b, b.length - 10, r, b.length + m.length, 10);
		Files.write(new File(root, "map.stz").toPath(), r);
		load(base + "map.stz");
		// A URL under the mapped path /a/ gets the parameters ;v=1 appended.
		assertEquals(base + "a/x.stz;v=1", runner.rewriteUrl(base + "a/x.stz"));
		String host = base.substring(0, base.length() - 1);
		// A URL with host only, without even "/", is left as it is.
		assertEquals(host, runner.rewriteUrl(host));
	}

	@Test
	public void savedNodeStateComesBackAfterReload() throws Exception
	{
		put("state.stz", scene("first"));
		load(base + "state.stz");
		runner.setTextContent("title", "changed");
		runner.saveRecord(7, 0, new TypedValue[] {pipe.findCachedRef("title".getBytes())});
		// This call is given the lookup for a node that does not exist. Record 7 keeps the state
		// saved by the call above.
		runner.saveRecord(7, 0, new TypedValue[] {pipe.findCachedRef("none".getBytes())});  // no such node: the record stays
		load(base + "state.stz");
		// Reloading alone does not restore state. Only loadRecord does.
		assertEquals("first", runner.getTextContent("title"));
		runner.loadRecord(7, 0);
		assertEquals("changed", runner.getTextContent("title"));
		// Once the record is cleared, loadRecord has nothing to restore.
		SceneRunner.clearRecord(7, 0);
		load(base + "state.stz");
		runner.loadRecord(7, 0);
		assertEquals("first", runner.getTextContent("title"));
	}

	@Test
	public void requestEventStartsItsHandlerAndClosePipeKeepsTheScene() throws Exception
	{
		SceneWriter w = scene("shown");
		w.action("onrequest", -1, new int[] {5}, null, null, new String[] {"text:title=requested"});
		put("ev.stz", w);
		load(base + "ev.stz");
		// The empty pipe name registers for the request of any load.
		PipeEventManager.getInstance().addEvent(new EventRegistration("pipe.requestReadContent", "", "onrequest"));
		runner.navigate(base + "ev.stz");
		pipe.stopPipe();
		// flushDeferred runs the events queued by navigate and stopPipe.
		PipeEventManager.getInstance().flushDeferred();
		Thread.sleep(100);
		pipe.tick();
		// The registration is a singleton's, so it is cleared here to keep it from other tests.
		PipeEventManager.getInstance().clearAll();
		assertEquals("requested", runner.getTextContent("title"));
	}

	@Test
	public void sceneLoadSendsTheUserAgentAndItsEndOfLoadReachesTheNewScene() throws Exception
	{
		SceneWriter w = scene("loading");
		// The time-0 action registers the end-of-load event from inside the new scene.
		w.action("reg", 0, new int[] {5}, "cmd://registerevent?name=pipe.endProcessContent&targets=onend&pipe=p", null, null);
		w.action("onend", -1, new int[] {5}, null, null, new String[] {"text:title=loaded"});
		put("end.stz", w);
		load(base + "end.stz");
		PipeEventManager.getInstance().flushDeferred();
		pipe.tick();
		assertEquals("loaded", runner.getTextContent("title"));
		String log = new String(Files.readAllBytes(new File(root, "received/log.txt").toPath()));
		// The server logs each GET with its range and user agent.
		assertTrue(log, log.contains("GET /end.stz range=null ua=STZ/"));
	}
}
