import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads scenes (lres://, http(s)://, post(s):// and the response cache), decodes the block framed,
 * bit packed scene stream into nodes and runs the scene root every frame.
 *
 * <p>Stream: 10-byte block headers, byte 2 the kind (as StreamDownloader.checkBlocks walks them).
 * Kind 0: scene records, 24-bit length in bytes 4..6. Kind 0x43: the header, 16-bit length in bytes 3..4.
 * Kind 0x80|m: media for a reference, 24-bit length in bytes 7..9 (m 0 = image, 2..5 = embedded audio/video).
 * Kind 0x7F: tagged data, length byte 3, tag byte 4 (186 = url mapping). Kind 0x5A: end.
 */
public final class ContentPipe implements Runnable
{
	public LinkRegistry registry;
	public BoxMetrics state = new BoxMetrics();
	public int version;
	public Object dataLock = new Object();
	public int elapsedTime;
	public int canvasWidth = 240;
	public int canvasHeight = 320;
	public String currentUrl = null;
	public Sprite root = null;

	private static Hashtable refs = new Hashtable();

	private byte[] buf = new byte[0];
	private int pos;
	private int end;
	private byte[] sideBuf;
	private int sidePos;
	private Thread sideThread;

	private String requestUrl;
	private int loadCount;
	private boolean stopped;
	private String recordingKey;
	private byte[] pendingData;
	private String pendingUrl;
	private long lastTick;
	private Hashtable replaced = new Hashtable();

	public ContentPipe(LinkRegistry registry)
	{
		this.registry = registry;
	}

	//------------------------------------------------------------------------------------------
	// bit reader
	public final boolean readBit() throws IOException
	{
		return readBits(1) != 0;
	}

	public final int readBits(int n) throws IOException
	{
		// The thread that called setBitSource reads sideBuf; every other thread reads buf, so both
		// can decode at once.
		boolean side = this.sideThread != null && Thread.currentThread() == this.sideThread;
		byte[] b = side ? this.sideBuf : this.buf;
		int p = side ? this.sidePos : this.pos;
		// Limits are in bits: pos is a bit index, while end is a byte index (see select).
		int limit = side ? this.sideBuf.length << 3 : this.end << 3;
		if (p + n > limit)
			throw new EOFException();
		int v = 0;
		for (int i = 0; i < n; i++, p++)
			v = (v << 1) | ((b[p >> 3] >> (7 - (p & 7))) & 1);
		if (side)
			this.sidePos = p;
		else
			this.pos = p;
		return v;
	}

	public final int readInt32() throws IOException
	{
		return readBits(32);
	}

	public final void alignBits()
	{
		if (this.sideThread != null && Thread.currentThread() == this.sideThread)
			this.sidePos = (this.sidePos + 7) & ~7;
		else
			this.pos = (this.pos + 7) & ~7;
	}

	public final byte[] readByteArray(int n) throws IOException
	{
		byte[] a = new byte[n];
		for (int i = 0; i < n; i++)
			a[i] = (byte)readBits(8);
		return a;
	}

	/** A string: 16-bit byte count, then UTF-8 bytes. */
	public final String[] readString() throws IOException
	{
		// The 16-bit count is in bytes, not characters.
		byte[] a = readByteArray(readBits(16));
		return new String[] { new String(a, "UTF-8") };
	}

	private byte[] readKey() throws IOException
	{
		return readByteArray(readBits(8));
	}

	/** Node id: a bit, then the id (8-bit count and bytes); binds the node to it. */
	public final void decodeLink(Node n) throws IOException
	{
		// A 0 bit means the node has no id and nothing is bound.
		if (!readBit())
			return;
		TypedValue v = findByKey(readKey());
		Node old = LinkRegistry.getNode(v);
		if (old != null)
		{
			// The new node takes the old one's place: readGroup adds it to the old node's sprite
			// instead of the group being read.
			if (old.parent instanceof Sprite)
				this.replaced.put(n, old.parent);
			this.registry.unbind(v, this);
			// Puts v back under its key after the unbind, so later lookups of the id still find
			// it.
			refs.put(v.value, v);
		}
		// Each binding counts as one reference; releaseRef takes it back.
		v.refCount++;
		n.setData(v);
	}

	/** Reference to a node: 8-bit id length, 0 for none, then the id bytes. */
	public final TypedValue readRef() throws IOException
	{
		byte[] key = readKey();
		// A zero-length id gives a fresh empty value that is neither counted nor entered in refs.
		if (key.length == 0)
			return TypedValue.create();
		TypedValue v = findByKey(key);
		v.refCount++;
		return v;
	}

	/** Reference to media of valueType (13 image: bytes from a media block, 6 audio/video); flags >> 16 is the
	 *  media type: 1 = played from the url the id names. */
	public final TypedValue readRefAt(int valueType, int flags) throws IOException
	{
		TypedValue v = readRef();
		// A player is made only once per value, only for a non-image value with an id and media
		// type 1. Images get their bytes from loadScene's media blocks instead.
		if (v.bound == null && v.value != null && valueType != 13 && (flags >> 16) == 1)
		{
			v.bound = new MediaPlayerListener(v.toString(), v);
			((PlayerListenerBase)v.bound).setReady();
		}
		return v;
	}

	/** A transform: six 32-bit values in Context's constructor order. */
	public final Context readTransform() throws IOException
	{
		return new Context(readInt32(), readInt32(), readInt32(), readInt32(), readInt32(), readInt32());
	}

	/** 12-bit signed pixels to fixed point. */
	public final int decodePixels12(int raw12)
	{
		// Sign-extends the low 12 bits and scales by 4096 in one step. Example: 0xFFF gives -4096
		// (-1 pixel), and 0x005 gives 20480.
		return (raw12 << 20) >> 8;
	}

	/** bits-wide signed pixels to fixed point. */
	public final int decodePixels(int raw, int bits)
	{
		// bits 0 is handled apart because a Java int shift by 32 shifts by 0 and would keep raw.
		// Example: bits 4, raw 0xC gives -4, so -16384.
		return bits == 0 ? 0 : ((raw << (32 - bits)) >> (32 - bits)) << 12;
	}

	/** (12 + valueBits)-wide signed fixed point value. */
	public final int decodeFixed(int raw)
	{
		int bits = 12 + this.state.valueBits;
		// valueBits can be up to 31, so bits can exceed 32, where the shift amount would go
		// negative. Example: valueBits 4 gives 16 bits, and raw 0xFFFF gives -1.
		return bits >= 32 ? raw : (raw << (32 - bits)) >> (32 - bits);
	}

	//------------------------------------------------------------------------------------------
	// references
	public final TypedValue findCachedRef(byte[] key)
	{
		return (TypedValue)refs.get(new ByteKey(key));
	}

	public final TypedValue findByKey(byte[] key)
	{
		ByteKey k = new ByteKey(key);
		TypedValue v = (TypedValue)refs.get(k);
		// The first mention of an id creates an unbound placeholder, so references read before the
		// node's own record share it.
		if (v == null)
		{
			v = TypedValue.ofObject(k, null, null);
			refs.put(k, v);
		}
		return v;
	}

	public final TypedValue findCounterpart(TypedValue v)
	{
		if (v == null || v.value == null)
			return null;
		return (TypedValue)refs.get(v.value);
	}

	public static void releaseRef(TypedValue v)
	{
		if (v == null)
			return;
		v.refCount--;
		// Removed only with no count left and nothing bound, and only if the key still maps to
		// this v, so a newer value under the same id stays.
		if (v.refCount <= 0 && v.bound == null && v.value != null && refs.get(v.value) == v)
			refs.remove(v.value);
	}

	//------------------------------------------------------------------------------------------
	// records
	/** One node: 5-bit code (SceneRunner.getNodeType's codes; 16 = legacy EnvelopeTrack, 17 = PointCurve with
	 *  inner segments), 0 ends a group. */
	private Node readNode() throws Exception
	{
		// Code 0 and codes 18..31 return null, which ends the group being read.
		switch (readBits(5))
		{
		case 1: return TextElement.load(this);
		case 2: return PointCurve.read(this, false);
		case 3: return FormRequest.read(this);
		case 4:
			Sprite s = new Sprite(this.registry);
			decodeLink(s);
			// A single bit says whether a transform follows.
			if (readBit())
				s.setContext(readTransform());
			readGroup(s);
			return s;
		case 5: return ObjectPlacement.read(this);
		case 6: return SpriteObject.read(this);
		case 7: return TimedNode.read(this);
		case 8: return EnvelopeTrack.read(this);
		case 9: return ChainTrack.read(this);
		case 10: return ColorRamp.read(this);
		case 11: return ReferenceNode.readFrom(this);
		case 12: return PayloadBlock.read(this);
		case 13: return FrameSequencer.load(this, this.registry);
		case 14: return TextAction.read(this);
		case 15: return ScrollAnimation.parse(this);
		case 16: return EnvelopeTrack.readLegacy(this);
		case 17: return PointCurve.read(this, true);
		default: return null;
		}
	}

	private void readGroup(Sprite group) throws Exception
	{
		Node n;
		while ((n = readNode()) != null)
		{
			// remove, so each remembered parent is used once; the node goes to the sprite that
			// held the node it replaced.
			Sprite g = (Sprite)this.replaced.remove(n);
			(g != null ? g : group).addChild(n);
		}
	}

	/** Decodes scene records into the running scene (PayloadBlock); re-entrant. */
	public final void decodeStream(byte[] data) throws Exception
	{
		// The reader is saved and restored, so this can run in the middle of another record;
		// finally restores it even when decoding throws.
		byte[] b = this.buf;
		int p = this.pos;
		int e = this.end;
		try
		{
			this.buf = data;
			this.pos = 0;
			this.end = data.length;
			readGroup(this.root);
		}
		finally
		{
			this.buf = b;
			this.pos = p;
			this.end = e;
		}
	}

	/** A reader of its own for the calling thread (StreamDownloader's worker). */
	public final void setBitSource(byte[] data)
	{
		this.sideBuf = data;
		this.sidePos = 0;
		this.sideThread = Thread.currentThread();
	}

	public final void closeBitSource()
	{
		this.sideThread = null;
		this.sideBuf = null;
	}

	private static int u24(byte[] d, int p)
	{
		// Big-endian: bytes 01 02 03 give 66051.
		return ((d[p] & 0xFF) << 16) | ((d[p + 1] & 0xFF) << 8) | (d[p + 2] & 0xFF);
	}

	/** Header: version 16, canvas width 16, height 16, countBits/indexBits/colorBits/valueBits 5 each,
	 *  colour count 16, colours 24 bits each. */
	private void readHeader() throws IOException
	{
		this.version = readBits(16);
		this.canvasWidth = readBits(16);
		this.canvasHeight = readBits(16);
		this.state.countBits = readBits(5);
		this.state.indexBits = readBits(5);
		this.state.colorBits = readBits(5);
		this.state.valueBits = readBits(5);
		Vector colors = this.state.tables.colors;
		// The palette is replaced, not appended to.
		colors.removeAllElements();
		for (int n = readBits(16); n > 0; n--)
			colors.addElement(new Integer(readBits(24)));
	}

	/** Replaces the running scene by the blocks in data. */
	private void loadScene(byte[] data, String url) throws Exception
	{
		SceneRunner r = this.registry.runner;
		r.reset();
		// Everything from the previous scene is dropped before any block of the new one is read.
		if (this.root != null)
			this.root.releaseChildren(this);
		refs.clear();
		this.replaced.clear();
		this.registry.timedNodes = null;
		this.registry.clearQueue();
		this.state.reset();
		this.root = new Sprite(this.registry);
		this.currentUrl = url;
		this.elapsedTime = 0;
		Vector media = new Vector();
		// Needs a whole 10-byte block header; shorter trailing bytes are ignored.
		for (int p = 0; p + 10 <= data.length; )
		{
			int kind = data[p + 2] & 0xFF;
			int len;
			if ((kind & 0x80) != 0)
			{
				// Byte 10 is the id length k, followed by the id and then the payload. len counts
				// the length byte and the id, hence len - 1 - k. Example: len 20, k 4 gives 15
				// payload bytes from p + 15.
				len = u24(data, p + 7);
				int k = data[p + 10] & 0xFF;
				byte[] key = new byte[k];
				System.arraycopy(data, p + 11, key, 0, k);
				byte[] bytes = new byte[len - 1 - k];
				System.arraycopy(data, p + 11 + k, bytes, 0, bytes.length);
				TypedValue v = findByKey(key);
				// Image (m 0): one Slot holding the whole payload, and a later block for the same
				// id replaces it. Other media append chunks to one accumulator per id.
				if ((kind & 0x7F) == 0)
				{
					Slot s = new Slot();
					s.bytes = bytes;
					s.length = bytes.length;
					v.bound = s;
				}
				else
				{
					if (!(v.bound instanceof ByteChunkAccumulator))
					{
						v.bound = new ByteChunkAccumulator((byte)(kind & 0x7F), v);
						((ByteChunkAccumulator)v.bound).audioOnly = (kind & 0x7F) >= 4;
						media.addElement(v.bound);
					}
					((ByteChunkAccumulator)v.bound).append(bytes);
				}
			}
			else if ((kind & 0x40) != 0)
			{
				len = 0;
				// Low six bits: 3 is the header, 26 is the end, 63 is tagged data, 1 and 5 are
				// skipped by their 24-bit length. Any other value skips only the 10-byte block
				// header.
				switch (kind & 0x3F)
				{
				case 1:
				case 5:
					len = u24(data, p + 7);
					break;
				case 3:
					len = ((data[p + 3] & 0xFF) << 8) | (data[p + 4] & 0xFF);
					select(data, p + 10, len);
					readHeader();
					r.setMode(0);
					break;
				case 26:
					// continue skips the p += below; the walk stops here.
					p = data.length;
					continue;
				case 63:
					len = data[p + 3] & 0xFF;
					if ((data[p + 4] & 0xFF) == 186)
					{
						select(data, p + 10, len);
						r.addUrlMapping(readString()[0], readString()[0]);
					}
					break;
				}
			}
			else
			{
				len = u24(data, p + 4);
				select(data, p + 10, len);
				readGroup(this.root);
			}
			p += 10 + len;
		}
		// Marked ready only after every block, so media split over several blocks is complete
		// first.
		for (int i = 0; i < media.size(); i++)
			((ByteChunkAccumulator)media.elementAt(i)).setReady();
		// Leaves the reader on an empty buffer, so later reads throw EOFException instead of
		// reading scene bytes.
		select(new byte[0], 0, 0);
	}

	private void select(byte[] data, int offset, int len)
	{
		this.buf = data;
		// pos is in bits and end in bytes. Example: offset 10, len 5 gives pos 80 and end 15, a
		// limit of 120 bits.
		this.pos = offset << 3;
		this.end = offset + len;
	}

	//------------------------------------------------------------------------------------------
	// run time
	private static void fire(String event)
	{
		PipeEventManager.getInstance().postEvent(event, "");
	}

	/** Starts loading url; the scene is replaced on the next tick once it is read. */
	public final void setUrl(String url)
	{
		fire("pipe.requestReadContent");
		synchronized (this)
		{
			this.requestUrl = url;
			this.stopped = false;
			// Every call starts its own thread; the count lets run drop a result that a newer
			// setUrl has superseded.
			this.loadCount++;
		}
		new Thread(this).start();
	}

	public final void run()
	{
		String url;
		int count;
		synchronized (this)
		{
			url = this.requestUrl;
			count = this.loadCount;
		}
		byte[] data = load(url);
		synchronized (this)
		{
			// The result is dropped when the load failed, a newer setUrl started, or stopPipe was
			// called.
			if (data != null && count == this.loadCount && !this.stopped)
			{
				this.pendingData = data;
				this.pendingUrl = url;
			}
		}
	}

	private byte[] load(String url)
	{
		SceneRunner r = this.registry.runner;
		MidletPlatform p = this.registry.platform;
		String key = null;
		Object res;
		if (url.startsWith("post://") || url.startsWith("posts://"))
		{
			int q = url.indexOf("?--STZ");
			int t = q < 0 ? url.length() : q;
			while (url.charAt(t - 1) == '?')
				t--;
			String target = (url.startsWith("posts") ? "https" : "http") + url.substring(url.indexOf(':'), t);
			res = p.postForm(r.rewriteUrl(target), r.buildUserAgent(null), q < 0 ? "" : url.substring(q + 1));
			// A null from postForm is reported as error 14.
			if (res == null)
				res = new Integer(14);
		}
		else if (url.startsWith("http://") || url.startsWith("https://"))
		{
			key = r.rewriteUrl(url);
			res = ResponseCache.getInstance().openInputStream(key);
			if (res != null)
			{
				fire("pipe.cache.hit");
				// A cache hit leaves key null, so the content is not stored again.
				key = null;
			}
			else
			{
				fire("pipe.cache.miss");
				res = p.fetchData(key, r.buildUserAgent(null));
			}
		}
		else
			res = p.fetchData(url, r.buildUserAgent(null));
		if (!(res instanceof InputStream))
		{
			fire("pipe.stopReadContent");
			r.reportError(res instanceof Integer ? ((Integer)res).intValue() : 14);
			return null;
		}
		fire("pipe.beginReadContent");
		// Lets stopRecordingFor cancel storing while the stream is still being read.
		this.recordingKey = key;
		byte[] data = null;
		InputStream in = (InputStream)res;
		try
		{
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			// Stops at end of stream, on a read of 0, or once stopPipe is called.
			while ((n = in.read(chunk)) > 0 && !this.stopped)
			{
				out.write(chunk, 0, n);
				NetworkThroughputMonitor.getInstance().addBytes(n);
				NetworkThroughputMonitor.getInstance().checkPerformance(System.currentTimeMillis());
			}
			NetworkThroughputMonitor.getInstance().cancelWarning();
			if (!this.stopped)
				data = out.toByteArray();
		}
		catch (IOException e)
		{
		}
		try
		{
			in.close();
		}
		catch (IOException e)
		{
		}
		p.closeActiveConnection();
		// A stopped load returns null without an error; a failed read reports 13.
		if (data == null)
		{
			fire("pipe.stopReadContent");
			if (!this.stopped)
				r.reportError(13);
			return null;
		}
		fire("pipe.endReadContent");
		// Stored only if the cache has not dropped the key in the meantime.
		if (key != null && key.equals(this.recordingKey))
			ResponseCache.getInstance().putEntry(key, data, true, false, -1L, 0);
		this.recordingKey = null;
		return data;
	}

	/** closepipe: aborts the load under way. */
	public final void stopPipe()
	{
		synchronized (this)
		{
			this.stopped = true;
			this.pendingData = null;
		}
		// Closing the connection ends the worker's blocked read.
		this.registry.platform.closeActiveConnection();
	}

	/** The cache dropped key: the content being read is not stored under it. */
	public final void stopRecordingFor(String key)
	{
		if (key != null && key.equals(this.recordingKey))
			this.recordingKey = null;
	}

	/** A message from the host or a scene action: cmd:// URLs are commands, any other text a URL to load. */
	public final void showMessage(String message)
	{
		if (message.startsWith("cmd://"))
			this.registry.runner.dispatchCommand(message);
		else if (message.length() > 0)
			setUrl(message);
	}

	/** One frame: decode what was loaded, advance the clock, apply the root and run the queued actions. */
	public final void tick()
	{
		SceneRunner r = this.registry.runner;
		byte[] data;
		String url;
		synchronized (this)
		{
			data = this.pendingData;
			url = this.pendingUrl;
			// Cleared under the lock, so each loaded scene is decoded once.
			this.pendingData = null;
		}
		long now = System.currentTimeMillis();
		String done = null;
		synchronized (this.dataLock)
		{
			if (data != null)
			{
				fire("pipe.beginProcessContent");
				try
				{
					loadScene(data, url);
					done = "pipe.endProcessContent";
					if (r.midlet != null)
						r.notifyState(6); // the SMS launch's ;T texts and ;N nodes go into the new scene
				}
				catch (Exception e)
				{
					done = "pipe.stopProcessContent";
					r.reportError(1);
				}
				// The new scene's clock starts at 0 instead of counting the load time.
				this.lastTick = now;
			}
			// Nothing is drawn until the first scene has been loaded.
			if (this.root == null)
				return;
			this.elapsedTime += (int)(now - this.lastTick);
			this.lastTick = now;
			this.registry.platform.clearScreen();
			this.root.apply(this.elapsedTime, false, Context.createDefault(), null);
			try
			{
				this.registry.fireQueued();
			}
			finally
			{
				// Cleared even if a handler throws, so the same actions do not fire again next
				// frame.
				this.registry.clearQueue();
			}
			// after the new scene's first frame, so that the handlers it registers there get it
			if (done != null)
				fire(done);
		}
	}
}
