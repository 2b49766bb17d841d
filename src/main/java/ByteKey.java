/**
 * A map key that wraps a byte array and compares it by content.
 */
public final class ByteKey {

	/** The key's bytes. */
	public byte [] bytes = null;

	public ByteKey(byte [] bytes) {
		this.bytes = bytes;
	}

	public final boolean equals(Object o) {
		if(o == null || !(o instanceof ByteKey)) return false;
		byte [] b = ((ByteKey)o).bytes;
		// Two null arrays are equal; a null and a non-null array never are.
		if(b == null || bytes == null) return b == bytes;
		if(b.length != bytes.length) return false;
		for(int x = b.length-1; x >= 0; x--) {
			if(b[x] != bytes[x]) return false;
		}
		return true;
	}

	/**
	 * Combines up to the last four bytes
	 **/
	public final int hashCode() {
		// Only the last four bytes feed the hash, so equal keys always hash alike and keys
		// differing only earlier share a hash.
		if(bytes == null || bytes.length == 0) return 0;
		int i = bytes.length-1;
		switch(bytes.length) {
			case 1:
				return bytes[i];
			case 2:
				return( bytes[i] | (bytes[i-1] << 8) );
			case 3:
				return( bytes[i] | (bytes[i-1] << 8) | (bytes[i-2] << 16) );
			default:
				return( bytes[i] | (bytes[i-1] << 8) | (bytes[i-2] << 16) | (bytes[i-3] << 24) );
		}
	}

}
