import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Scene drawing, animation and node access (J2, J3, J26): the MIDlet runs headless in MicroEmulator,
 * loads a SceneWriter scene by lres:// and its frames are read from MidletPlatform's buffer. Canvas 176x220 (scale 1):
 * scene (x, y) is screen (88 + x, 110 - y).
 */
public class RenderTest
{
	/**
	 * Colours as 0xRRGGBB, the form px() returns once the alpha byte is masked off.
	 */
	static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00AA00, BLACK = 0x000000, WHITE = 0xFFFFFF;
	static RichMedia midlet;
	static SceneRunner r;

	@BeforeClass public static void start() throws Exception
	{
		// Colour table indices: 1 red, 2 blue, 3 green, 4 black. The shapes below fill with 1 to 3
		// and the text uses 4.
		SceneWriter w = new SceneWriter(176, 220, RED, BLUE, GREEN, BLACK);
		w.group("g", SceneWriter.move(-50, 50)).shape("sq", 1, 0, -10, -10, 10, -10, 10, 10, -10, 10).end();
		// Matrix a=2896, b=-2896, c=2896, d=2896, each about 0.707 in 4096 fixed point, which
		// makes a 45-degree turn. The move of (40, 50) puts the diamond's centre at screen (128,
		// 60).
		w.group("rot", new int[] {2896, -2896, 40, 2896, 2896, 50}).shape("dia", 2, 0, -14, -14, 14, -14, 14, 14, -14, 14).end();
		w.group("star", SceneWriter.move(0, -10)).shape("pent", 3, 0, 0, 30, 18, -24, -29, 9, 29, 9, -18, -24).end();
		w.group("tg", SceneWriter.move(-50, -60)).text("t1", "Hi", 4).end();
		w.group("bg", SceneWriter.move(50, -60)).bitmap("b1", "img").end();
		w.image("img", png(20, 10, GREEN));
		w.group("gm", SceneWriter.move(-80, -95)).shape("m", 2, 0, -3, -3, 3, -3, 3, 3, -3, 3).end();
		// Loops gm from x=-80 to x=80 over 1000 ms at y=-95, which is screen row 205.
		w.envelope("e1", "gm", 0, true, new int[] {0, 1000}, new int[][] {{-80, -95}, {80, -95}});
		w.group("gx", null).end();  // a track mixing a transform and a point keyframe, held on the first
		// The first keyframe lasts 100000 ms, so for the whole run gx stays at move(30, -30), the
		// value read back by the envelope test.
		w.envelope("e2", "gx", 0, false, new int[] {100000, 500}, new int[][] {SceneWriter.move(30, -30), {40, -40}});
		FileOutputStream o = new FileOutputStream(new File(RenderTest.class.getResource("/").toURI().getPath(), "render.stz"));
		o.write(w.toBytes());
		o.close();

		final String[] args = {"--rms", "memory", "--appclassloader", "system", "RichMedia", "--propertiesjad", "RichMedia.jad"};
		// Starts the emulator only if no RichMedia is running yet in this JVM. Headless.main does
		// not return while the MIDlet runs, so it gets its own thread.
		if (!(MIDletBridge.getCurrentMIDlet() instanceof RichMedia))
			new Thread() { public void run() { org.microemu.app.Headless.main(args); } }.start();
		// Waits at most 200 x 50 ms = 10 s for both the MIDlet and its engine.
		for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof RichMedia && ((RichMedia)MIDletBridge.getCurrentMIDlet()).getEngine() != null); i++)
			Thread.sleep(50);
		midlet = (RichMedia)MIDletBridge.getCurrentMIDlet();
		r = midlet.getEngine();
		for (int i = 0; i < 200 && r.nodeManager.currentUrl == null; i++)  // start-up scene in: it can't replace ours
			Thread.sleep(50);
		r.navigate("lres://render.stz");
		// e2 is the last record written, so once it exists the whole scene has been decoded. The
		// 200 ms sleep below lets at least one frame be drawn.
		for (int i = 0; i < 100 && !r.hasNode("e2"); i++)
			Thread.sleep(100);
		Thread.sleep(200);
	}

	@AfterClass public static void stop()
	{
		// Quits only the MIDlet this class started or found, not one that later replaced it.
		if (MIDletBridge.getCurrentMIDlet() == midlet)
			midlet.handleEvent(1, "cmd://quit");
	}

	static byte[] png(int w, int h, int rgb) throws Exception
	{
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				im.setRGB(x, y, rgb);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "png", o);
		return o.toByteArray();
	}

	/** Colour at screen (x, y) of the last complete frame. */
	static int px(int x, int y)
	{
		int[] c = new int[1];
		// Holds the node manager's data lock while reading, so the pixel comes from one frame as
		// described above.
		synchronized (r.nodeManager.dataLock)
		{
			((Image)MidletPlatform.getInstance().getBuffer()).getRGB(c, 0, 1, x, y, 1, 1);
		}
		// getRGB gives ARGB, and masking leaves 0xRRGGBB for comparison with the constants.
		return c[0] & 0xFFFFFF;
	}

	static int count(int color, int x0, int y0, int w, int h)
	{
		int n = 0;
		for (int y = y0; y < y0 + h; y++)
			for (int x = x0; x < x0 + w; x++)
				if (px(x, y) == color)
					n++;
		return n;
	}

	@Test public void groupsTextPolygonsAndBitmapAreDrawnWhereTheirTransformsPlaceThem()
	{
		// Scene (-50, 50) maps to screen (88 - 50, 110 - 50) = (38, 60).
		assertEquals(RED, px(38, 60));                 // square of group g at (-50, 50)
		// 15 px below the centre, outside the square's 10 px half-size.
		assertEquals(WHITE, px(38, 75));
		// 17 px right of (128, 60) lies past the diamond's 14 px corner offset but inside its tip
		// at about 14 x 1.414 = 19.8.
		assertEquals(BLUE, px(128 + 17, 60));          // rotated by 45 degrees: a diamond reaching past 14 on the axes
		assertEquals(WHITE, px(128 + 12, 60 + 12));    // but not into the square's corner
		// Screen row 96 is scene y 14, which is local y 24 after the move of -10. That falls
		// inside the top point of the star.
		assertEquals(GREEN, px(88, 120 - 24));         // pentagram: a point is filled
		assertEquals(WHITE, px(88, 120));              // its centre is not (even-odd fill)
		// Scene (50, -60) maps to screen (138, 170).
		assertEquals(GREEN, px(138, 170));             // bitmap centred on (50, -60)
		assertTrue(count(BLACK, 28, 160, 40, 20) > 5); // text "Hi" around (-50, -60)
	}

	@Test public void envelopeMovesItsGroupOverTime() throws Exception
	{
		// Index 4 of getWindowBox is tx in 12-bit fixed point, since the order is a, b, c, d, tx,
		// ty.
		int x1 = r.getWindowBox("gm")[4];
		Thread.sleep(300);
		int x2 = r.getWindowBox("gm")[4];
		assertTrue(x1 != x2);
		// The keyframes span x from -80 to 80, so tx stays within ±80 << 12 at any moment.
		assertTrue(Math.abs(x1) <= 80 << 12 && Math.abs(x2) <= 80 << 12);
		int sx = 88 + (r.getWindowBox("gm")[4] >> 12);
		// Scans rows 200 to 209 around the marker's row 205, 30 px each side, because the group
		// keeps moving between the read and the scan.
		assertTrue(count(BLUE, sx - 30, 200, 60, 10) > 0);
		assertEquals(30 << 12, r.getWindowBox("gx")[4]);
	}

	@Test public void nodeCallsReadAndChangeGroupTransforms() throws Exception
	{
		// 4 is the group node code.
		assertEquals(4, r.getNodeType("rot"));
		assertArrayEquals(new int[] {2896, -2896, 2896, 2896, 40 << 12, 50 << 12}, r.getWindowBox("rot"));
		r.setWindowValue("rot", 0);                          // no rotation: the plain square
		r.setWindowPosition("g", new int[] {-50 << 12, 0});  // square down to y = 0
		Thread.sleep(200);
		// With no rotation the square's corner at (12, 12) from the centre is within its 14 px
		// half-size.
		assertEquals(BLUE, px(128 + 12, 60 + 12));
		// g moved to scene y 0, which is screen row 110.
		assertEquals(RED, px(38, 110));
		assertEquals(WHITE, px(38, 60));
		// Restores both transforms, because the other tests share this running scene and JUnit 4
		// fixes no test order.
		r.setWindowBox("rot", new int[] {2896, -2896, 2896, 2896, 40 << 12, 50 << 12});
		r.setWindowPosition("g", new int[] {-50 << 12, 50 << 12});
	}

	@Test public void clampKeepsAPointInsideTheBoxOfAContext()
	{
		Point p = new Point(100 << 12, -3 << 12);
		Context.clampPoint(new Context(40 << 12, 0, 10 << 12, 0, 20 << 12, 0), p, p);  // 40 x 20 around (10, 0)
		// The box spans x from 10 - 20 to 10 + 20, that is -10 to 30, so x=100 is clamped to 30.
		// y=-3 lies inside ±10 and is left unchanged.
		assertEquals(30 << 12, p.x);
		assertEquals(-3 << 12, p.y);
	}
}
