public final class NetworkThroughputMonitor
{
    private static NetworkThroughputMonitor instance = null;
    private static Object lock = new Object();      // Guards 'bytesReceived'

    private int bytesReceived = 0;                  // Number of bytes received since the last rate computation
    public int kilobytesPerSecond = 0;              // Throughput in KB per second
    public int floorBandwidth = 0;                  // Expected throughput, in bytes per second
    public long minTimeout = 0;                     // Lower bound for the low perf timeout
    private long timeout = 2 * 1000;                // Time to wait for throughput to kick in
    private long startTime = 0;                     // Time when request was submitted or response received
    private boolean monitoring = false;
    private boolean lowPerfPending = false;
    private boolean warningSent = false;                      // True if a low perf message has been sent

    public static NetworkThroughputMonitor getInstance()
    {
        if (instance == null) {
            instance = new NetworkThroughputMonitor();
        }

        return instance;
    }

    public final void addBytes (int bytes)
    {
        synchronized (lock) {
            bytesReceived += bytes;
        }
    }

    public final void computeRate (long duration)
    {
        kilobytesPerSecond = 0;
        synchronized (lock) {
            kilobytesPerSecond = bytesReceived;
            bytesReceived = 0;
        }

        // Get number of Kb
        kilobytesPerSecond /= 1024;

        // Compute number of Kb received per second
        kilobytesPerSecond = (int) ((kilobytesPerSecond * 1000) / duration);
    }

    public final void startMonitoring()
    {
        monitoring = true;
    }

    public final void updateTimeout (int contentLength)
    {
        if (floorBandwidth != 0) {
            timeout = Math.max(((long) contentLength * 1000) / floorBandwidth, minTimeout);
        }
    }

    public final void beginRequest (long now)
    {
        startTime = now;

        // Start low perf timer
        if (monitoring) {
            lowPerfPending = true;
            warningSent = false;
        }
    }

    public final void cancelWarning()
    {
        lowPerfPending = false;
    }

    public final void checkPerformance (long now)
    {
        if (lowPerfPending && !warningSent && now - startTime >= timeout) {
            PipeEventManager.getInstance().postEvent("pipe.HTTP.lowNetworkPerformance", "");
            warningSent = true;
        }
    }
}
