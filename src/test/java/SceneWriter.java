import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: writes .stz scene streams in the format ContentPipe reads (README "Scene format").
 *
 * <pre>
 * SceneWriter w = new SceneWriter(240, 320, 0xFF0000, 0x0000FF);   // canvas, colour table (indices 1, 2, ...)
 * w.group("g", SceneWriter.move(120, 40));                         // group with a transform; children follow
 * w.text("t1", "Hello", 1);                                        // text in colour 1
 * w.end();                                                         // closes the group
 * w.shape("s1", 2, 0, -20, -20, 20, -20, 20, 20);                  // polygon filled in colour 2, x,y pairs in pixels
 * w.action("a1", -1, new int[] {53}, "lres://next.stz", null, null); // key '5' (code 53) loads next.stz
 * byte[] stz = w.toBytes();                                        // header, records, media blocks, end
 * </pre>
 * Ids: null = none. Refs: node ids (null = empty). Start times: ms, -1 = none. Coordinates: scene pixels,
 * origin at the centre, y up. Other nodes: bitmap/image, placement, timed, envelope, chain, ramp, reference,
 * payload (records from another writer's {@link #records()}), sequencer, textAction, scroll. Bit widths: count,
 * index and colour 8 bits, valueBits 4; {@link #version} 174 (the node helpers write the forms of 173 on).
 * Actions: handlers "enter:id", "exit:id", "slot:id", "text:id=new text". Low level: bits, bit, int32, str, key,
 * px, ctx, node. Serve the bytes as a file (lres: a folder on the class path; http: server.ContentServer).
 * {@link #engine} and {@link #load} run the engine without a window (navigate, then pipe.tick()).
 */
public class SceneWriter
{
	/**
	 * Written first in the header. It is public so a test can emit another format version.
	 */
	public int version = 174;
	public int width, height;
	private final int[] colors;
	private final ByteArrayOutputStream media = new ByteArrayOutputStream();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * acc holds the pending bits of a partial byte and nacc their count (0 to 7).
	 */
	private int acc, nacc;

	public SceneWriter(int width, int height, int... colors)
	{
		this.width = width;
		this.height = height;
		this.colors = colors;
	}

	// ---- bits
	public SceneWriter bits(long v, int n)
	{
		// Writes the low n bits of v, most significant first, and emits a byte every 8 bits. For
		// example, bits(5, 3) followed by bits(1, 5) gives the byte 0xA1.
		for (int i = n - 1; i >= 0; i--)
		{
			acc = (acc << 1) | (int)((v >>> i) & 1);
			if (++nacc == 8)
			{
				out.write(acc);
				acc = nacc = 0;
			}
		}
		return this;
	}

	public SceneWriter bit(boolean b) { return bits(b ? 1 : 0, 1); }
	public SceneWriter int32(int v) { return bits(v, 32); }
	/**
	 * Pads with zero bits up to the next byte boundary. It does nothing if the stream is already
	 * aligned.
	 */
	public SceneWriter align() { while (nacc != 0) bits(0, 1); return this; }

	public SceneWriter str(String s)
	{
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		// The length counts UTF-8 bytes, not chars, and only its low 16 bits are written.
		bits(b.length, 16);
		for (byte x : b) bits(x & 0xFF, 8);
		return this;
	}

	/** A node id or ref: 8-bit length (0 = none) and bytes. */
	public SceneWriter key(String id)
	{
		byte[] b = id == null ? new byte[0] : id.getBytes(StandardCharsets.UTF_8);
		// Only the low 8 bits of the length are written, so ids of up to 255 bytes round-trip.
		bits(b.length, 8);
		for (byte x : b) bits(x & 0xFF, 8);
		return this;
	}

	/** Record code and node id (decodeLink). */
	public SceneWriter node(int code, String id)
	{
		// A 5-bit record code, then a flag saying whether an id follows. Code 0 is taken by end().
		bits(code, 5).bit(id != null);
		return id != null ? key(id) : this;
	}

	/**
	 * Writes a presence bit, then the 32-bit time only when t >= 0.
	 */
	public SceneWriter start(int t) { bit(t >= 0); return t >= 0 ? int32(t) : this; }
	/** 12-bit pixels (decodePixels12). */
	public SceneWriter px(int v) { return bits(v & 0xFFF, 12); }
	/** A transform (readTransform): matrix a b / c d (fixed point, 4096 = 1) and move tx, ty (pixels). */
	public SceneWriter ctx(int[] m) { for (int i = 0; i < 6; i++) int32(i == 2 || i == 5 ? m[i] << 12 : m[i]); return this; }
	/**
	 * Identity matrix with a move. ctx() shifts the move by 12 bits into fixed point, so move(-50,
	 * 50) writes tx = -204800.
	 */
	public static int[] move(int x, int y) { return new int[] {4096, 0, x, 0, 4096, y}; }
	private SceneWriter count(int n) { return bits(n, 8); }

	// ---- nodes (codes of SceneRunner.getNodeType)
	/** Text (1) in colour index color, centred on its group's origin, one line per '\n', medium system font. */
	public SceneWriter text(String id, String text, int color)
	{
		return node(1, id).str(text).bits(color, 8).bits(0, 2).bits(1, 2).bit(false).px(-1).bit(false).bits(1, 2).bits(0, 2).bits(1, 2);
	}

	/** Polygon (2) in fill colour fill and stroke colour stroke (0 = none), points x,y in pixels. */
	public SceneWriter shape(String id, int fill, int stroke, int... xy)
	{
		int n = xy.length / 2;
		// Point count in 8 bits, then a 5-bit field width of 16 and the first point written
		// absolute. xy needs at least one pair.
		node(2, id).bit(fill > 0).bits(fill, 8).bits(stroke, 8).count(n).bits(16, 5).bits(xy[0], 16).bits(xy[1], 16);
		// From three points on, each later value is a delta from the value two entries back, the
		// same axis of the previous point. For the square, (-10,-10) then (10,-10) writes 20, 0.
		if (n >= 3) bits(16, 5).bits(16, 5);
		for (int i = 2; i < xy.length; i++) bits(n < 3 ? xy[i] : xy[i] - xy[i - 2], 16);
		// Both trailing flags are always written as false.
		return bit(false).bit(false);
	}

	/** Action (3) on key codes (or pointer tags 16/17/19), loading url (null = none); fields name,ref,...;
	 *  handlers: "enter:id" (enable), "exit:id" (disable), "slot:id" (start), "text:id=new text" (set text). */
	public SceneWriter action(String id, int start, int[] keys, String url, String[] fields, String[] handlers)
	{
		node(3, id).start(start);
		// After each key comes a bit saying whether another key follows, so the last key carries
		// false.
		for (int i = 0; i < keys.length; i++) bits(keys[i], 8).bit(i < keys.length - 1);
		bit(url != null);
		if (url != null) str(url);
		// fields are name/ref pairs and must have an even length, because fields[i + 1] is read.
		count(fields == null ? 0 : fields.length / 2);
		for (int i = 0; fields != null && i < fields.length; i += 2) str(fields[i]).key(fields[i + 1]);
		count(handlers == null ? 0 : handlers.length);
		for (int i = 0; handlers != null && i < handlers.length; i++)
		{
			String h = handlers[i], v = h.substring(h.indexOf(':') + 1);
			// The prefixes "exit", "enter" and "slot" sit at offsets 0, 5 and 11 of this string.
			// Any other prefix gives -1 and is written as a text handler, which needs an '='.
			int t = "exit enter slot".indexOf(h.substring(0, h.indexOf(':')));
			bit(t == 0); if (t == 0) key(v);
			bit(t == 5); if (t == 5) key(v);
			bit(t == 11); if (t == 11) key(v);
			bit(false).bit(false).bit(t < 0);
			if (t < 0) key(v.substring(0, v.indexOf('='))).str(v.substring(v.indexOf('=') + 1));
			bit(false);
		}
		return this;
	}

	/** Group (4) with a transform (null = none); its children follow until {@link #end()}. */
	public SceneWriter group(String id, int[] m) { node(4, id).bit(m != null); return m != null ? ctx(m) : this; }
	/**
	 * Code 0 with no id flag closes the current group, and at top level ends the records.
	 */
	public SceneWriter end() { return bits(0, 5); }

	public SceneWriter placement(String id, boolean clip, int start, String media, int dx, int dy)
	{
		return node(5, id).bit(clip).start(start).key(media).bits(dx, 12).bits(dy, 12);
	}

	/** Bitmap (6) showing the image imageId (see {@link #image}). */
	public SceneWriter bitmap(String id, String imageId) { return node(6, id).key(imageId); }
	public SceneWriter timed(String id, boolean repeat, int start, String media) { return node(7, id).bit(repeat).start(start).key(media); }

	/** Moves (8) target: frames are {x, y} pixels or a 6-value transform as in {@link #ctx}. */
	public SceneWriter envelope(String id, String target, int start, boolean loop, int[] times, int[][] frames)
	{
		// The keyframe count is 8 bits, so at most 255 frames.
		node(8, id).key(target).start(start).bit(loop).count(times.length);
		for (int i = 0; i < times.length; i++)
		{
			// The flag tells the reader whether a 6-value transform or an {x, y} point follows.
			int32(times[i]).bit(frames[i].length == 6);
			if (frames[i].length == 6) ctx(frames[i]); else px(frames[i][0]).px(frames[i][1]);
		}
		return this;
	}

	/** Switches (9) between children refs for the given durations. */
	public SceneWriter chain(String id, int start, boolean loop, int[] times, String[] refs)
	{
		node(9, id).start(start).bit(loop).count(times.length);
		for (int i = 0; i < times.length; i++) int32(times[i]).key(refs[i]);
		return this;
	}

	public SceneWriter ramp(String id, String target, int start, boolean loop, int[] spans, int[] colorIdx)
	{
		node(10, id).key(target).start(start).bit(loop).count(spans.length);
		for (int i = 0; i < spans.length; i++) int32(spans[i]).bits(colorIdx[i], 8);
		return this;
	}

	public SceneWriter reference(String id, String target) { return node(11, id).key(target); }

	/** Delayed update (12): at start, records (from {@link #records()}) are decoded into the scene. */
	public SceneWriter payload(String id, int start, byte[] records)
	{
		// Aligned so the 16-bit length and the embedded bytes begin on a byte boundary. records
		// must be under 65536 bytes.
		node(12, id).start(start).align().bits(records.length, 16);
		for (byte b : records) bits(b & 0xFF, 8);
		return this;
	}

	public SceneWriter sequencer(String id, String target, int[] modes, int[][] xy)
	{
		node(13, id).key(target).count(modes.length);
		for (int i = 0; i < modes.length; i++) bits(modes[i], 8).px(xy[i][0]).px(xy[i][1]);
		return this;
	}

	public SceneWriter textAction(String id, String target, String text)
	{
		node(14, id).key(target).bit(text != null);
		return text != null ? str(text) : this;
	}

	/** Scroll (15) of target, direction 0..3 = left/right/up/down, friction fixed point (12 + 4 bits). */
	public SceneWriter scroll(String id, String target, int start, boolean bounce, int dir, int friction)
	{
		return node(15, id).key(target).start(start).bit(bounce).bits(dir, 2).bit(false).bits(friction & 0xFFFF, 16);
	}

	/** Image bytes (PNG) for refs named imageId. */
	public SceneWriter image(String imageId, byte[] png) { return mediaBlock(0, imageId, png); }

	public SceneWriter mediaBlock(int type, String id, byte[] data)
	{
		byte[] k = id.getBytes(StandardCharsets.UTF_8);
		// The 24-bit length at offset 7 covers the key-length byte, the key and the data. The key
		// length is a single byte.
		block(media, 0x80 | type, 1 + k.length + data.length, 7);
		media.write(k.length);
		media.write(k, 0, k.length);
		media.write(data, 0, data.length);
		return this;
	}

	// ---- blocks
	private static void block(ByteArrayOutputStream o, int kind, int len, int at)
	{
		// Every block header is 10 bytes with the kind in byte 2. The length is big-endian: 2
		// bytes at offset 3, or 3 bytes at offset `at`. All other bytes are zero.
		byte[] h = new byte[10];
		h[2] = (byte)kind;
		if (at == 3) { h[3] = (byte)(len >> 8); h[4] = (byte)len; }
		else { h[at] = (byte)(len >> 16); h[at + 1] = (byte)(len >> 8); h[at + 2] = (byte)len; }
		o.write(h, 0, 10);
	}

	/** The records written so far, closed by an end code (for {@link #payload}). */
	public byte[] records()
	{
		// Each call appends another end code, so calling records() or toBytes() twice changes the
		// output.
		end().align();
		return out.toByteArray();
	}

	public byte[] toBytes()
	{
		SceneWriter h = new SceneWriter(0, 0);
		// Version, width and height take 16 bits each. Then come four 5-bit widths (8, 8, 8, 4)
		// and a 16-bit colour count, followed by 24-bit RGB entries.
		h.bits(version, 16).bits(width, 16).bits(height, 16).bits(8, 5).bits(8, 5).bits(8, 5).bits(4, 5).bits(colors.length, 16);
		for (int c : colors) h.bits(c & 0xFFFFFF, 24);
		byte[] hb = h.align().out.toByteArray();
		byte[] rb = records();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Block order: header 0x43 with a 16-bit length, records 0 with a 24-bit length, the media
		// blocks, then 0x5A with length 0.
		block(o, 0x43, hb.length, 3);
		o.write(hb, 0, hb.length);
		block(o, 0, rb.length, 4);
		o.write(rb, 0, rb.length);
		byte[] mb = media.toByteArray();
		o.write(mb, 0, mb.length);
		block(o, 0x5A, 0, 7);
		return o.toByteArray();
	}

	/**
	 * The engine as the MIDlet builds it, without a window or a MIDlet: MicroEmulator's default device (images),
	 * memory record stores, MidletPlatform at width x height and a SceneRunner driven by its pipe's tick().
	 */
	public static SceneRunner engine(int width, int height) throws Exception
	{
		org.microemu.app.Headless h = new org.microemu.app.Headless();
		// The emulator field is reached by reflection so its parameters can be set without running
		// Headless.main.
		java.lang.reflect.Field f = h.getClass().getDeclaredField("emulator");
		f.setAccessible(true);
		((org.microemu.app.Common)f.get(h)).initParams(new java.util.ArrayList<>(java.util.Arrays.asList("--rms", "memory")),
				new org.microemu.app.util.DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				org.microemu.device.j2se.J2SEDevice.class);
		// An empty MIDlet stands in, since only the platform's init needs one.
		MidletPlatform.getInstance().init(new javax.microedition.midlet.MIDlet()
		{
			protected void startApp() {}
			protected void pauseApp() {}
			protected void destroyApp(boolean b) {}
		}, width, height);
		return SceneRunner.launch(MidletPlatform.getInstance());
	}

	/** Loads url as the program does (SceneRunner.navigate) and ticks the pipe until it is the current scene. */
	public static void load(SceneRunner r, String url) throws Exception
	{
		// Cleared so the loop below cannot stop early on an earlier load of the same URL.
		r.nodeManager.currentUrl = null;
		r.navigate(url);
		// Ticks about 200 times 10 ms at most. A timeout is not reported, so callers check
		// currentUrl themselves.
		for (int i = 0; i < 200 && !url.equals(r.nodeManager.currentUrl); i++)
		{
			Thread.sleep(10);
			r.nodeManager.tick();
		}
	}
}
