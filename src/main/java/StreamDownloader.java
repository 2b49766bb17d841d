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

	private String key;
	private int totalSize;
	private int cachedSize;
	private int bytesReceived;
	private int lastRead;
	private int rangeStart;
	
	private MidletPlatform transport;
	private Object response;
	private String clientTag;
	private static final Object lock = new Object();
	private byte[] chunk;
	
	// 0 started, 1 complete, 2 stopped, 3 failed, 4 error
	private static int status = -1;
	private InputStream input;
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
		this.response = null;
		this.clientTag = "";
		this.transport = null;
		this.session = null;
		this.worker = null;
		this.bufferSize = 2048;
		this.sessionTag = null;
		this.chunk = null;
		this.request = null;
		this.blockReader = null;
	}
	
	public final void configure(SceneRunner session, MidletPlatform transport)
	{
		this.session = session;
		this.transport = transport;
	}
	
	private void readCacheHeader()
	{
		final byte[] headerData;
		if ((headerData = ResponseCache.getInstance().getHeaderData(this.key)) != null)
		{
			final String string = new String(headerData);
			int n = string.indexOf("nbbytes:") + "nbbytes:".length();
			this.rangeStart = Integer.parseInt(string.substring(n, string.indexOf(59, n)));
			if (this.rangeStart >= 0)
			{
				int n2 = string.indexOf("totalsize:") + "totalsize:".length();
				this.cachedSize = Integer.parseInt(string.substring(n2, string.indexOf(59, n2)));
			}
			ResponseCache.getInstance().removeHeader(this.key);
		}
	}
	
	private synchronized void requestStream()
	{
		boolean b = false;
		if (ResponseCache.getInstance().getLocal(key) != null)
		{
			b = true;
			this.readCacheHeader();
			final String[] array = new String[1];
			final String[] array2 = new String[1];
			array[0] = "Range";
			array2[0] = new StringBuffer().append("bytes=").append(this.rangeStart).append("-").toString();
			this.response = this.transport.fetchWithHeaders(key, this.clientTag, (byte)0, array, array2);
		}
		else
		{
			this.response = this.transport.fetchWithHeaders(key, this.clientTag, (byte)0, null, null);
		}
		if (this.response == null)
		{
			status = 3;
			finish();
			return;
		}
		final String s = (String)this.transport.getConnectionInfo(response, 0);
		if (s != null && s.equals("application/x-stz"))
		{
			if (this.response instanceof Integer)
			{
				final int intValue;
				if ((intValue = (int)this.response) == 11 || intValue == 14)
				{
					status = 3;
				}
				else if (intValue == 13)
				{
					status = 4;
				}
				else if (intValue == 404)
				{
					status = 3;
				}
				finish();
			}
			else
			{
				final Object input;
				if ((input = this.transport.openInput(this.response)) == null)
				{
					status = 3;
					finish();
				}
				else
				{
					if (input instanceof InputStream)
					{
						this.input = (InputStream)input;
					}
					if (this.input != null)
					{
						this.chunks = new Vector();
						Object connectionInfo;
						if ((connectionInfo = this.transport.getConnectionInfo(this.response, 1)) != null && connectionInfo instanceof Long)
						{
							this.totalSize = (int)(long)(Long)connectionInfo;
							this.bufferSize = 2096;
							System.gc();
							if (Runtime.getRuntime().freeMemory() < this.bufferSize)
							{
								this.bufferSize = (int)Runtime.getRuntime().freeMemory();
							}
							if (this.totalSize >= -1)
							{
								if (b && (this.cachedSize == this.totalSize + this.rangeStart || this.totalSize == -1))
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
				this.key = this.session.rewriteUrl(this.key);
				final StringBuffer sb;
				(sb = new StringBuffer()).append("");
				sb.append(SceneRunner.now());
				this.sessionTag = sb.toString();
				this.clientTag = this.session.buildUserAgent(this.sessionTag);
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
				final byte[] array = new byte[bufferSize];
				synchronized (lock)
				{
					this.lastRead = this.input.read(array, 0, this.bufferSize);
					if (this.lastRead > 0)
					{
						this.chunk = new byte[this.lastRead];
						System.arraycopy(array, 0, this.chunk, 0, this.lastRead);
						this.bytesReceived += this.lastRead;
					}
				}
				if (status == 2)
				{
					break;
				}
				synchronized (lock)
				{
					if (status != 2 && this.lastRead != -1)
					{
						this.chunks.addElement(this.chunk);
						this.chunk = null;
					}
				}
				System.gc();
				if (this.lastRead == -1 && status != 2)
				{
					status = 1;
					finish();
				}
			}
		}
		catch (Exception ex)
		{
			if (status != 2)
			{
				status = 4;
				finish();
			}
		}
	}
	
	private void finish()
	{
		Thread.yield();
		if (status == 1 || status == 2)
		{
			synchronized (lock)
			{
				if (this.chunk != null && this.lastRead != -1)
				{
					this.chunks.addElement(this.chunk);
					this.chunk = null;
				}
				this.chunk = new byte[this.bytesReceived];
				int n2 = 0;
				for (int i = 0; i < this.chunks.size(); ++i)
				{
					final byte[] array;
					byte[] array2 = array = (byte[])this.chunks.elementAt(i);
					for (int j = 0; j < array.length; ++j)
					{
						if (n2 >= this.bytesReceived)
						{
							break;
						}
						this.chunk[n2] = array2[j];
						++n2;
					}
				}
				try
				{
					if (this.input != null)
					{
						this.input.close();
					}
					this.transport.closeConnection(this.response);
				}
				catch (Exception ex)
				{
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
			this.transport.closeConnection(this.response);
			ResponseCache.getInstance().removeLocal(this.key);
			ResponseCache.getInstance().removeHeader(this.key);
			CacheQueueManager.getInstance().onDownloadFinished();
		}
		else
		{
			if (status == 2)
			{
				final StringBuffer sb;
				(sb = new StringBuffer()).append("nbbytes:");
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
	private boolean checkBlocks(byte[] array)
	{
		boolean b = false;
		boolean b2 = false;
		final byte[] array2 = new byte[10];
		if (this.blockReader == null)
		{
			this.blockReader = new DataInputStream(new ByteArrayInputStream(array, 0, array.length));
		}
		while (true)
		{
			try
			{
				if (this.blockReader.read(array2, 0, 10) == -1)
				{
					this.blockReader = null;
					return false;
				}
			}
			catch (IOException ex)
			{
				return false;
			}
			int n;
			if (((n = (0xFF & array2[2])) & 0x80) != 0x0)
			{
				final byte[] array3 = new byte[((0xFF & array2[7]) << 8) + (0xFF & array2[8]) << 8 | 0xFF & array2[9]];
				try
				{
					this.blockReader.read(array3, 0, array3.length);
				}
				catch (IOException ex2)
				{
					return false;
				}
				continue;
			}
			if ((n & 0x40) != 0x0)
			{
				switch (n & 0x3F)
				{
					case 1:
					case 5:
						final byte[] skipped = new byte[((0xFF & array2[7]) << 8) + (0xFF & array2[8]) << 8 | 0xFF & array2[9]];
						try
						{
							this.blockReader.read(skipped, 0, skipped.length);
						}
						catch (IOException ex7)
						{
							return false;
						}
						continue;
					case 3:
						b = true;
						final byte[] array4 = new byte[(0xFF & array2[3]) << 8 | (0xFF & array2[4])];
						try
						{
							this.blockReader.read(array4, 0, array4.length);
						}
						catch (IOException ex3)
						{
							return false;
						}
						continue;
					case 26:
						this.blockReader = null;
						if (b && b2)
						{
							return true;
						}
						return false;
					case 63:
						final byte[] array5 = new byte[0xFF & array2[3]];
						try
						{
							this.blockReader.read(array5, 0, array5.length);
						}
						catch (IOException ex4)
						{
							return false;
						}
						if ((n = (0xFF & array2[4])) == 186)
						{
							ContentPipe setBitSource;
							(setBitSource = this.session.nodeManager).setBitSource(array5);
							String[] stringPair;
							String[] stringPair2;
							try
							{
								stringPair = setBitSource.readString();
								stringPair2 = setBitSource.readString();
							}
							catch (IOException ex5)
							{
								return false;
							}
							final String currentUrl = setBitSource.currentUrl;
							setBitSource.currentUrl = this.key;
							this.session.addUrlMapping(stringPair[0], stringPair2[0]);
							setBitSource.currentUrl = currentUrl;
							setBitSource.closeBitSource();
						}
						else if ((n & 0xEA) == 234)
						{
							if (!array5.equals(SceneRunner.getKeyBytes()))
							{
								this.session.setKeyBytes(array5);
							}
						}
						else if (new String(array5).equals(this.sessionTag))
						{
							b2 = true;
						}
						continue;
					default:
						continue;
				}
			}
			final byte[] array6 = new byte[((0xFF & array2[4]) << 8) + (0xFF & array2[5]) << 8 | 0xFF & array2[6]];
			try
			{
				this.blockReader.read(array6, 0, array6.length);
			}
			catch (IOException ex6)
			{
				return false;
			}
		}
	}
	
	private boolean started;
	private boolean running;
	private Thread worker;
	private int bufferSize;
	private String sessionTag;
	private SceneRunner session;
	private Object request;
	private DataInputStream blockReader;
	private static StreamDownloader instance = null;
	public static synchronized StreamDownloader getInstance()
	{
		if (instance == null)
		{
			instance = new StreamDownloader();
		}
		return instance;
	}
	
	
}
