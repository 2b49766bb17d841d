import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The input fields are only touched while holding lock, and the node accessors hold
 * nodeManager.dataLock, so threads other than the one running run() see consistent values.
 */
public final class SceneRunner implements Runnable
{
    public MidletPlatform host = null;
    public RichMedia midlet = null;
    /**
     * setNextKey buffers the latest key in nextKey. run() copies it into key at frame start, and
     * both fall back to 5 afterwards, so getKey reports a key only during one frame's tick.
     */
    private int nextKey = 5;
    private int key = 5;
    /**
     * pendingPoint is written by setPendingPoint after coordinate mapping. run() moves it into
     * currentPoint for one frame, and both are then nulled.
     */
    private Position pendingPoint = null;
    private Position currentPoint = null;
    public FrameSequencer sceneRoot;
    /**
     * Static, so every instance shares the same lock for the input fields.
     */
    private static final Object lock = new Object();
    private boolean enabled = true;
    /**
     * Derived by setMode from the screen size through FixedMath.unsignedShift(size, 1) in modes 0
     * and 2. Mode 1 leaves them as they were.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Chosen by setMode in mode 0. Incoming points are divided by it and outgoing coordinates are
     * multiplied by it.
     */
    public int scale;
    /**
     * Selects the coordinate mapping. Modes 0, 1 and 2 each have a branch; any other value makes
     * the mapCoord methods return 0 and makes setPendingPoint drop the point.
     */
    private int mode;
    /**
     * Length of both pointXs and pointYs. ensureCapacity grows the two arrays together and falls
     * back to 128 when memory runs out.
     */
    private int capacity = 128;
    public int[] pointXs = new int[this.capacity];
    public int[] pointYs = new int[this.capacity];
    public boolean memoryUsageOn = false;
    public boolean cacheUsageOn = false;
    /**
     * encode never escapes bytes found in unreservedChars, and it keeps reservedChars unescaped
     * only in mode 0.
     */
    private static String unreservedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789$-_.!*'(),";
    private static String reservedChars = ";/?:@=&";
    /**
     * Shared by every dispatchCommand call and cleared by parseQuery each time, so a handler that
     * keeps this table sees its contents replaced by the next command.
     */
    private Hashtable commandParams = new Hashtable(4);
    private CommandDispatcher commandHandler = null;
    public String userAgent = null;
    /**
     * Time of the last throughput sample. It starts at 0, so the first frame after start always
     * takes a sample.
     */
    private long rateTime = 0L;
    private byte[] keyBytes = null;
    /**
     * Created lazily by addUrlMapping. While it is null, rewriteUrl returns every URL unchanged.
     */
    private Vector urlMappings = null;
    /**
     * A separate static lock that keeps record loads and saves from interleaving, independent of
     * the input lock.
     */
    private static final Object recordLock = new Object();
    /**
     * Static frame period in milliseconds, shared by all instances. setFrameRate changes it and
     * reset restores 40.
     */
    private static int frameMillis = 40;
    public ContentPipe nodeManager;
    private LinkRegistry engineContext;
    /**
     * Reused four-int buffer that is filled from host.getVideoRect before it is sent to the midlet
     * as event 3.
     */
    private int[] touchData = { 0, 0, 0, 0 };
    private long frameStart = 0L;
    public long frameElapsed = 0L;
    private boolean running;
    private boolean suspended;
    private Hashtable variables = new Hashtable();
    /**
     * Set by readHeaderBytes from a byte order mark and read straight afterwards by setTextNode.
     * null means the platform default charset.
     */
    private String encoding = null;
    /**
     * Handle from the last store or record read in openResource, which releaseResource hands back
     * to the store after reading.
     */
    private Object loadedResource = null;
    private String language = "";
    public String applicationLanguage = "";
    public String applicationName = "";
    public String applicationVersion = "";
    private static boolean verbose = true;
    /**
     * adjustBrightness keeps this in 0..100, but setBrightness stores any value without clamping.
     */
    private int brightness = 100;
    private boolean brightnessChanged = false;
    public byte lastEvent = 0;
    public int backgroundColor = -15204352;

    /** Parsed pieces of a URL: scheme, host, port, path, file, ";" params and "?" query. */
    private static final class UrlEntry
    {
        public String scheme;
        public String host;
        /**
         * parseUrl starts this at -1 and replaces it only when the host part has a ':' followed by
         * a port.
         */
        public int port;
        public String path;
        public String file;
        public String params;
        public String query;
    }

    /**
     * The only way to get an instance, because the constructor is private.
     */
    public static SceneRunner launch(MidletPlatform host)
    {
        return new SceneRunner(host);
    }

    private SceneRunner(MidletPlatform host)
    {
        this.host = host;
        // The context is pointed at this runner and host before ContentPipe is built from it, and
        // the new pipe is then stored back into the context.
        this.engineContext = new LinkRegistry();
        this.engineContext.runner = this;
        this.engineContext.platform = host;
        this.nodeManager = new ContentPipe(this.engineContext);
        this.engineContext.pipe = this.nodeManager;
        StreamDownloader.getInstance().configure(this, host);
        // The manager's listener field is overwritten, so the most recently constructed runner
        // receives pipe events.
        PipeEventManager.getInstance().pipeListener = this;
        // A non-zero init result makes the cache prune its records before anything else reads from
        // it.
        if (ResponseCache.getInstance().init(host, this.nodeManager) != 0) {
            ResponseCache.getInstance().pruneRecords();
        }
        // Runs after the cache init because the key bytes are read from ResponseCache.
        initKeyBytes();
        // A loadHeaders result of 3 triggers cleanup of stored downloads before any document is
        // shown.
        if (ResponseCache.getInstance().loadHeaders() == 3) {
            ResponseCache.getInstance().cleanDownloads();
        }
        // When the host supplies a string, it is shown through the pipe's showMessage before the
        // dispatcher is bound.
        String blank = host.getBlankString();
        if (blank != null) {
            loadDocument(blank);
        }
        // commandHandler has no setter and is still null at this point, so the host's dispatcher
        // is always bound here.
        if (this.commandHandler == null) {
            this.commandHandler = host.getDispatcher();
            this.commandHandler.bind(this, host);
        }
        this.language = host.getLocale();
        if (this.language == null)
            this.language = "";
    }

    /**
     * Only buffers the key; it takes effect when run() copies it at the start of the next frame,
     * and a second call before then replaces the first.
     */
    public final void setNextKey(int key)
    {
        synchronized (lock)
        {
            this.nextKey = key;
        }
    }

    /**
     * Converts the point in place according to mode and buffers it for the next frame. The
     * caller's Position object is mutated and kept as pendingPoint, so the caller should not reuse
     * it.
     */
    public final void setPendingPoint(Position point)
    {
        switch (this.mode)
        {
        case 0:
            // Mode 0 moves the origin to the screen centre and flips y so it grows upward, then
            // divides by scale. Example: on a 240x320 screen a tap at (180,100) gives (60,60)
            // before conversion and scaling.
            int fixedX = FixedMath.toFixed(point.x - (this.host.getScreenWidth() >> 1));
            int fixedY = FixedMath.toFixed((this.host.getScreenHeight() >> 1) - point.y);
            fixedX = FixedMath.divide(fixedX, this.scale);
            fixedY = FixedMath.divide(fixedY, this.scale);
            synchronized (lock)
            {
                point.setPosition(fixedX, fixedY);
                this.pendingPoint = point;
            }
            break;
        case 1:
            synchronized (lock)
            {
                this.pendingPoint = point;
            }
            break;
        case 2:
            // Mode 2 recentres using the offsets cached by setMode but applies no scale.
            fixedX = FixedMath.toFixed(point.x) - this.offsetX;
            fixedY = this.offsetY - FixedMath.toFixed(point.y);
            synchronized (lock)
            {
                point.setPosition(fixedX, fixedY);
                this.pendingPoint = point;
            }
        }
    }

    public final void navigate(String url)
    {
        if (url.startsWith("cmd://"))
        {
            dispatchCommand(url);
        }
        else
            this.nodeManager.setUrl(url);
    }

    public final void setMidlet(RichMedia midlet)
    {
        this.midlet = midlet;
    }

    public final int getKey()
    {
        synchronized (lock)
        {
            return this.key;
        }
    }

    private void clearKey()
    {
        synchronized (lock)
        {
            this.key = 5;
        }
    }

    public final Position getCurrentPoint()
    {
        synchronized (lock)
        {
            return this.currentPoint;
        }
    }

    private void clearCurrentPoint()
    {
        synchronized (lock)
        {
            this.currentPoint = null;
        }
    }

    /**
     * Caches scale and offsets from the screen and canvas sizes at call time, so it must be called
     * again when either size changes.
     */
    public final void setMode(int mode)
    {
        this.mode = mode;
        int fixedScreenWidth;
        int fixedPageWidth;
        int fixedScreenHeight;
        int fixedPageHeight;
        switch (mode)
        {
        case 0:
            fixedScreenWidth = FixedMath.toFixed(host.getScreenWidth());
            fixedScreenHeight = FixedMath.toFixed(host.getScreenHeight());
            fixedPageWidth = FixedMath.toFixed(this.nodeManager.canvasWidth);
            fixedPageHeight = FixedMath.toFixed(this.nodeManager.canvasHeight);
            this.offsetX = FixedMath.unsignedShift(fixedScreenWidth, 1);
            this.offsetY = FixedMath.unsignedShift(fixedScreenHeight, 1);
            // The smaller of the width and height ratios is kept so the whole page fits. Example:
            // a 240x320 screen and a 480x480 page give ratios of 0.5 and about 0.67, so 0.5 is
            // used (as a FixedMath value).
            this.scale = FixedMath.divide(fixedScreenWidth, fixedPageWidth);
            int scaleY = FixedMath.divide(fixedScreenHeight, fixedPageHeight);
            if (this.scale > scaleY)
                this.scale = scaleY;
            break;
        case 1:
            break;
        case 2:
            fixedScreenWidth = FixedMath.toFixed(host.getScreenWidth());
            fixedScreenHeight = FixedMath.toFixed(host.getScreenHeight());
            this.offsetX = FixedMath.unsignedShift(fixedScreenWidth, 1);
            this.offsetY = FixedMath.unsignedShift(fixedScreenHeight, 1);
        }
    }

    /**
     * Turns a scene x into a device integer. Mode 0 scales and then rounds, modes 1 and 2 only
     * round, and any other mode gives 0. Unlike the other two mappings, it adds no offset.
     */
    public final int mapCoordX(int fixedX)
    {
        switch (this.mode)
        {
        case 0:
            fixedX = FixedMath.multiply(fixedX, this.scale);
            fixedX = FixedMath.round(fixedX);
            break;
        case 1:
        case 2:
            fixedX = FixedMath.round(fixedX);
            break;
        default:
            fixedX = 0;
        }return fixedX;
    }

    /**
     * Mode 0 scales and then adds offsetX before rounding, mode 2 adds offsetX without scaling,
     * and mode 1 only rounds.
     */
    public final int mapCoordY(int fixedY)
    {
        switch (this.mode)
        {
        case 0:
            fixedY = FixedMath.add(FixedMath.multiply(fixedY, this.scale), this.offsetX);
            fixedY = FixedMath.round(fixedY);
            break;
        case 1:
            fixedY = FixedMath.round(fixedY);
            break;
        case 2:
            fixedY = FixedMath.round(FixedMath.add(fixedY, this.offsetX));
            break;
        default:
            fixedY = 0;
        }return fixedY;
    }

    /**
     * Negates the value before adding offsetY, which reverses the y flip that setPendingPoint
     * applies on input. Mode 0 also scales, and mode 2 does the same flip without scaling.
     */
    public final int mapCoordOffset(int fixedOffset)
    {
        switch (this.mode)
        {
        case 0:
            fixedOffset = FixedMath.add(FixedMath.negate(FixedMath.multiply(fixedOffset, this.scale)), this.offsetY);
            fixedOffset = FixedMath.round(fixedOffset);
            break;
        case 1:
            fixedOffset = FixedMath.round(fixedOffset);
            break;
        case 2:
            fixedOffset = FixedMath.round(FixedMath.add(-fixedOffset, this.offsetY));
            break;
        default:
            fixedOffset = 0;
        }return fixedOffset;
    }

    /**
     * Grows both point arrays to exactly needed entries and keeps their old contents. A request at
     * or below the current capacity returns true without allocating.
     */
    public final boolean ensureCapacity(int needed)
    {
        if (needed <= this.capacity) {
            return true;
        }
        try
        {
            int[] newPointXs = new int[needed];
            System.arraycopy(this.pointXs, 0, newPointXs, 0, this.capacity);
            this.pointXs = newPointXs;
            int[] newPointYs = new int[needed];
            System.arraycopy(this.pointYs, 0, newPointYs, 0, this.capacity);
            this.pointYs = newPointYs;
            this.capacity = needed;
            return true;
        }
        catch (OutOfMemoryError e)
        {
            // On memory failure, both arrays are rebuilt empty at 128 entries, so earlier points
            // are lost. The false result tells the caller not to write needed points.
            this.pointXs = new int[this.capacity = 128];
        }
        this.pointYs = new int[this.capacity];
        return false;
    }

    /**
     * Callers fill pointXs and pointYs first. numPoints should not exceed the capacity that a
     * successful ensureCapacity call has guaranteed.
     */
    public final void fillPoints(int numPoints)
    {
        this.host.fillPolygon(this.pointXs, this.pointYs, numPoints);
    }

    public final void drawPoints(int numPoints)
    {
        this.host.drawPolygon(this.pointXs, this.pointYs, numPoints);
    }

    public final void setMemoryUsageOn(boolean on)
    {
        this.memoryUsageOn = on;
    }

    public final void setCacheUsageOn(boolean on)
    {
        this.cacheUsageOn = on;
    }

    /**
     * Percent-encodes the UTF-8 bytes of data, turns spaces into '+', and delegates mode 2 to
     * escapeEntities. Example: 'a b/c' gives 'a+b/c' in mode 0 and 'a+b%2fc' in any other mode
     * except 2.
     */
    public static String encode(String data, int mode)
    {
        String output = new String();
        if (mode == 2) {
            return escapeEntities(data);
        }
        String text = null;
        byte[] bytes = null;
        text = new String(data);
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }

        for (int i = 0; i < bytes.length; i++) {
            // Bytes above 127 cast to chars that neither lookup string contains, so every
            // non-ASCII byte is percent-encoded.
            char c = (char)bytes[i];
            if ((unreservedChars.indexOf(c) != -1) || ((0 == mode) && (reservedChars.indexOf(c) != -1)))
            {
                output = output + c;
            }
            else {
                // Space is in neither set, so it always reaches this branch and becomes '+' rather
                // than %20.
                if (c == ' ') {
                    output = output + '+';
                    continue;
                }
                // Masking gives the unsigned byte value, and toHexString yields lower case padded
                // to two digits. For example, a newline becomes %0a and the UTF-8 bytes of é
                // become %c3%a9.
                String hex = Integer.toHexString(0xFF & (int)bytes[i]);
                if (hex.length() == 1) hex = new StringBuffer().append('0').append(hex).toString();
                output = output + '%' + hex;
            }
        }

        return output;
    }

    public final void dispatchCommand(String url)
    {
        if (url.startsWith("cmd://"))
        {
            parseQuery(url, this.commandParams);
            String command = (String)this.commandParams.get("cmd://");
            command = command.toLowerCase();
            if ((this.commandHandler == null) || (!this.commandHandler.handleCommand(command, this.commandParams)))
                this.midlet.handleEvent(1, url);
        }
    }

    // Splits a cmd:// URL into its command name (stored under "cmd://") and its key=value parameters.
    private static void parseQuery(String url, Hashtable map)
    {
        map.clear();
        if (!url.startsWith("cmd://"))
            return;
        int queryStart = url.indexOf('?');
        // Without a '?', everything after the scheme is the command name and no parameters are
        // stored.
        map.put("cmd://", url.substring("cmd://".length(), queryStart == -1 ? url.length() : queryStart));
        if (queryStart == -1) {
            return;
        }
        int iStart = queryStart + 1;
        int iEnd = iStart;
        for (; iStart < url.length(); iStart = iEnd) {
            for (; (iEnd < url.length()) && (url.charAt(iEnd) != '=')
                ; iEnd++);
            if ((iEnd < url.length()) && (url.charAt(iEnd) == '='))
            {
                String name = url.substring(iStart, iEnd);
                iEnd++;
                int tokenStart = iEnd;
                while (true) {
                    while ((iEnd < url.length()) && (url.charAt(iEnd) != '&'))
                        iEnd++;
                    // "&amp;" and "&#61;" belong to the value, any other '&' ends it
                    if ((iEnd >= url.length()) || (url.length() - iEnd < 5) || ((url.substring(iEnd, iEnd + 5).compareTo("&amp;") != 0) && (url.substring(iEnd, iEnd + 5).compareTo("&#61;") != 0)))
                    {
                        map.put(name, unescape(url.substring(tokenStart, iEnd)));
                        break;
                    }
                    iEnd++;
                }
            }
            // Steps over the '&' that ended the value, or past the end, so the next name starts
            // after it.
            iEnd++;
        }
    }

    /**
     * Reverses escapeEntities: '&amp;' becomes '&' and '&#61;' becomes '=', while any other '&' is
     * copied unchanged, as are all other characters.
     */
    private static String unescape(String text)
    {
        int iStart = 0;
        String value = "";
        while (true) {
            while ((iStart < text.length()) && (text.charAt(iStart) != '&')) {
                value = value + text.charAt(iStart);
                iStart++;
            }
            if (iStart >= text.length()) {
                return value;
            }
            if ((text.length() - iStart >= 5) && ((text.substring(iStart, iStart + 5).compareTo("&amp;") == 0) || (text.substring(iStart, iStart + 5).compareTo("&#61;") == 0)))
            {
                if (text.substring(iStart, iStart + 5).compareTo("&amp;") == 0)
                    value = value + '&';
                else if (text.substring(iStart, iStart + 5).compareTo("&#61;") == 0)
                    value = value + '=';
                iStart += 5;
            }
            else
            {
                value = value + text.charAt(iStart);
                iStart++;
            }
        }
    }

    /**
     * Escapes only '&' and '=' so that a value survives parseQuery; for example, 'a=b&c' becomes
     * 'a&#61;b&amp;c'. This is also encode's mode 2.
     */
    public static String escapeEntities(String text)
    {
        int iStart = 0;
        String value = "";
        while (true) {
            while ((iStart < text.length()) && (text.charAt(iStart) != '&') && (text.charAt(iStart) != '='))
            {
                value = value + text.charAt(iStart);
                iStart++;
            }
            if (iStart >= text.length()) {
                return value;
            }
            if (text.charAt(iStart) == '&')
                value = value + "&amp;";
            else if (text.charAt(iStart) == '=')
                value = value + "&#61;";
            iStart++;
        }
    }

    /**
     * Needs host info with exactly 11 entries; otherwise it returns "" and leaves userAgent
     * unchanged. The header is 'STZ/' plus the version, an optional 'snz=' session, the 'kbz='
     * key, then the host fields by index 10, 2, 3, 5, 6, 1, 4, 0, 7, 8, 9. The result is cached
     * for getUserAgent.
     */
    public final String buildUserAgent(String sessionId)
    {
        String ver = null;
        String[] information = this.host.getUserAgentInfo();

        if (information.length != 11) {
            return "";
        }

        ver = this.host.getVersion();
        if (ver == null) {
            // Fixed fallback used when the host reports no version.
            ver = "6.00.06";
        }

        this.userAgent = "STZ/";
        this.userAgent += ver;
        if (sessionId != null)
        {
            this.userAgent += " (snz=";
            this.userAgent += sessionId;
            this.userAgent += " kbz=";
            // The key bytes are fetched from the cache on each call and turned into text with the
            // platform default charset.
            this.userAgent += new String(getKeyBytes());
        }
        else {
            this.userAgent += " (kbz=";
            this.userAgent += new String(getKeyBytes());
        }

        this.userAgent += " SES=";

        this.userAgent += information[10];
        this.userAgent += " w=";
        this.userAgent += information[2];
        this.userAgent += " h=";
        this.userAgent += information[3];
        this.userAgent += " d=[";
        this.userAgent += information[5];
        this.userAgent += "] os=[";
        this.userAgent += information[6];
        this.userAgent += "] m=";
        this.userAgent += information[1];
        this.userAgent += " c=";
        this.userAgent += information[4];
        this.userAgent += " p=";
        this.userAgent += information[0];
        this.userAgent += " l=";
        this.userAgent += information[7];
        this.userAgent += " ram=";
        this.userAgent += information[8];
        this.userAgent += " rms=";
        this.userAgent += information[9];
        this.userAgent += ')';

        return this.userAgent;
    }

    /**
     * Falls back to the bytes of "52" when the cache holds no key.
     */
    private void initKeyBytes()
    {
        byte[] key = null;
        if ((key = ResponseCache.getInstance().getKeyData()) != null)
            this.keyBytes = key;
        else
            this.keyBytes = "52".getBytes();
    }

    /**
     * Static and reads the cache directly, so it ignores this.keyBytes. A key stored by
     * setKeyBytes reaches it through the cache write that setKeyBytes also performs.
     */
    public static byte[] getKeyBytes()
    {
        byte[] key = null;
        if ((key = ResponseCache.getInstance().getKeyData()) != null)
            return key;

        return "52".getBytes();
    }

    public final void setKeyBytes(byte[] kbz)
    {
        this.keyBytes = kbz;
        ResponseCache.getInstance().setKeyData(this.keyBytes);
    }

    private UrlEntry createUrlEntry(String scheme, String host, int port, String path, String file, String params, String query)
    {
        UrlEntry url = new UrlEntry();
        url.scheme = scheme;
        url.host = host;
        url.port = port;
        url.path = path;
        url.file = file;
        url.params = params;
        url.query = query;
        return url;
    }

    private UrlEntry parseUrl(String url)
    {
        UrlEntry u = new UrlEntry();
        u.port = -1;

        String s = url;
        int hostIndex = -1;

        if (-1 == (hostIndex = s.indexOf("://")))
            return null;

        u.scheme = url.substring(0, hostIndex + 3);
        s = s.substring(hostIndex + 3);
        int index = -1;
        if (-1 != (index = s.indexOf('/')))
        {
            u.host = s.substring(0, index);
            s = s.substring(index);
        }
        else
        {
            u.host = s;
            s = s.substring(s.length());
        }
        index = -1;

        if (-1 != (index = u.host.indexOf(':')))
        {
            u.port = Integer.parseInt(u.host.substring(index + 1));
            u.host = u.host.substring(0, index);
        }

        // An empty remainder becomes '/', so path always starts with '/' and file is always set
        // below, possibly to "".
        if (0 == s.length())
            s = "/";

        // The query is split off before params, so a ';' inside the query stays part of the query.
        if (-1 != (index = s.indexOf('?')))
        {
            u.query = s.substring(index);
            u.path = s.substring(0, index);
        }
        else {
            u.path = s;
        }

        if (-1 != (index = u.path.indexOf(';')))
        {
            u.params = u.path.substring(index);
            u.path = u.path.substring(0, index);
        }

        if (-1 != (index = u.path.lastIndexOf('/')))
        {
            u.file = u.path.substring(index + 1);
            u.path = u.path.substring(0, index + 1);
        }

        return u;
    }

    /**
     * Stores params to be appended to URLs on the current page's host and port whose path starts
     * with urlLoc. It returns false for a malformed urlLoc or when the current page is not http or
     * https.
     */
    public final boolean addUrlMapping(String urlLoc, String params)
    {
        int firstSlash = -1;
        int lastSlash = -1;
        if ((-1 == (firstSlash = urlLoc.indexOf('/'))) || (-1 == (lastSlash = urlLoc.lastIndexOf('/'))))
        {
            return false;
        }

        // Together with the index lookups, this accepts only strings that begin and end with '/',
        // such as '/app/' or '/', and rejects 'app/' and '/app'.
        if (1 + lastSlash - firstSlash != urlLoc.length()) {
            return false;
        }

        // The mapping takes its scheme, host and port from the URL currently loaded in
        // nodeManager.
        UrlEntry refUrl = parseUrl(this.nodeManager.currentUrl);

        if (null == refUrl)
            return false;

        if ((!refUrl.scheme.equals("http://")) && (!refUrl.scheme.equals("https://")))
            return false;

        // A missing port is recorded as 80 for both schemes, and rewriteUrl treats a URL with no
        // port as matching 80.
        if (-1 == refUrl.port) {
            refUrl.port = 80;
        }

        UrlEntry map = createUrlEntry(refUrl.scheme, refUrl.host, refUrl.port, urlLoc, null, params, null);

        if (null == map) {
            return false;
        }

        if (null == this.urlMappings)
            this.urlMappings = new Vector(1);

        // Any earlier mapping with the same host, port and path is removed, so the newest params
        // replace the old ones.
        UrlEntry existing = null;
        Enumeration e = this.urlMappings.elements();
        while (e.hasMoreElements()) {
            existing = (UrlEntry)e.nextElement();

            if ((map.host.equals(existing.host)) && (map.port == existing.port) && (map.path.equals(existing.path)))
            {
                this.urlMappings.removeElement(existing);
            }
        }

        this.urlMappings.addElement(map);

        return true;
    }

    /**
     * Only http and https URLs are rewritten, and only when a mapping exists for their host and
     * port with a path that prefixes theirs. Every other URL is returned as given.
     */
    public final String rewriteUrl(String url)
    {
        if (null == this.urlMappings) {
            return url;
        }
        UrlEntry best = null;
        UrlEntry mapping = null;
        UrlEntry parsed = parseUrl(url);

        if (null == parsed)
            return url;

        // URLs that already carry ';' params are left alone, so a URL that has been rewritten is
        // not rewritten again.
        if (((!parsed.scheme.equals("http://")) && (!parsed.scheme.equals("https://"))) || (null != parsed.params))
            return url;

        // pick the mapping with the longest path prefix for the same host and port
        Enumeration e = this.urlMappings.elements();
        while (e.hasMoreElements())
        {
            mapping = (UrlEntry)e.nextElement();
            // Port rule: the ports must be equal, or the URL has no port and the mapping's port is
            // 80.
            if ((!parsed.host.equals(mapping.host)) || ((parsed.port != -1 || 80 != mapping.port) && (parsed.port != mapping.port)) || (!parsed.path.startsWith(mapping.path)))
                continue;
            if (null == best)
            {
                best = mapping;
            }
            else if (mapping.path.length() > best.path.length())
                best = mapping;
        }

        if (null != best)
        {
            String result = "";

            if (parsed.scheme.equals("https://"))
                result = "https://";
            else
                result = "http://";
            result = result + best.host;
            if (80 != best.port)
                result = result + ":" + best.port;
            result = result + parsed.path + parsed.file + best.params;
            if (null != parsed.query)
                result = result + parsed.query;
            return result;
        }

        return url;
    }

    /**
     * Record layout: a marker byte, a short count, then per entry an int key length, the key bytes
     * and a short payload length, followed by all payloads in entry order. Each payload is loaded
     * into the live node matched to its key.
     */
    public final void loadRecord(int recordID, int recordModeIndex)
    {
        synchronized (recordLock)
        {
            byte[] rawRecord = null;
            DataInputStream dis = null;
            TypedValue[] n = null;
            int[] lengths = null;
            int head = 0;
            int count = 0;
            try
            {
                if ((rawRecord = ResponseCache.getInstance().loadBlock(recordID, recordModeIndex)) == null)
                    return;
            } catch (Exception e) {
                return;
            }
            try { dis = new DataInputStream(new ByteArrayInputStream(rawRecord));
                // records start with the marker byte 173
                head = dis.readByte() & 0xFF;
                if (head != 173)
                    return;
                // Every header entry is read first because the payloads follow only after the
                // whole header, which is why the lengths are collected.
                count = dis.readShort();
                n = new TypedValue[count];
                lengths = new int[count];
                for (int i = 0; i < n.length; i++) {
                    byte[] t = new byte[dis.readInt()];
                    dis.read(t);
                    n[i] = new TypedValue(t);
                    lengths[i] = dis.readShort();
                }

                for (int i = 0; i < n.length; i++) {
                    // Each stored key is matched to the current pipe's value through
                    // findCounterpart. Any exception while reading ends the load silently, and
                    // nodes loaded before it keep their new state.
                    Node tmpNode = LinkRegistry.getNode(this.nodeManager.findCounterpart(n[i]));
                    byte[] nBytes = new byte[lengths[i]];
                    dis.readFully(nBytes);
                    tmpNode.loadBytes(nBytes);
                }
                return;
            } catch (Exception e) {
            }
            finally {
                if (dis != null)
                    try { dis.close(); }
                    catch (Exception ea)
                    {
                    }
            }
        } }

    /**
     * Merges recordValues into the keys already stored under this ID, keeps only keys whose node
     * still has a counterpart in the pipe, and rewrites every payload from the nodes' current
     * state.
     */
    public final void saveRecord(int recordID, int recordModeIndex, TypedValue[] recordValues)
    {
        synchronized (recordLock)
        {
            byte[] rawRecord = null;
            DataInputStream dis = null;
            try
            {
                TypedValue.create();
                int count = 0;
                byte[] nBytes = null;
                TypedValue[] n = null;
                int nLen = 0;

                // An existing record's keys are read back and its payload lengths skipped; its
                // payloads are regenerated below rather than copied.
                if ((nBytes = ResponseCache.getInstance().loadBlock(recordID, recordModeIndex)) != null)
                {
                    dis = new DataInputStream(new ByteArrayInputStream(nBytes));
                    int i = dis.readByte() & 0xFF;
                    if (i != 173)
                        return;
                    count = dis.readShort();
                    // A stored record with no entries is treated as corrupt. The exception is
                    // swallowed below, so nothing is saved.
                    if (count <= 0) {
                        throw new Exception(new StringBuffer().append("Record is not empty but number node is wrong : ").append(count).toString());
                    }

                    if (recordValues != null)
                        nLen = recordValues.length + count;
                    else
                        nLen = count;
                    // n is sized for the old keys plus all new values, so appending at index fin
                    // stays in range.
                    n = new TypedValue[nLen];
                    nLen = count;

                    for (int j = 0; j < count; j++) {
                        byte[] t = new byte[dis.readInt()];
                        dis.read(t);
                        dis.readShort();
                        n[j] = new TypedValue(t);
                    }
                } else {
                    if (recordValues == null)
                        throw new Exception("No Record and parameter is null");
                    n = new TypedValue[recordValues.length];
                }

                Node tmp = null;

                int fin = count;
                int j;
                if (recordValues != null)
                {
                    // A new value is appended only if no stored key equals it and its node exists
                    // and is marked savable.
                    for (int i = 0; i < recordValues.length; i++)
                    {
                        int flag = 1;
                        for (j = 0; j < count; j++)
                            if (recordValues[i].equals(n[j]))
                            {
                                flag = 0;
                            }
                        if (flag == 1)
                        {
                            tmp = LinkRegistry.getNode(recordValues[i]);
                            if (tmp != null) {
                                if (tmp.savable) {
                                    n[fin++] = recordValues[i];
                                }
                            }
                        }
                    }
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(buffer);
                ByteArrayOutputStream bBuffer = new ByteArrayOutputStream();
                DataOutputStream bdos = new DataOutputStream(bBuffer);

                dos.writeByte(173);
                Vector vTmp = new Vector();
                // Entries with no counterpart in the current pipe are dropped, and the survivors
                // are compacted into the first length slots of n.
                for (int i = 0; i < fin; i++) {
                    if (this.nodeManager.findCounterpart(n[i]) != null)
                        vTmp.addElement(n[i]);
                }
                int length = vTmp.size();
                for (int i = 0; i < length; i++) {
                    n[i] = ((TypedValue)vTmp.elementAt(i));
                }
                dos.writeShort(length);

                // header entries first, the node payloads are appended after them
                for (int i = 0; i < length; i++) {
                    Node workNode = LinkRegistry.getNode(this.nodeManager.findCounterpart(n[i]));
                    if (workNode != null) {
                        byte[] nBytes2 = workNode.toBytes();
                        byte[] t = n[i].toBytes();
                        dos.writeInt(t.length);
                        dos.write(t);

                        // The payload length is written as a short, matching the readShort in
                        // loadRecord.
                        dos.writeShort((short)nBytes2.length);
                        bdos.write(nBytes2);
                    }
                }
                dos.write(bBuffer.toByteArray());
                rawRecord = buffer.toByteArray();
                dos.close();
                bdos.close();
                // The old block is deleted before saving, so the store keeps only the new record
                // under this ID.
                if (ResponseCache.getInstance().loadBlock(recordID, recordModeIndex) != null)
                {
                    ResponseCache.getInstance().deleteBlock(recordID, recordModeIndex);
                }
                ResponseCache.getInstance().saveBlock(recordID, recordModeIndex, rawRecord);
            } catch (Exception eg) {
            }
        }
    }

    /**
     * Removes the record through the cache without taking recordLock.
     */
    public static void clearRecord(int recordID, int recordModeIndex)
    {
        ResponseCache.getInstance().deleteBlock(recordID, recordModeIndex);
    }

    /**
     * Without a midlet, the message itself is returned as the answer.
     */
    public final String promptText(String title, String message)
    {
        if (this.midlet != null) {
            return this.midlet.promptText(title, message);
        }
        return message;
    }

    private void loadDocument(String doc) {
        this.nodeManager.showMessage(doc);
    }

    public final Object getCanvas()
    {
        if (this.midlet != null) {
            return this.midlet.getCanvas();
        }
        return null;
    }

    /**
     * ErrorRegistry gets the first chance to handle the code; unhandled codes go to the midlet as
     * event 2, which requires a midlet to be set.
     */
    public final void reportError(int code)
    {
        if (!ErrorRegistry.forScene(this).handleError(code))
            this.midlet.handleEvent(2, new Integer(code));
    }

    /**
     * Forwards the value as the event type with no payload, so a midlet must be set.
     */
    public final void notifyState(int value)
    {
        this.midlet.handleEvent(value, null);
    }

    /**
     * Thread body: each pass snapshots input, advances the scene, does periodic bookkeeping and
     * then sleeps for the rest of the frame period until stop clears running.
     */
    public final void run()
    {
        this.frameStart = 0L;
        this.frameElapsed = 0L;
        this.running = true;
        this.suspended = false;

        while (this.running) {
            try {
                // While suspended, the loop only yields and never sleeps, so it keeps polling.
                if (this.suspended)
                {
                    try
                    {
                        Thread.yield(); } catch (Exception e) {
                    }
                }
                else {
                    this.frameStart = now();

                    // Input is swapped in under lock, so a setter racing with this step lands
                    // either in this frame or wholly in the next.
                    synchronized (lock)
                    {
                        this.key = this.nextKey;
                        this.nextKey = 5;
                        this.currentPoint = this.pendingPoint;
                        this.pendingPoint = null;

                    }if (this.commandHandler != null)
                        this.commandHandler.updateDateTargets(this.frameStart);
                    this.nodeManager.tick();
                    // The snapshot is cleared right after tick, so getKey and getCurrentPoint
                    // report input only while the scene processes it.
                    clearKey();

                    clearCurrentPoint();

                    updateNodes();

                    // Throughput is sampled at most once per second, using the real elapsed
                    // interval.
                    if (this.frameStart - this.rateTime >= 1000) {
                        NetworkThroughputMonitor.getInstance().computeRate(this.frameStart - this.rateTime);
                        this.rateTime = this.frameStart;
                        if (this.commandHandler != null)
                            this.commandHandler.refreshUsage();
                    }
                    NetworkThroughputMonitor.getInstance().checkPerformance(this.frameStart);
                    PipeEventManager.getInstance().flushDeferred();
                    this.host.updateLights();

                    // With a midlet present and the host reporting disabled, the video rect (if
                    // any) and the host buffer are handed to the midlet as events 3 and 0.
                    if ((this.midlet != null) && (!this.host.isEnabled())) {
                        int[] touchInfo = this.host.getVideoRect();

                        if (touchInfo != null) {
                            System.arraycopy(touchInfo, 0, this.touchData, 0, 4);
                            this.midlet.handleEvent(3, this.touchData);
                        }

                        this.midlet.handleEvent(0, this.host.getBuffer());
                    }

                    this.frameElapsed = (now() - this.frameStart);
                    // Example: with the default 40 ms period, a frame that took 15 ms sleeps 25
                    // ms, while a frame over 40 ms starts the next one at once.
                    if (this.frameElapsed < frameMillis)
                        try
                        {
                            Thread.sleep(frameMillis - this.frameElapsed); } catch (InterruptedException e) {
                        }
                }
            } catch (Throwable e) {
                // Any Throwable in a frame is reported as error 1, and the loop carries on with
                // the next frame.
                reportError(1);
            }
        }

        // Reached only after stop clears running, and it is reported to the midlet as state 5.
        notifyState(5);
    }

    /**
     * Restores per-application settings: dispatcher state, frame period, usage flags, pending pipe
     * events, name, version and the media probe. The frame loop and the cache keep running, and
     * the language fields are not touched.
     */
    public final void reset()
    {
        if (this.commandHandler != null)
            this.commandHandler.reset();
        frameMillis = 40;
        this.memoryUsageOn = false;
        this.cacheUsageOn = false;
        PipeEventManager.getInstance().clearAll();
        this.applicationName = "";
        this.applicationVersion = "";
        MediaProbe.getInstance(this, this.host).close();
    }

    public final String getUserAgent() {
        return this.userAgent;
    }

    /**
     * Ends the loop after its current frame, then stops dispatcher services, flushes, prunes and
     * saves the cache before clearing its local data, closes the probe and shuts down the host
     * last.
     */
    public final void stop()
    {
        this.running = false;
        if (this.commandHandler != null)
            this.commandHandler.stopServices();
        ResponseCache.getInstance().flush();
        ResponseCache.getInstance().pruneStale();
        ResponseCache.getInstance().saveHeaders();
        ResponseCache.getInstance().clearLocal();
        MediaProbe.getInstance(this, this.host).close();
        this.host.shutdown();
    }

    public final int getSceneTime()
    {
        return this.nodeManager.elapsedTime;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Returns a fresh table each time, unlike dispatchCommand's shared one, and the command name
     * keeps its original case.
     */
    public final Hashtable parseCommand(String cmd)
    {
        Hashtable result = new Hashtable(4);
        parseQuery(cmd, result);
        return result;
    }

    /**
     * The ID is converted with the platform default charset and looked up among cached references.
     * A found but unbound entry yields null, the same as an unknown ID. Many callers below already
     * hold dataLock, which Java's reentrant monitors allow.
     */
    public final Node findNode(String key)
    {
        synchronized (this.nodeManager.dataLock)
        {
            TypedValue mID = this.nodeManager.findCachedRef(key.getBytes());
            if ((mID != null) && (mID.bound != null))
                return (Node)mID.bound;
        }
        return null;
    }

    /**
     * Uses findByKey, a different lookup from findNode, and returns the value itself rather than
     * its bound object. A null uri gives null.
     */
    private TypedValue findRecord(String uri) {
        TypedValue media = null;
        if (uri != null)
        {
            synchronized (this.nodeManager.dataLock) {
                media = this.nodeManager.findByKey(uri.getBytes());
            }
        }
        return media;
    }

    public final void setMuted(boolean muted)
    {
        this.host.setMuted(muted);
    }

    /**
     * For each timed node or placement with a bound player, placements push the player's drawn
     * flag to the host's visibility. The flag is then reset every frame, so visibility reflects
     * only whether drawn was set during the latest frame.
     */
    private void updateNodes() {
        if (this.engineContext.timedNodes != null) {
            Vector v = this.engineContext.timedNodes;
            for (int i = 0; i < v.size(); i++) {
                Node node = (Node)v.elementAt(i);
                PlayerListenerBase base = null;
                TypedValue value = null;
                if ((node instanceof TimedNode))
                    value = ((TimedNode)node).target;
                else if ((node instanceof ObjectPlacement)) {
                    value = ((ObjectPlacement)node).source;
                }

                if ((value == null) || (value.bound == null)) continue; base = (PlayerListenerBase)value.bound;
                if ((node instanceof ObjectPlacement)) {
                    this.host.setMediaVisible(base, base.drawn);
                }

                base.drawn = false;
            }
        }
    }

    /**
     * Unknown names return null; only a null name throws.
     */
    public final Integer getVariable(String name)
        throws Exception
    {
        if (name != null)
            return (Integer)this.variables.get(name);
        throw new Exception("Variable name is null");
    }

    /**
     * A null value makes Hashtable.put throw NullPointerException.
     */
    public final void setVariable(String name, Integer value)
        throws Exception
    {
        if (name != null)
            this.variables.put(name, value);
        else
            throw new Exception("Variable name is null");
    }

    /**
     * Attaches a new ResourceSampler to an animatable node. Negative param2 or param3 keep the
     * sampler's own maximum or interval. A missing node fails the type checks and ends in the
     * final exception.
     */
    public final void setProgressBar(String nodeID, String method, byte param1, int param2, int param3, byte phase, Object source)
        throws Exception
    {
        if (nodeID == null) {
            throw new Exception("setProgressBar(): sNodeID cannot be null");
        }
        Node node = findNode(nodeID);

        ResourceSampler sampler = new ResourceSampler(this, param1, null, method);
        if (source != null)
            sampler.handle = ((SensorReader)source);
        if (param2 >= 0)
            sampler.maximum = param2;
        if (param3 >= 0)
            sampler.interval = param3;
        sampler.mode = phase;

        if ((node instanceof ChainTrack))
            ((ChainTrack)node).sampler = sampler;
        else if ((node instanceof EnvelopeTrack))
            ((EnvelopeTrack)node).sampler = sampler;
        else if ((node instanceof ColorRamp))
            ((ColorRamp)node).sampler = sampler;
        else
            throw new Exception("setProgressBar(): sNodeID is not an animatable node");
    }

    // Detects a byte order mark and returns the bytes read past it that belong to the content.
    private byte[] readHeaderBytes(InputStream is)
        throws IOException
    {
        int numBytes = 4;
        byte[] head = new byte[numBytes];
        byte bomLength = 0;
        byte[] rest = null;
        // A read of -1 counts as zero bytes. Unread slots of head stay 0, and the checks below
        // never let that padding complete a mark longer than the bytes actually read.
        int i = Math.max(0, is.read(head, 0, head.length));

        if ((head[0] == -17) && (head[1] == -69) && (head[2] == -65))
        {
            this.encoding = "UTF-8";
            bomLength = 3;
        }
        else if ((head[0] == -2) && (head[1] == -1))
        {
            this.encoding = "UTF-16BE";
            bomLength = 2;
        }
        else if ((head[0] == -1) && (head[1] == -2) && ((i < 4) || (head[2] != 0) || (head[3] != 0)))
        {
            this.encoding = "UTF-16LE";
            bomLength = 2;
        }
        else if ((head[0] == 0) && (head[1] == 0) && (head[2] == -2) && (head[3] == -1))
        {
            this.encoding = "UTF-32BE";
            bomLength = 4;
        }
        else if ((head[0] == -1) && (head[1] == -2) && (head[2] == 0) && (head[3] == 0))
        {
            this.encoding = "UTF-32LE";
            bomLength = 4;
        }
        else
        {
            this.encoding = null;
            bomLength = 0;
        }

        // Returns the bytes read after the mark. For example, a UTF-16BE mark with 4 bytes read
        // returns the last 2. They have already been consumed from the stream, so the caller must
        // put them in front of the text.
        int skip = i - bomLength;
        rest = new byte[i - bomLength];
        if (skip > 0)
            System.arraycopy(head, i - skip, rest, 0, skip);
        return rest;
    }

    private InputStream openResource(String uri)
    {
        InputStream is = null;
        if (uri.startsWith("lres://"))
        {
            // keeps the leading '/' of the resource path
            String name = uri.substring(6, uri.length());
            is = this.host.openResource(name);
        }
        else if ((uri.endsWith(MediaProbe.PICTURE_SUFFIX)) || (uri.endsWith(MediaProbe.VIDEO_SUFFIX)))
        {
            this.loadedResource = this.host.readRecord(uri);
            byte[] bStr = (byte[])this.loadedResource;
            is = new ByteArrayInputStream(bStr);
        }
        else {
            this.loadedResource = ((DataSource)this.host.getStore()).open(uri, 0);
            is = ((DataSource)this.host.getStore()).openInputStream(this.loadedResource);
        }
        return is;
    }

    /**
     * Releases only the handle kept by the last openResource call through the record or store
     * paths.
     */
    private void releaseResource()
    {
        if (this.loadedResource != null)
            ((DataSource)this.host.getStore()).release(this.loadedResource);
    }

    /**
     * Works only on TextElement nodes. Every failure, including a null stream, ends in an
     * exception, and the detected encoding decodes both the leftover header bytes and the rest of
     * the stream.
     */
    private boolean setTextNode(Node node, String textFile)
        throws Exception, OutOfMemoryError
    {
        if ((node != null) && ((node instanceof TextElement)))
        {
            try
            {
                InputStream is = openResource(textFile);
                if (is != null)
                {
                    byte[] leading = readHeaderBytes(is);
                    InputStreamReader reader = null;
                    if (this.encoding != null)
                        reader = new InputStreamReader(is, this.encoding);
                    else {
                        reader = new InputStreamReader(is);
                    }
                    int oneByte = 0;
                    // Bytes consumed during mark detection are decoded first, so they are not lost
                    // from the start of the text.
                    StringBuffer sBuffer = new StringBuffer(this.encoding != null ? new String(leading, this.encoding) : new String(leading));
                    for (; oneByte != -1; 
                        sBuffer.append((char)oneByte))
                    {
                        if ((oneByte = reader.read()) == -1) {
                            break;
                        }

                        // CR LF becomes a single LF
                        if (oneByte == 13) {
                            int nextByte = reader.read();
                            if (nextByte == 10)
                                oneByte = 10;
                            else {
                                sBuffer.append((char)oneByte);
                                oneByte = nextByte;
                            }
                        }
                    }
                    ((TextElement)node).setText(sBuffer.toString());
                    is.close();
                    reader.close();
                    releaseResource();
                    return true;
                }
            } catch (Exception e) {
                throw new Exception("setTextNode(): Content error!");
            } catch (OutOfMemoryError iae) {
                throw new OutOfMemoryError("setTextNode(): Memory error!");
            }
        }
        throw new Exception("setTextNode(): Text node does not exist or Content error!");
    }

    /**
     * Reads the whole source in 1024-byte chunks, checks that the host can decode it, stores the
     * raw bytes on the URI's record value and makes that value the sprite's target. Works only on
     * SpriteObject nodes.
     */
    private boolean setBitmapMedia(Node node, String uri)
        throws Exception, OutOfMemoryError
    {
        if ((node != null) && ((node instanceof SpriteObject)))
        {
            try
            {
                InputStream is = openResource(uri);
                int numBytes = 1024;
                byte[] dataBuffer = new byte[numBytes];
                int i = 0;
                Object image = null;
                byte[] imageBytes = null;
                if (is != null)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while ((i = is.read(dataBuffer, 0, numBytes)) != -1)
                    {
                        baos.write(dataBuffer, 0, i);
                    }
                    imageBytes = baos.toByteArray();
                    try {
                        // The decoded image is used only to choose the event: 29 if the host built
                        // it and 30 if it returned null. A decode exception also sends 30 and
                        // aborts.
                        image = this.host.createImage(imageBytes, 0, imageBytes.length);
                        if (image != null)
                        {
                            PipeEventManager.getInstance().fireEvent((byte) 29, node.getData());
                        } else {
                            PipeEventManager.getInstance().fireEvent((byte) 30, node.getData());
                        }
                    }
                    catch (Exception e)
                    {
                        PipeEventManager.getInstance().fireEvent((byte) 30, node.getData());
                        throw new Exception("setBitmapMedia() : Content error");
                    }
                    catch (OutOfMemoryError ex) {
                        throw new OutOfMemoryError("setBitmapMedia() : Memory error");
                    } finally {
                        baos.close();
                        if (is != null) {
                            is.close();
                            is = null;
                        }
                        releaseResource();
                    }
                    // The raw bytes, not the image, are stored in a new Slot bound to the record
                    // value registered under the URI.
                    if (imageBytes != null) {
                        TypedValue value = findRecord(uri);

                        Slot bitmapData = new Slot();
                        value.bound = bitmapData;
                        bitmapData.bytes = imageBytes;
                        imageBytes = null;
                        System.gc();
                        ((SpriteObject)node).setTarget(value);
                        return true;
                    }
                }
            } catch (Exception e) {
                throw new Exception("setBitmapMedia() : Content error");
            }
        }
        throw new Exception("setBitmapMedia(): Bitmap node does not exist or Content error!");
    }

    /**
     * Points an ObjectPlacement or TimedNode at a new media URL, reusing its player where
     * possible, and marks the player ready.
     */
    private void setAvMedia(Node node, String mediaPath)
        throws Exception
    {
        if ((node != null) && (((node instanceof ObjectPlacement)) || ((node instanceof TimedNode))))
        {
            TypedValue mID = null;
            PlayerListenerBase oldListener = null;
            if ((node instanceof ObjectPlacement))
            {
                mID = ((ObjectPlacement)node).source;
            }
            else mID = ((TimedNode)node).target;

            // If the node's current value has no player yet, the value registered under the media
            // path is used instead.
            if (mID.bound == null)
                mID = findRecord(mediaPath);
            if ((!mediaPath.startsWith("lres://")) && (!mediaPath.startsWith("http://")) && (!mediaPath.startsWith("rtsp://")) && (!mediaPath.startsWith("file:///")))
                mediaPath = new StringBuffer().append("file:///").append(mediaPath).toString();
            oldListener = (PlayerListenerBase)mID.bound;
            if (oldListener != null) {
                // Any existing player is sent command 3 before its URL is replaced.
                this.host.sendMediaCommand(oldListener, (byte)3, -1L);
            }
            // A MediaPlayerListener is reused with the new URL. Any other listener type, or no
            // listener, is replaced by a new MediaPlayerListener.
            if ((oldListener instanceof MediaPlayerListener))
                ((MediaPlayerListener)oldListener).url = mediaPath;
            else mID.bound = new MediaPlayerListener(mediaPath, mID);
            if ((node instanceof ObjectPlacement))
                ((ObjectPlacement)node).setSource(mID);
            else {
                ((TimedNode)node).setTarget(mID);
            }
            ((PlayerListenerBase)mID.bound).setReady();
        } else {
            throw new Exception("setAVMeida(): AV node does not exist!");
        }
    }

    /**
     * Binds the tool to the current midlet and host, wrapping any failure in an Exception that
     * carries the original message.
     */
    public final void initBrowserTool(MediaBinding tool)
        throws Exception
    {
        if (tool == null) {
            throw new Exception("initBrowserToolInstance(): tool can't be null!");
        }
        try
        {
            tool.bind(this.midlet, this.host);
        } catch (Exception e) {
            throw new Exception(new StringBuffer().append("createBrowserToolInstance(): the requested tool does not exist! : ").append(e.toString()).toString());
        }
    }

    public final boolean isEnabled()
    {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public final String getLanguage() {
        return this.language;
    }

    public final String getApplicationLanguage()
    {
        return this.applicationLanguage;
    }

    public final void setApplicationLanguage(String language)
    {
        this.applicationLanguage = language;
    }

    public final void setApplicationName(String name)
    {
        this.applicationName = name;
    }

    public final String getApplicationName()
    {
        return this.applicationName;
    }

    public final void setApplicationVersion(String version)
    {
        this.applicationVersion = version;
    }

    public final String getApplicationVersion()
    {
        return this.applicationVersion;
    }

    /**
     * Unknown IDs and nodes that are not FormRequest are ignored silently.
     */
    public final void addNodeItems(String nodeID, String[] itemIDs)
    {
        FormRequest kNode = null;
        Node node = null;
        if ((node = findNode(nodeID)) == null) {
            return;
        }

        if ((node instanceof FormRequest))
            kNode = (FormRequest)node;
        if (itemIDs != null)
            for (int i = 0; i < itemIDs.length; i++)
                if (kNode != null)
                    kNode.addFormKey(itemIDs[i]);
    }

    /**
     * Uses integer division: 30 gives 33 ms, any rate above 1000 gives 0 (no sleeping), and 0 is
     * ignored.
     */
    public final void setFrameRate(int frameRate)
    {
        if (frameRate != 0)
            frameMillis = 1000 / frameRate;
    }

    /**
     * Throws for an unknown or unbound ID rather than returning false.
     */
    public final boolean isNodeActive(String nodeID)
        throws Exception
    {
        if (nodeID == null) {
            throw new Exception("getNodeActivity(): sNodeID can't be null!");
        }
        synchronized (this.nodeManager.dataLock) {
            TypedValue mID = this.nodeManager.findCachedRef(nodeID.getBytes());
            if ((mID != null) && (mID.bound != null))
                return ((Node)mID.bound).enabled;
        }
        throw new Exception("getNodeActivity(): the requested node ID does not exist!");
    }

    /**
     * Unlike setNodeTime, this sets a fixed start value of -17 instead of a time relative to the
     * scene clock.
     */
    public final void startNode(String nodeID)
        throws Exception
    {
        if (nodeID == null) {
            throw new Exception("startNode(): sNodeID can't be null!");
        }
        Node snode = null;
        synchronized (this.nodeManager.dataLock) {
            snode = findNode(nodeID);
            if (snode != null)
                snode.setStartTime(-17);
            else
                throw new Exception("startNode(): the requested node ID does not exist!");
        }
    }

    public final void setNodeActivity(String nodeID, boolean val)
        throws Exception
    {
        if (nodeID == null) {
            throw new Exception("setNodeActivity(): sNodeID can't be null!");
        }
        synchronized (this.nodeManager.dataLock) {
            TypedValue mID = this.nodeManager.findCachedRef(nodeID.getBytes());
            if ((mID != null) && (mID.bound != null))
                ((Node)mID.bound).setEnabled(val);
            else
                throw new Exception("setNodeActivity(): the requested node ID does not exist!");
        }
    }

    /**
     * The text and shape colour accessors share one pattern. A null ID, a missing node and a node
     * of the wrong type each throw their own Exception, and the lookup and the access happen
     * within one hold of dataLock.
     */
    public final String getTextContent(String nodeID) throws Exception
    {
        Node node = null;
        if (nodeID == null) {
            throw new Exception("getTextContent(): sNodeID can't be null!");
        }
        synchronized (this.nodeManager.dataLock) {
            TypedValue mID = this.nodeManager.findCachedRef(nodeID.getBytes());
            if ((mID != null) && (mID.bound != null)) {
                node = (Node)mID.bound;
                if ((node instanceof TextElement))
                    return ((TextElement)node).text;
                throw new Exception("getTextContent(): the targeted node is not a Text node!");
            }
            throw new Exception("getTextContent(): the requested node ID does not exist!");
        }
    }

    public final void setTextContent(String nodeID, String content) throws Exception
    {
        Node node = null;
        if ((nodeID == null) || (content == null)) {
            throw new Exception("setTextContent: sNodeID and sContent can't be null!");
        }
        synchronized (this.nodeManager.dataLock) {
            TypedValue mID = this.nodeManager.findCachedRef(nodeID.getBytes());
            if ((mID != null) && (mID.bound != null)) {
                node = (Node)mID.bound;
                if ((node instanceof TextElement))
                    ((TextElement)node).setText(content);
                else
                    throw new Exception("setTextContent(): the targeted node is not a Text node!");
            }
            else
                throw new Exception("setTextContent(): the requested node ID does not exist!");
        }
    }

    public final int getTextColor(String nodeID)
        throws Exception
    {
        Node node = null;
        if (nodeID == null) {
            throw new Exception("getTextColor(): sNodeID can't be null!");
        }
        synchronized (this.nodeManager.dataLock) {
            TypedValue mID = this.nodeManager.findCachedRef(nodeID.getBytes());
            if ((mID != null) && (mID.bound != null)) {
                node = (Node)mID.bound;
                if ((node instanceof TextElement))
                    return ((TextElement)node).color;
                throw new Exception("getTextColor(): the targeted node is not a Text node!");
            }
            throw new Exception("getTextColor(): the requested node ID does not exist!");
        }
    }

    public final void setTextColor(String nodeID, int color)
        throws Exception
    {
        Node node = null;
        if (nodeID == null) {
            throw new Exception("setTextColor(): sNodeID can't be null!");
        }
        synchronized (this.nodeManager.dataLock) {
            TypedValue mID = this.nodeManager.findCachedRef(nodeID.getBytes());
            if ((mID != null) && (mID.bound != null)) {
                node = (Node)mID.bound;
                if ((node instanceof TextElement))
                    ((TextElement)node).setColor(color);
                else
                    throw new Exception("setTextColor(): the targeted node is not a Text node!");
            }
            else
                throw new Exception("setTextColor(): the requested node ID does not exist!");
        }
    }

    public final int getShapeColor(String nodeID)
        throws Exception
    {
        Node node = null;
        if (nodeID == null) {
            throw new Exception("getShapeColor(): sNodeID can't be null!");
        }
        synchronized (this.nodeManager.dataLock) {
            TypedValue mID = this.nodeManager.findCachedRef(nodeID.getBytes());
            if ((mID != null) && (mID.bound != null)) {
                node = (Node)mID.bound;
                if ((node instanceof PointCurve))
                    return ((PointCurve)node).color;
                throw new Exception("getShapeColor(): the targeted node is not a Shape node!");
            }
            throw new Exception("getShapeColor(): the requested node ID does not exist!");
        }
    }

    public final void setShapeColor(String nodeID, int color)
        throws Exception
    {
        Node node = null;
        if (nodeID == null) {
            throw new Exception("setShapeColor(): sNodeID can't be null!");
        }
        synchronized (this.nodeManager.dataLock) {
            TypedValue mID = this.nodeManager.findCachedRef(nodeID.getBytes());
            if ((mID != null) && (mID.bound != null)) {
                node = (Node)mID.bound;
                if ((node instanceof PointCurve))
                    ((PointCurve)node).setColor(color);
                else
                    throw new Exception("setShapeColor(): the targeted node is not a Shape node!");
            }
            else
                throw new Exception("setShapeColor(): the requested node ID does not exist!");
        }
    }

    /**
     * Returns false for an unknown ID and throws only for a null one.
     */
    public final boolean setRepeatEvent(String nodeID)
        throws Exception
    {
        Node node = null;
        if (nodeID != null) {
            node = findNode(nodeID);
            if (node != null) {
                node.markStale();
                return true;
            }
            return false;
        }
        throw new Exception("setRepeatEvent(): the requested node ID does not exist!");
    }

    /**
     * Unknown IDs and non-text nodes are ignored silently; only a null ID throws.
     */
    public final void setRepeatBBEvent(String nodeID)
        throws Exception
    {
        TextElement textNode = null;
        if (nodeID != null)
        {
            Node node = findNode(nodeID);
            if ((node instanceof TextElement))
                textNode = (TextElement)node;
            if (textNode != null)
                textNode.markHintsStale();
        }
        else {
            throw new Exception("setRepeatBBEvent(): the requested node ID does not exist!");
        }
    }

    /**
     * Chooses a loader by node type, checking SpriteObject first, then TimedNode or
     * ObjectPlacement, then TextElement. Every loader failure becomes IllegalArgumentException,
     * memory failure becomes OutOfMemoryError, and a missing node or null URI becomes
     * NullPointerException.
     */
    public final void setSourceMedia(String nodeID, String uri)
        throws NullPointerException, IllegalArgumentException, OutOfMemoryError
    {
        boolean missing = false;
        boolean contentError = false;
        boolean memoryError = false;

        Node node = findNode(nodeID);

        if ((node == null) || (uri == null))
        {
            missing = true;
        }
        else
            try
            {
                if ((node instanceof SpriteObject))
                {
                    setBitmapMedia(node, uri);
                }
                else if (((node instanceof TimedNode)) || ((node instanceof ObjectPlacement)))
                {
                    setAvMedia(node, uri);
                }
                else if ((node instanceof TextElement))
                {
                    setTextNode(node, uri);
                } else
                    contentError = true;
            }
            catch (Exception e)
            {
                contentError = true;
            }
            catch (OutOfMemoryError omex)
            {
                memoryError = true;
            }
        if (missing) {
            throw new NullPointerException("setSourceMedia(): Node or Source cannot be null");
        }
        if (contentError) {
            throw new IllegalArgumentException("setSourceMedia(): content error (wrong node or wrong media)");
        }
        if (memoryError)
            throw new OutOfMemoryError("setSourceMedia(): Not enough memory");
    }

    public static void setVerbose(boolean v)
    {
        verbose = v;
    }

    public static boolean isVerbose() {
        return verbose;
    }

    /**
     * Returns the node's own points Vector rather than a copy, so the caller's changes reach the
     * shape without holding dataLock.
     */
    public final Vector getShapePoints(String nodeID)
    {
        if (nodeID == null)
            return null;
        Node node = null;

        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof PointCurve))
                return ((PointCurve)node).points;
        }
        return null;
    }

    /**
     * Returns false, changing nothing, for a null ID or a node that is not a PointCurve.
     */
    public final boolean setShapePoints(String nodeID, Vector points)
    {
        if (nodeID == null)
            return false;
        Node node = null;

        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof PointCurve)) {
                ((PointCurve)node).setPointList(points);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the width and height into the first two slots, so the array needs at least two
     * entries.
     */
    public final void getSceneSize(int[] fixedSizePort)
    {
        fixedSizePort[0] = FixedMath.toFixed(this.nodeManager.canvasWidth);
        fixedSizePort[1] = FixedMath.toFixed(this.nodeManager.canvasHeight);
    }

    public final void getMediaSize(int[] fixedSizeDevice)
    {
        fixedSizeDevice[0] = FixedMath.toFixed(this.host.getScreenWidth());
        fixedSizeDevice[1] = FixedMath.toFixed(this.host.getScreenHeight());
    }

    /**
     * Example: with elapsedTime 5000 and an increment of 200, the node's start time becomes 5200.
     */
    public final boolean setNodeTime(String nodeID, int timeIncrement)
    {
        if (nodeID == null)
            return false;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if (node != null) {
                node.setStartTime(this.nodeManager.elapsedTime + timeIncrement);
                return true;
            }
        }
        return false;
    }

    /**
     * The first matching type wins, so the order of these checks decides the code when a node is
     * an instance of more than one listed class. A null ID, a missing node or no match gives -1.
     */
    public final int getNodeType(String nodeID)
    {
        if (nodeID == null)
            return -1;
        Node node = null;
        int nodeType = -1;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if (node != null) {
                if ((node instanceof TextElement))
                    nodeType = 1;
                else if ((node instanceof PointCurve))
                    nodeType = 2;
                else if ((node instanceof FormRequest))
                    nodeType = 3;
                else if ((node instanceof Sprite))
                    nodeType = 4;
                else if ((node instanceof ObjectPlacement))
                    nodeType = 5;
                else if ((node instanceof SpriteObject))
                    nodeType = 6;
                else if ((node instanceof TimedNode))
                    nodeType = 7;
                else if ((node instanceof EnvelopeTrack))
                    nodeType = 8;
                else if ((node instanceof ChainTrack))
                    nodeType = 9;
                else if ((node instanceof ColorRamp))
                    nodeType = 10;
                else if ((node instanceof ReferenceNode))
                    nodeType = 11;
                else if ((node instanceof PayloadBlock))
                    nodeType = 12;
                else if ((node instanceof FrameSequencer))
                    nodeType = 13;
                else if ((node instanceof TextAction))
                    nodeType = 14;
                else if ((node instanceof ScrollAnimation))
                    nodeType = 15;
            }
        }
        return nodeType;
    }

    public final boolean hasNode(String nodeID)
    {
        if (nodeID == null)
            return false;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
        }
        return node != null;
    }

    /**
     * Fills in the width and height through FixedMath.toFixed. It returns false and leaves
     * position untouched when the node is missing or is not text.
     */
    public final boolean getTextPosition(String nodeID, int[] position)
    {
        if (nodeID == null)
            return false;
        TextElement textNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof TextElement)) {
                textNode = (TextElement)node;
                position[0] = FixedMath.toFixed(textNode.width);
                position[1] = FixedMath.toFixed(textNode.height);
                return true;
            }
        }
        return false;
    }

    /**
     * Divides by 4096 with Java integer division, which truncates toward zero: 10240 gives 2 and
     * -6144 gives -1.
     */
    public final boolean setTextPosition(String nodeID, int[] xyPos)
    {
        if (nodeID == null)
            return false;
        TextElement textNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof TextElement)) {
                textNode = (TextElement)node;
                textNode.width = (xyPos[0] / 4096);
                textNode.height = (xyPos[1] / 4096);
                return true;
            }
        }
        return false;
    }

    /**
     * Boxes the PointCurve's lineColor. A null ID, a missing node or another node type gives null.
     */
    public final Integer getShapeX(String nodeID)
    {
        if (nodeID == null)
            return null;
        PointCurve shapeNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof PointCurve)) {
                shapeNode = (PointCurve)node;
                return new Integer(shapeNode.lineColor);
            }
        }
        return null;
    }

    public final boolean setShapeX(String nodeID, int xPos)
    {
        if (nodeID == null)
            return false;
        PointCurve shapeNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof PointCurve)) {
                shapeNode = (PointCurve)node;
                shapeNode.setLineColor(xPos);
                return true;
            }
        }
        return false;
    }

    public final Integer getShapeY(String nodeID)
    {
        if (nodeID == null)
            return null;
        PointCurve shapeNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof PointCurve)) {
                shapeNode = (PointCurve)node;
                return new Integer(shapeNode.lineWidth);
            }
        }
        return null;
    }

    /**
     * Assigns lineWidth directly, with no setter call.
     */
    public final boolean setShapeY(String nodeID, int yPos)
    {
        if (nodeID == null)
            return false;
        PointCurve shapeNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof PointCurve)) {
                shapeNode = (PointCurve)node;
                shapeNode.lineWidth = yPos;
                return true;
            }
        }
        return false;
    }

    public final boolean isShapeFilled(String nodeID)
    {
        if (nodeID == null)
            return false;
        PointCurve shapeNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof PointCurve)) {
                shapeNode = (PointCurve)node;
                return shapeNode.filled;
            }
        }
        return false;
    }

    public final boolean setShapeFilled(String nodeID, boolean isFilled)
    {
        if (nodeID == null)
            return false;
        PointCurve shapeNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof PointCurve)) {
                shapeNode = (PointCurve)node;
                shapeNode.filled = isFilled;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the FormRequest's url field, or null for any other node.
     */
    public final String getListLabel(String nodeID)
    {
        if (nodeID == null)
            return null;
        FormRequest listNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof FormRequest)) {
                listNode = (FormRequest)node;
                return listNode.url;
            }
        }
        return null;
    }

    public final boolean setListLabel(String nodeID, String labelText)
    {
        if (nodeID == null)
            return false;
        FormRequest listNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof FormRequest)) {
                listNode = (FormRequest)node;
                listNode.setUrl(labelText);
                return true;
            }
        }
        return false;
    }

    /**
     * Copies eventCodes into a new int array, so every element must be an Integer.
     */
    public final int[] getListSelection(String nodeID)
    {
        if (nodeID == null)
            return null;
        FormRequest listNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof FormRequest)) {
                listNode = (FormRequest)node;
                Vector eventCodes = listNode.eventCodes;
                int[] selectionCodes = new int[eventCodes.size()];
                for (int i = 0; i < eventCodes.size(); i++)
                    selectionCodes[i] = ((Integer)eventCodes.elementAt(i)).intValue();
                return selectionCodes;
            }
        }
        return null;
    }

    /**
     * Replaces the vector wholesale. A null selectionCodes on a list node throws
     * NullPointerException inside dataLock.
     */
    public final boolean setListSelection(String nodeID, int[] selectionCodes)
    {
        if (nodeID == null) {
            return false;
        }
        FormRequest listNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof FormRequest)) {
                listNode = (FormRequest)node;
                Vector eventCodes = new Vector();
                for (int i = 0; i < selectionCodes.length; i++) {
                    eventCodes.addElement(new Integer(selectionCodes[i]));
                }
                listNode.eventCodes = eventCodes;
                return true;
            }
        }
        return false;
    }

    /**
     * Boxes the Sprite's rotation, or returns null when the node is missing or not a Sprite.
     */
    public final Integer getWindowValue(String nodeID)
    {
        if (nodeID == null)
            return null;
        Sprite group = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof Sprite)) {
                group = (Sprite)node;
                return new Integer(group.rotation);
            }
        }
        return null;
    }

    public final boolean setWindowValue(String nodeID, int windowLabel)
    {
        if (nodeID == null)
            return false;
        Sprite group = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof Sprite)) {
                group = (Sprite)node;
                group.setRotation(windowLabel);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the sprite's origin into rel, or (0,0) when it has none.
     */
    public final boolean getWindowBounds(String nodeID, int[] rel)
    {
        if (nodeID == null)
            return false;
        Sprite group = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof Sprite)) {
                group = (Sprite)node;
                if (group.origin != null) {
                    rel[0] = group.origin.x;
                    rel[1] = group.origin.y;
                } else {
                    rel[0] = 0;
                    rel[1] = 0;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Like setWindowSize and setWindowOrigin below, this wraps the first two array entries in a
     * new Point.
     */
    public final boolean setWindowPosition(String nodeID, int[] rel)
    {
        if (nodeID == null)
            return false;
        Sprite group = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof Sprite)) {
                group = (Sprite)node;
                group.setPosition(new Point(rel[0], rel[1]));
                return true;
            }
        }
        return false;
    }

    public final boolean setWindowSize(String nodeID, int[] relSize)
    {
        if (nodeID == null)
            return false;
        Sprite group = null;
        Node node = null;

        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof Sprite)) {
                group = (Sprite)node;
                group.setScale(new Point(relSize[0], relSize[1]));
                return true;
            }
        }
        return false;
    }

    public final boolean setWindowOrigin(String nodeID, int[] mediaStartPos)
    {
        if (nodeID == null)
            return false;
        Sprite group = null;
        Node node = null;

        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof Sprite)) {
                group = (Sprite)node;
                group.setOrigin(new Point(mediaStartPos[0], mediaStartPos[1]));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the six Context fields in the order m00, m01, m10, m11, tx, ty.
     */
    public final int[] getWindowBox(String nodeID)
    {
        if (nodeID == null)
            return null;
        Sprite group = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof Sprite)) {
                group = (Sprite)node;
                Context b = group.context;
                return new int[] { b.m00, b.m01, b.m10, b.m11, b.tx, b.ty };
            }
        }
        return null;
    }

    /**
     * Expects the six-entry layout that getWindowBox returns and passes the entries to the Context
     * constructor in the order 0, 1, 4, 2, 3, 5. A shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public final boolean setWindowBox(String nodeID, int[] i)
    {
        if (nodeID == null)
            return false;
        Sprite group = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof Sprite)) {
                group = (Sprite)node;
                Context nBounds = new Context(i[0], i[1], i[4], i[2], i[3], i[5]);

                group.setContext(nBounds);
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the placement's scaleX and scaleY into size.
     */
    public final boolean getMediaBounds(String nodeID, int[] size)
    {
        if (nodeID == null)
            return false;
        ObjectPlacement placement = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof ObjectPlacement)) {
                placement = (ObjectPlacement)node;
                size[0] = placement.scaleX;
                size[1] = placement.scaleY;
                return true;
            }
        }
        return false;
    }

    public final boolean setMediaPosition(String nodeID, int[] pos)
    {
        if (nodeID == null)
            return false;
        ObjectPlacement placement = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof ObjectPlacement)) {
                placement = (ObjectPlacement)node;
                placement.setScale(new Point(pos[0], pos[1]));
                return true;
            }
        }
        return false;
    }

    public final Integer getMediaRotation(String nodeID)
    {
        if (nodeID == null)
            return null;
        ObjectPlacement placement = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof ObjectPlacement)) {
                placement = (ObjectPlacement)node;
                return new Integer(placement.anchor);
            }
        }
        return null;
    }

    public final boolean setMediaRotation(String nodeID, int rotation)
    {
        if (nodeID == null)
            return false;
        ObjectPlacement placement = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof ObjectPlacement)) {
                placement = (ObjectPlacement)node;
                placement.setAlignment(rotation);
                return true;
            }
        }
        return false;
    }

    public final boolean getMediaOffset(String nodeID, int[] offsets)
    {
        if (nodeID == null)
            return false;
        ObjectPlacement placement = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof ObjectPlacement)) {
                placement = (ObjectPlacement)node;
                // The offsets are converted with FixedMath.toFixed here, while setMediaOffset
                // divides by 4096 with truncation toward zero.
                offsets[0] = FixedMath.toFixed(placement.offsetX);
                offsets[1] = FixedMath.toFixed(placement.offsetY);
                return true;
            }
        }
        return false;
    }

    public final boolean setMediaOffset(String nodeID, int[] offsets)
    {
        if (nodeID == null)
            return false;
        ObjectPlacement placement = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof ObjectPlacement)) {
                placement = (ObjectPlacement)node;
                placement.setOffset(offsets[0] / 4096, offsets[1] / 4096);
                return true;
            }
        }
        return false;
    }

    public final boolean getBitmapSize(String nodeID, int[] size)
    {
        if (nodeID == null)
            return false;
        SpriteObject bitmap = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof SpriteObject)) {
                bitmap = (SpriteObject)node;
                size[0] = bitmap.scaleX;
                size[1] = bitmap.scaleY;
                return true;
            }
        }
        return false;
    }

    public final boolean setBitmapSize(String nodeID, int[] dstSize)
    {
        if (nodeID == null)
            return false;
        SpriteObject bitmap = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof SpriteObject)) {
                bitmap = (SpriteObject)node;
                bitmap.setScale(new Point(dstSize[0], dstSize[1]));
                return true;
            }
        }
        return false;
    }

    public final Integer getBitmapRotation(String nodeID)
    {
        if (nodeID == null)
            return null;
        SpriteObject bitmap = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof SpriteObject)) {
                bitmap = (SpriteObject)node;
                // The getter converts rotation with FixedMath.toFixed, while setBitmapRotation
                // passes its argument straight to setRotation.
                return new Integer(FixedMath.toFixed(bitmap.rotation));
            }
        }
        return null;
    }

    public final boolean setBitmapRotation(String nodeID, int rotation)
    {
        if (nodeID == null)
            return false;
        SpriteObject bitmap = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof SpriteObject)) {
                bitmap = (SpriteObject)node;
                bitmap.setRotation(rotation);
                return true;
            }
        }
        return false;
    }

    public final String getLabelText(String nodeID)
    {
        if (nodeID == null)
            return null;
        TextAction textAction = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof TextAction)) {
                textAction = (TextAction)node;
                return textAction.text;
            }
        }
        return null;
    }

    public final boolean setTextFlag(String nodeID, int flag)
    {
        if (nodeID == null)
            return false;
        TextElement textNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof TextElement)) {
                textNode = (TextElement)node;
                return textNode.applyFlags(flag);
            }
        }
        return false;
    }

    /**
     * Returns 0 both for a missing node and for a text node whose encoded flags are 0.
     */
    public final int getTextFlag(String nodeID)
    {
        if (nodeID == null)
            return 0;
        TextElement textNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof TextElement)) {
                textNode = (TextElement)node;
                return textNode.encodeFlags();
            }
        }
        return 0;
    }

    /**
     * VALUE sets and DELTA adds; any other op keeps the value but still marks it changed and
     * reapplies it. The result is clamped to 0..100: for example, 90 with DELTA 25 gives 100.
     */
    public final void adjustBrightness(String op, int value)
    {
        this.brightnessChanged = true;

        if (op.equals("VALUE"))
            this.brightness = value;
        else if (op.equals("DELTA")) {
            this.brightness += value;
        }
        if (this.brightness < 0)
            this.brightness = 0;
        if (this.brightness > 100)
            this.brightness = 100;
        this.host.setLightLevel(this.brightness);
    }

    /**
     * Reapplies the level only after adjustBrightness has run at least once. setBrightness alone
     * neither marks it changed nor reaches the host.
     */
    public final void applyBrightness() {
        if (this.brightnessChanged)
            this.host.setLightLevel(this.brightness);
    }

    public final void setBrightness(int val) {
        this.brightness = val;
    }

    public final int getBrightness() {
        return this.brightness;
    }

    public final void setLastEvent(byte event) {
        this.lastEvent = event;
    }

    public final byte getLastEvent() {
        return this.lastEvent;
    }

    public final void setBackgroundColor(int val) {
        this.backgroundColor = val;
    }

    public final int getBackgroundColor() {
        return this.backgroundColor;
    }

    public final boolean launchUrl(String url, boolean quit)
    {
        return this.host.launchUrl(url, quit);
    }

    public final void stopPipe()
    {
        this.nodeManager.stopPipe();
    }

    /**
     * Requires a midlet, because the request is passed straight to it.
     */
    public final void startInputText(String target, String onSubmit, String onChange)
        throws Exception
    {
        this.midlet.requestInput(target, onSubmit, onChange);
    }

    public final void stopInputText()
    {
        this.midlet.submitInput();
    }
}
