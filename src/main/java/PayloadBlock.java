/**
 * Timed node that decodes its stored record bytes later, under the settings its parser had when
 * the block was read. read() takes a link or reference, an optional start time and a 16-bit
 * length-prefixed byte run, then snapshots the parser state. apply() queues the block once its
 * start time is reached, and fire() swaps the snapshot in, decodes, and restores the parser's own
 * settings even when decoding throws.
 */
public final class PayloadBlock extends Node {
	
	private byte[] records = null;
	private ContentPipe source = null;
	private BoxMetrics savedMetrics = null;

	private PayloadBlock(LinkRegistry manager) {
		super(manager);
		this.timed = true;
	}

	private void attach(ContentPipe source) {
		this.savedMetrics = source.state.copy();
		this.source = source;
	}

	public final void setStartTime(int time) {
		this.dirty = true;
		this.startTime = time;
	}

	public final void apply(int time, boolean force, Context ctx, Node parent) {

		if (!this.enabled) {
			return;
		}

		// -17 starts at the first applied time; -1 marks an already queued block, so a start of
		// 500 waits at time 400, queues at 500, then never again.
		if (this.startTime == -17) {
			this.startTime = time;
		}

		if ((time < this.startTime && this.startTime != -1) || this.startTime == -1) {
			return;
		}

		this.manager.queue(this);
		this.startTime = -1;
	}

	public final void fire() {

		BoxMetrics current = new BoxMetrics();
		try {			
			current.copyFrom(this.source.state);

			this.source.state.copyFrom(this.savedMetrics);

			this.source.decodeStream(this.records);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.source.state.copyFrom(current);
		}
		

	}

	public static PayloadBlock read(ContentPipe parser) throws Exception {

		PayloadBlock b = new PayloadBlock(parser.registry);

		if (parser.version >= 173) {
			parser.decodeLink(b);			
		} else 	
			b.setData(parser.readRef());

		if (parser.readBit()) {
			b.setStartTime(parser.readInt32());
		}
		
		parser.alignBits();

		b.records = parser.readByteArray(parser.readBits(16));

		b.attach(parser);
		
		return b;
	}
}
