/*
 * Collects byte chunks until setReady is called, then joins them in arrival order into one array.
 * getSource returns that array only after readiness and null before it, and chunks appended after
 * readiness are ignored.
 */
import java.io.IOException;
import java.util.Vector;

public final class ByteChunkAccumulator extends PlayerListenerBase {

    private Vector chunks;

    private int totalLength;

    private byte[] joined;

    public ByteChunkAccumulator(byte mediaType, TypedValue target) {
		super();
		this.chunks = new Vector();
		this.totalLength = 0;
		this.joined = null;
		super.mediaType = mediaType;
		super.target = target;
    }

    public final Object getSource () {
	if (super.ready) {
	    return joined;
	}
	return null;
    }

    public final synchronized void setReady() {
	if (!super.ready) {

	    super.setReady();

	    // Each chunk is copied at the running offset, so chunks of lengths 3 and 5 fill positions
	    // 0-2 and 3-7 of an 8-byte array.
	    int offset = 0;
	    this.joined = new byte[totalLength];
	    for (int i = 0; i < chunks.size(); i++) {
		byte[] chunk = (byte[])chunks.elementAt(i);
		System.arraycopy(chunk, 0, joined, offset, chunk.length);
		offset += chunk.length;
	    }
	    // The chunk list is released once joined.
	    this.chunks = null;
	}
    }

    public final synchronized void append(byte[] chunk) throws IOException {
	if (!super.ready) {
	    chunks.addElement(chunk);
	    totalLength += chunk.length;
	}
    }
}
