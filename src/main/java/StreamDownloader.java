/*
 * Downloads one resource at a time on a worker thread and keeps partial data so a later request
 * can resume with a byte range. configure must precede start, which rewrites the URL, opens the
 * connection in requestStream and launches run to read chunks. finish, called by whichever thread
 * ends the transfer, merges the chunks and acts on the static status: a stop stores data and a
 * resume header in ResponseCache, a completion passes checkBlocks before reaching
 * CacheQueueManager, and a failure clears cached entries. The static lock guards the pending
 * chunk.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Downloads a resource stream on a worker thread and assembles the
 * received chunks.
 *
 * <p>Downloads can be aborted by calling {@link #stop}. The data received
 * so far is then kept in the {@link ResponseCache} so that a later download
 * can resume it with a byte-range request.
 */
public final class StreamDownloader 
implements Runnable
{

	/**
	 * URL after the runner's rewrite; also the ResponseCache key for partial data and resume
	 * headers.
	 */
	private String key;
	/**
	 * Length reported by the connection, raised by the cached byte count on a resume; -1 means
	 * unknown.
	 */
	private int totalSize;
	/**
	 * Full size recorded when the partial data was stored.
	 */
	private int cachedSize;
	/**
	 * Bytes held so far, starting at rangeStart on a resume; sizes the merged array in finish.
	 */
	private int bytesReceived;
	/**
	 * Result of the last read; -1 ends the worker loop.
	 */
	private int lastRead;
	/**
	 * First byte to request, read back from the stored resume header.
	 */
	private int rangeStart;
	
	private MidletPlatform transport;
	private Object connection;
	private String userAgent;
	private static final Object lock = new Object();
	/**
	 * Bytes of the latest read waiting to be appended; after finish on completion or stop it holds
	 * the merged data.
	 */
	private byte[] chunk;
	
	// 0 started, 1 complete, 2 stopped, 3 failed, 4 error
	private static int status = -1;
	private InputStream input;
	/**
	 * Received byte arrays in arrival order; on a resume the cached partial data is the first
	 * element.
	 */
	private Vector chunks;
	private StreamDownloader() 
	{
		this.rangeStart = 0;
		this.lastRead = 0;
		this.bytesReceived = 0;
		this.cachedSize = 0;
		this.totalSize = 0;
		this.started = false;
		this.running = false;
		this.chunks = null;
		this.input = null;
		this.connection = null;
		this.userAgent = "";
		this.transport = null;
		this.runner = null;
		this.worker = null;
		this.bufferSize = 2048;
		this.sessionTag = null;
		this.chunk = null;
		this.request = null;
		this.blockReader = null;
	}
	
	public final void configure(SceneRunner runner, MidletPlatform transport)
	{
		this.runner = runner;
		this.transport = transport;
	}
	
	/**
	 * Parses a header stored by finish, e.g. "nbbytes:500;totalsize:2000;" gives rangeStart 500
	 * and cachedSize 2000, then removes it so it is read once.
	 */
	private void readResumeHeader()
	{
		final byte[] headerData;
		if ((headerData = ResponseCache.getInstance().getHeaderData(this.key)) != null)
		{
			final String header = new String(headerData);
			int start = header.indexOf("nbbytes:") + "nbbytes:".length();
			this.rangeStart = Integer.parseInt(header.substring(start, header.indexOf(';', start)));
			if (this.rangeStart >= 0)
			{
				start = header.indexOf("totalsize:") + "totalsize:".length();
				this.cachedSize = Integer.parseInt(header.substring(start, header.indexOf(';', start)));
			}
			ResponseCache.getInstance().removeHeader(this.key);
		}
	}
	
	private synchronized void requestStream()
	{
		boolean resuming = false;
		// Cached partial data switches to a resume: a Range header such as "bytes=500-" asks only
		// for the remaining bytes.
		if (ResponseCache.getInstance().getLocal(key) != null)
		{
			resuming = true;
			this.readResumeHeader();
			final String[] headerNames = new String[1];
			final String[] headerValues = new String[1];
			headerNames[0] = "Range";
			headerValues[0] = new StringBuffer().append("bytes=").append(this.rangeStart).append("-").toString();
			this.connection = this.transport.fetchWithHeaders(key, this.userAgent, (byte)0, headerNames, headerValues);
		}
		else
		{
			this.connection = this.transport.fetchWithHeaders(key, this.userAgent, (byte)0, null, null);
		}
		if (this.connection == null)
		{
			status = 3;
			finish();
			return;
		}
		final String contentType = (String)this.transport.getConnectionInfo(connection, 0);
		// Only this content type is read; any other ends the download with status 3.
		if (contentType != null && contentType.equals("application/x-stz"))
		{
			// An Integer in place of a connection carries a code from the transport: 11, 14 and
			// 404 give status 3, 13 gives 4, and others leave status 0, which finish handles by
			// clearing the cached entries.
			if (this.connection instanceof Integer)
			{
				final int error;
				if ((error = ((Integer)this.connection).intValue()) == 11 || error == 14)
				{
					status = 3;
				}
				else if (error == 13)
				{
					status = 4;
				}
				else if (error == 404)
				{
					status = 3;
				}
				finish();
			}
			else
			{
				final Object stream;
				if ((stream = this.transport.openInput(this.connection)) == null)
				{
					status = 3;
					finish();
				}
				else
				{
					if (stream instanceof InputStream)
					{
						this.input = (InputStream)stream;
					}
					if (this.input != null)
					{
						this.chunks = new Vector();
						Object length;
						if ((length = this.transport.getConnectionInfo(this.connection, 1)) != null && length instanceof Long)
						{
							this.totalSize = (int)((Long)length).longValue();
							// The read size is then capped by the free memory reported after a
							// collection.
							this.bufferSize = 2096;
							System.gc();
							if (Runtime.getRuntime().freeMemory() < this.bufferSize)
							{
								this.bufferSize = (int)Runtime.getRuntime().freeMemory();
							}
							if (this.totalSize >= -1)
							{
								// Cached data is reused only when its recorded total equals the
								// bytes still to come plus those held, or the length is unknown.
								// Example: 500 of 2000 cached and 1500 reported gives 1500 + 500 =
								// 2000, so counting resumes at 500 with the cached bytes first and
								// totalSize becomes 2000. Otherwise counting restarts at 0.
								if (resuming && (this.cachedSize == this.totalSize + this.rangeStart || this.totalSize == -1))
								{
									this.bytesReceived = this.rangeStart;
									this.chunks.addElement(ResponseCache.getInstance().getLocal(this.key));
									if (this.totalSize != -1)
									{
										this.totalSize += this.bytesReceived;
									}
									else
									{
										this.totalSize = -1;
									}
								}
								else
								{
									this.bytesReceived = 0;
								}
							}
						}
					}
				}
			}
		}
		else
		{
			this.input = null;
			status = 3;
			finish();
		}
	}
	
	/**
	 * Ignored while a download runs. The session tag is the current time, sent in the user agent
	 * and later looked for by checkBlocks. The worker starts only if requestStream opened a stream
	 * without failing.
	 */
	public final synchronized void start(Object request)
	{
		if (!this.running)
		{
			status = 0;
			this.running = true;
			this.lastRead = 0;
			this.request = request;
			if (this.request == null || !(this.request instanceof ResourceRequest))
			{
				status = 3;
				finish();
			}
			else
			{
				this.key = ((ResourceRequest)this.request).url;
				this.key = this.runner.rewriteUrl(this.key);
				final StringBuffer sb = new StringBuffer();
				sb.append(SceneRunner.now());
				this.sessionTag = sb.toString();
				this.userAgent = this.runner.buildUserAgent(this.sessionTag);
				this.input = null;
				this.requestStream();
				if (this.input != null && status != 3)
				{
					this.started = true;
					(this.worker = new Thread(this)).start();
				}
			}
		}
	}
	
	/**
	 * finish runs here on the caller's thread and saves the partial data; the worker sees status 2
	 * after its current read and leaves without appending.
	 */
	public final synchronized void stop()
	{
		if (this.running)
		{
			status = 2;
			finish();
			if (this.request != null && this.request instanceof ResourceRequest)
			{
				((ResourceRequest)this.request).active = false;
			}
		}
	}
	
	public final void run()
	{
		if (!this.started)
		{
			return;
		}
		try
		{
			while (this.lastRead != -1)
			{
				// A fresh buffer each pass; the bytes read are copied into an exact-size chunk.
				final byte[] buffer = new byte[bufferSize];
				synchronized (lock)
				{
					this.lastRead = this.input.read(buffer, 0, this.bufferSize);
					if (this.lastRead > 0)
					{
						this.chunk = new byte[this.lastRead];
						System.arraycopy(buffer, 0, this.chunk, 0, this.lastRead);
						this.bytesReceived += this.lastRead;
					}
				}
				if (status == 2)
				{
					break;
				}
				// Reading and appending are separate locked blocks, so a stop between them leaves
				// the chunk for finish to append.
				synchronized (lock)
				{
					if (status != 2 && this.lastRead != -1)
					{
						this.chunks.addElement(this.chunk);
						this.chunk = null;
					}
				}
				System.gc();
				// End of stream marks completion, and finish runs on this thread.
				if (this.lastRead == -1 && status != 2)
				{
					status = 1;
					finish();
				}
			}
		}
		catch (Exception ex)
		{
			// After a stop, finish has closed the stream, so a failing read here is ignored.
			if (status != 2)
			{
				status = 4;
				finish();
			}
		}
	}
	
	private void finish()
	{
		// Yielding first lets the other thread leave its locked section before the merge.
		Thread.yield();
		if (status == 1 || status == 2)
		{
			synchronized (lock)
			{
				// A chunk read but not yet appended by the worker is added here, except after end
				// of stream.
				if (this.chunk != null && this.lastRead != -1)
				{
					this.chunks.addElement(this.chunk);
					this.chunk = null;
				}
				// The merge copies at most bytesReceived bytes across all chunks.
				this.chunk = new byte[this.bytesReceived];
				int pos = 0;
				for (int i = 0; i < this.chunks.size(); ++i)
				{
					final byte[] piece = (byte[])this.chunks.elementAt(i);
					for (int j = 0; j < piece.length; ++j)
					{
						if (pos >= this.bytesReceived)
						{
							break;
						}
						this.chunk[pos] = piece[j];
						++pos;
					}
				}
				try
				{
					if (this.input != null)
					{
						this.input.close();
					}
					this.transport.closeConnection(this.connection);
				}
				catch (Exception ex)
				{
					// A close failure turns the outcome into status 4, handled below in the same
					// call, so the merged data is discarded.
					status = 4;
				}
			}
		}
		if (status == 3 || status == 4)
		{
			try
			{
				if (this.input != null)
				{
					this.input.close();
				}
			}
			catch (Exception ex)
			{
			}
			this.transport.closeConnection(this.connection);
			ResponseCache.getInstance().removeLocal(this.key);
			ResponseCache.getInstance().removeHeader(this.key);
			CacheQueueManager.getInstance().onDownloadFinished();
		}
		else
		{
			if (status == 2)
			{
				// Read back by readResumeHeader, e.g. "nbbytes:500;totalsize:2000;" after a stop
				// at 500 of 2000 bytes; a stop notifies no queue.
				final StringBuffer sb = new StringBuffer();
				sb.append("nbbytes:");
				sb.append(this.bytesReceived);
				sb.append(";").append("totalsize:");
				sb.append(this.totalSize);
				sb.append(";");
				final byte[] bytes = sb.toString().getBytes();
				ResponseCache.getInstance().putHeaderData(this.key, bytes);
				ResponseCache.getInstance().putLocal(this.key, this.chunk);
			}
			else if (status == 1)
			{
				ResponseCache.getInstance().removeLocal(this.key);
				// Data reaches CacheQueueManager only if checkBlocks accepts it;
				// onDownloadFinished is called either way.
				if (this.checkBlocks(this.chunk))
				{
					CacheQueueManager.getInstance().onDataReceived(this.chunk);
				}
				CacheQueueManager.getInstance().onDownloadFinished();
			}
			else
			{
				ResponseCache.getInstance().removeLocal(this.key);
				ResponseCache.getInstance().removeHeader(this.key);
				CacheQueueManager.getInstance().onDownloadFinished();
			}
		}
		// Cleared so a later start can run again.
		this.running = false;
		this.started = false;
		this.worker = null;
	}
	
	/**
	 * Walks the 10-byte block headers of the downloaded data, applying the
	 * url mappings and key blocks found on the way. Returns true when the
	 * end block is reached after a type 3 block and a block matching the
	 * session tag.
	 */
	private boolean checkBlocks(byte[] data)
	{
		boolean headerSeen = false;
		boolean tagMatched = false;
		final byte[] header = new byte[10];
		// Kept in a field and cleared at the end of data or at the end block, so the next call
		// builds a new reader.
		if (this.blockReader == null)
		{
			this.blockReader = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
		}
		while (true)
		{
			try
			{
				if (this.blockReader.read(header, 0, 10) == -1)
				{
					this.blockReader = null;
					return false;
				}
			}
			catch (IOException ex)
			{
				return false;
			}
			int kind;
			// Bit 0x80 marks a block with a 24-bit length in bytes 7 to 9; by operator precedence
			// this is h7 << 16 | h8 << 8 | h9, e.g. 0x01, 0x02, 0x03 give 66051. The payload is
			// skipped.
			if (((kind = (0xFF & header[2])) & 0x80) != 0x0)
			{
				final byte[] media = new byte[((0xFF & header[7]) << 8) + (0xFF & header[8]) << 8 | 0xFF & header[9]];
				try
				{
					this.blockReader.read(media, 0, media.length);
				}
				catch (IOException ex)
				{
					return false;
				}
				continue;
			}
			// With bit 0x40 set, the low six bits choose the handling.
			if ((kind & 0x40) != 0x0)
			{
				switch (kind & 0x3F)
				{
					case 1:
					case 5:
						final byte[] skipped = new byte[((0xFF & header[7]) << 8) + (0xFF & header[8]) << 8 | 0xFF & header[9]];
						try
						{
							this.blockReader.read(skipped, 0, skipped.length);
						}
						catch (IOException ex)
						{
							return false;
						}
						continue;
					// Marks the required header block; its 16-bit length is bytes 3 and 4.
					case 3:
						headerSeen = true;
						final byte[] headerBlock = new byte[(0xFF & header[3]) << 8 | (0xFF & header[4])];
						try
						{
							this.blockReader.read(headerBlock, 0, headerBlock.length);
						}
						catch (IOException ex)
						{
							return false;
						}
						continue;
					// The end block succeeds only if a type 3 block and the session tag were both
					// seen.
					case 26:
						this.blockReader = null;
						if (headerSeen && tagMatched)
						{
							return true;
						}
						return false;
					// Length is byte 3, the sub-kind byte 4.
					case 63:
						final byte[] tagged = new byte[0xFF & header[3]];
						try
						{
							this.blockReader.read(tagged, 0, tagged.length);
						}
						catch (IOException ex)
						{
							return false;
						}
						if ((kind = (0xFF & header[4])) == 186)
						{
							ContentPipe pipe = this.runner.nodeManager;
							pipe.setBitSource(tagged);
							String[] from;
							String[] to;
							try
							{
								from = pipe.readString();
								to = pipe.readString();
							}
							catch (IOException ex)
							{
								return false;
							}
							// currentUrl is swapped to this download's key while the mapping is
							// added, then restored.
							final String currentUrl = pipe.currentUrl;
							pipe.currentUrl = this.key;
							this.runner.addUrlMapping(from[0], to[0]);
							pipe.currentUrl = currentUrl;
							pipe.closeBitSource();
						}
						else if ((kind & 0xEA) == 0xEA)
						{
							if (!tagged.equals(SceneRunner.getKeyBytes()))
							{
								this.runner.setKeyBytes(tagged);
							}
						}
						else if (new String(tagged).equals(this.sessionTag))
						{
							// A payload equal as text to the session tag from start marks the
							// match.
							tagMatched = true;
						}
						continue;
					default:
						continue;
				}
			}
			// Blocks with neither flag have a 24-bit length in bytes 4 to 6 and are skipped.
			final byte[] records = new byte[((0xFF & header[4]) << 8) + (0xFF & header[5]) << 8 | 0xFF & header[6]];
			try
			{
				this.blockReader.read(records, 0, records.length);
			}
			catch (IOException ex)
			{
				return false;
			}
		}
	}
	
	/**
	 * Set only when the worker is launched; run returns at once otherwise.
	 */
	private boolean started;
	/**
	 * True from start until finish; start is ignored and stop acts only while set.
	 */
	private boolean running;
	private Thread worker;
	/**
	 * Read size: 2048 at construction, 2096 once a length is known, lowered to free memory when
	 * less.
	 */
	private int bufferSize;
	private String sessionTag;
	private SceneRunner runner;
	private Object request;
	private DataInputStream blockReader;
	private static StreamDownloader instance = null;
	/**
	 * Synchronized so concurrent first calls create one instance.
	 */
	public static synchronized StreamDownloader getInstance()
	{
		if (instance == null)
		{
			instance = new StreamDownloader();
		}
		return instance;
	}
	
	
}
