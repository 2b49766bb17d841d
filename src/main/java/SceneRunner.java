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

public final class SceneRunner implements Runnable
{
    public MidletPlatform host = null;
    public RichMedia mediaListener = null;
    private int nextDelay = 5;
    private int delay = 5;
    private Position pendingPoint = null;
    private Position currentPoint = null;
    public FrameSequencer sceneRoot;
    private static final Object lock = new Object();
    private boolean enabled = true;
    private int offsetX;
    private int offsetY;
    public int scale;
    private int mode;
    private int capacity = 128;
    public int[] pointXs = new int[this.capacity];
    public int[] pointYs = new int[this.capacity];
    public boolean autoRefresh = false;
    public boolean paused = false;
    private static String unreservedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789$-_.!*'(),";
    private static String reservedChars = ";/?:@=&";
    private Hashtable commandParams = new Hashtable(4);
    private CommandDispatcher commandHandler = null;
    public String userAgent = null;
    private long rateTime = 0L;
    private byte[] keyBytes = null;
    private Vector urlMappings = null;
    private static final Object recordLock = new Object();
    private static int frameMillis = 40;
    public ContentPipe nodeManager;
    private LinkRegistry engineContext;
    private int[] statsBuffer = { 0, 0, 0, 0 };
    private long frameStart = 0L;
    public long frameElapsed = 0L;
    private boolean running;
    private boolean suspended;
    private Hashtable variables = new Hashtable();
    private String encoding = null;
    private Object loadedResource = null;
    private String language = "";
    public String sessionId = "";
    public String kbzParam = "";
    public String extraParam = "";
    private static boolean verbose = true;
    private int progress = 100;
    private boolean progressChanged = false;
    public byte quality = 0;
    public int backgroundColor = -15204352;

    /** Parsed pieces of a URL: scheme, host, port, path, file, ";" params and "?" query. */
    private static final class UrlEntry
    {
        public String scheme;
        public String host;
        public int port;
        public String path;
        public String file;
        public String params;
        public String query;
    }

    public static SceneRunner launch(MidletPlatform host)
    {
        SceneRunner runner = new SceneRunner(host);
        return runner;
    }

    private SceneRunner(MidletPlatform host)
    {
        this.host = host;
        this.engineContext = new LinkRegistry();
        this.engineContext.runner = this;
        this.engineContext.platform = host;
        this.nodeManager = new ContentPipe(this.engineContext);
        this.engineContext.pipe = this.nodeManager;
        StreamDownloader.getInstance().configure(this, host);
        PipeEventManager.getInstance().pipeListener = this;
        if (ResponseCache.getInstance().init(host, this.nodeManager) != 0) {
            ResponseCache.getInstance().pruneRecords();
        }
        initKeyBytes();
        if (ResponseCache.getInstance().loadHeaders() == 3) {
            ResponseCache.getInstance().cleanDownloads();
        }
        String blank = host.getBlankString();
        if (blank != null) {
            loadDocument(blank);
        }
        if (this.commandHandler == null) {
            this.commandHandler = host.getSession();
            this.commandHandler.bind(this, host);
        }
        this.language = host.getLocale();
        if (this.language == null)
            this.language = "";
    }

    public final void setNextDelay(int ms)
    {
        synchronized (lock)
        {
            this.nextDelay = ms;
        }
    }

    public final void setPendingPoint(Position point)
    {
        switch (this.mode)
        {
        case 0:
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

    public final void setMediaListener(RichMedia listener)
    {
        this.mediaListener = listener;
    }

    public final int getDelay()
    {
        synchronized (lock)
        {
            return this.delay;
        }
    }

    private void resetDelay()
    {
        synchronized (lock)
        {
            this.delay = 5;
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
            this.pointXs = new int[this.capacity = 128];
        }
        this.pointYs = new int[this.capacity];
        return false;
    }

    public final void commitPoints(int numPoints)
    {
        this.host.fillPolygon(this.pointXs, this.pointYs, numPoints);
    }

    public final void submitPoints(int numPoints)
    {
        this.host.drawPolygon(this.pointXs, this.pointYs, numPoints);
    }

    public final void submitPointsAt(int numPoints)
    {
        this.host.drawPolygon(this.pointXs, this.pointYs, numPoints);
    }

    public final void setAutoRefresh(boolean auto)
    {
        this.autoRefresh = auto;
    }

    public final void setPaused(boolean pause)
    {
        this.paused = pause;
    }

    public static String encode(String data, int mode)
    {
        String output = new String();
        if (mode == 2) {
            return escapeEntities(data);
        }
        String encodingName = null;
        byte[] bytes = null;
        encodingName = new String(data);
        try {
            bytes = encodingName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = encodingName.getBytes();
        }

        for (int i = 0; i < bytes.length; i++) {
            char c = (char)bytes[i];
            if ((unreservedChars.indexOf(c) != -1) || ((0 == mode) && (reservedChars.indexOf(c) != -1)))
            {
                output = output + c;
            }
            else {
                if (c == ' ') {
                    output = output + '+';
                    continue;
                }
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
            Object payload = null;
            command = command.toLowerCase();
            if ((this.commandHandler == null) || (!this.commandHandler.handleCommand(command, this.commandParams)))
                this.mediaListener.handleEvent(1, url);
        }
    }

    // Splits a cmd:// URL into its command name (stored under "cmd://") and its key=value parameters.
    private static void parseQuery(String key, Hashtable map)
    {
        map.clear();
        if (!key.startsWith("cmd://"))
            return;
        int amp = key.indexOf('?');
        map.put("cmd://", key.substring("cmd://".length(), amp == -1 ? key.length() : amp));
        if (amp == -1) {
            return;
        }
        int iStart = amp + 1;
        int iEnd = iStart;
        for (; iStart < key.length(); iStart = iEnd) {
            for (; (iEnd < key.length()) && (key.charAt(iEnd) != '=')
                ; iEnd++);
            if ((iEnd < key.length()) && (key.charAt(iEnd) == '='))
            {
                String name = key.substring(iStart, iEnd);
                iEnd++;
                int tokenStart = iEnd;
                while (true) {
                    while ((iEnd < key.length()) && (key.charAt(iEnd) != '&'))
                        iEnd++;
                    // "&amp;" and "&#61;" belong to the value, any other '&' ends it
                    if ((iEnd >= key.length()) || (key.length() - iEnd < 5) || ((key.substring(iEnd, iEnd + 5).compareTo("&amp;") != 0) && (key.substring(iEnd, iEnd + 5).compareTo("&#61;") != 0)))
                    {
                        map.put(name, unescape(key.substring(tokenStart, iEnd)));
                        break;
                    }
                    iEnd++;
                }
            }
            iEnd++;
        }
    }

    private static String unescape(String key)
    {
        int iStart = 0;
        String value = "";
        while (true) {
            while ((iStart < key.length()) && (key.charAt(iStart) != '&')) {
                value = value + key.charAt(iStart);
                iStart++;
            }
            if (iStart >= key.length()) {
                return value;
            }
            if ((key.length() - iStart >= 5) && ((key.substring(iStart, iStart + 5).compareTo("&amp;") == 0) || (key.substring(iStart, iStart + 5).compareTo("&#61;") == 0)))
            {
                if (key.substring(iStart, iStart + 5).compareTo("&amp;") == 0)
                    value = value + '&';
                else if (key.substring(iStart, iStart + 5).compareTo("&#61;") == 0)
                    value = value + '=';
                iStart += 5;
            }
            else
            {
                value = value + key.charAt(iStart);
                iStart++;
            }
        }
    }

    public static String escapeEntities(String key)
    {
        int iStart = 0;
        String value = "";
        while (true) {
            while ((iStart < key.length()) && (key.charAt(iStart) != '&') && (key.charAt(iStart) != '='))
            {
                value = value + key.charAt(iStart);
                iStart++;
            }
            if (iStart >= key.length()) {
                return value;
            }
            if (key.charAt(iStart) == '&')
                value = value + "&amp;";
            else if (key.charAt(iStart) == '=')
                value = value + "&#61;";
            iStart++;
        }
    }

    public final String buildUserAgent(String sessionId)
    {
        String ver = null;
        String[] information = this.host.getUserAgentInfo();

        if (information.length != 11) {
            return "";
        }

        ver = this.host.getVersion();
        if (ver == null) {
            ver = "6.00.06";
        }

        this.userAgent = "STZ/";
        this.userAgent += ver;
        if (sessionId != null)
        {
            this.userAgent += " (snz=";
            this.userAgent += sessionId;
            this.userAgent += " kbz=";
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

    private void initKeyBytes()
    {
        byte[] _key = null;
        if ((_key = ResponseCache.getInstance().getKeyData()) != null)
            this.keyBytes = _key;
        else
            this.keyBytes = "52".getBytes();
    }

    public static byte[] getKeyBytes()
    {
        byte[] _key = null;
        if ((_key = ResponseCache.getInstance().getKeyData()) != null)
            return _key;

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
        int paramsIndex = -1;
        if (-1 != (paramsIndex = s.indexOf('/')))
        {
            u.host = s.substring(0, paramsIndex);
            s = s.substring(paramsIndex);
        }
        else
        {
            u.host = s;
            s = s.substring(s.length());
        }
        paramsIndex = -1;

        if (-1 != (paramsIndex = u.host.indexOf(':')))
        {
            u.port = Integer.parseInt(u.host.substring(paramsIndex + 1));
            u.host = u.host.substring(0, paramsIndex);
        }

        if (0 == s.length())
            s = "/";

        if (-1 != (paramsIndex = s.indexOf('?')))
        {
            u.query = s.substring(paramsIndex);
            u.path = s.substring(0, paramsIndex);
        }
        else {
            u.path = s;
        }

        if (-1 != (paramsIndex = u.path.indexOf(';')))
        {
            u.params = u.path.substring(paramsIndex);
            u.path = u.path.substring(0, paramsIndex);
        }

        if (-1 != (paramsIndex = u.path.lastIndexOf('/')))
        {
            u.file = u.path.substring(paramsIndex + 1);
            u.path = u.path.substring(0, paramsIndex + 1);
        }

        return u;
    }

    public final boolean addUrlMapping(String urlLoc, String params)
    {
        int sSpaceLoc = -1;
        int eSpaceLoc = -1;
        if ((-1 == (sSpaceLoc = urlLoc.indexOf('/'))) || (-1 == (eSpaceLoc = urlLoc.lastIndexOf('/'))))
        {
            return false;
        }

        if (1 + eSpaceLoc - sSpaceLoc != urlLoc.length()) {
            return false;
        }

        UrlEntry refUrl = parseUrl(this.nodeManager.currentUrl);

        if (null == refUrl)
            return false;

        if ((!refUrl.scheme.equals("http://")) && (!refUrl.scheme.equals("https://")))
            return false;

        if (-1 == refUrl.port) {
            refUrl.port = 80;
        }

        UrlEntry map = createUrlEntry(refUrl.scheme, refUrl.host, refUrl.port, urlLoc, null, params, null);

        if (null == map) {
            return false;
        }

        if (null == this.urlMappings)
            this.urlMappings = new Vector(1);

        UrlEntry removedUrl = null;
        Enumeration e = this.urlMappings.elements();
        while (e.hasMoreElements()) {
            removedUrl = (UrlEntry)e.nextElement();

            if ((map.host.equals(removedUrl.host)) && (map.port == removedUrl.port) && (map.path.equals(removedUrl.path)))
            {
                this.urlMappings.removeElement(removedUrl);
            }
        }

        this.urlMappings.addElement(map);

        return true;
    }

    public final String rewriteUrl(String url)
    {
        if (null == this.urlMappings) {
            return url;
        }
        UrlEntry rewriteUrl = null;
        UrlEntry urlTmp = null;
        UrlEntry urlNew = parseUrl(url);

        if (null == urlNew)
            return url;

        if (((!urlNew.scheme.equals("http://")) && (!urlNew.scheme.equals("https://"))) || (null != urlNew.params))
            return url;

        // pick the mapping with the longest path prefix for the same host and port
        Enumeration e = this.urlMappings.elements();
        while (e.hasMoreElements())
        {
            urlTmp = (UrlEntry)e.nextElement();
            if ((!urlNew.host.equals(urlTmp.host)) || ((urlNew.port != -1 || 80 != urlTmp.port) && (urlNew.port != urlTmp.port)) || (!urlNew.path.startsWith(urlTmp.path)))
                continue;
            if (null == rewriteUrl)
            {
                rewriteUrl = urlTmp;
            }
            else if (urlTmp.path.length() > rewriteUrl.path.length())
                rewriteUrl = urlTmp;
        }

        if (null != rewriteUrl)
        {
            String urlTmpString = "";

            if (urlNew.scheme.equals("https://"))
                urlTmpString = "https://";
            else
                urlTmpString = "http://";
            urlTmpString = urlTmpString + rewriteUrl.host;
            if (80 != rewriteUrl.port)
                urlTmpString = urlTmpString + ":" + rewriteUrl.port;
            urlTmpString = urlTmpString + urlNew.path + urlNew.file + rewriteUrl.params;
            if (null != urlNew.query)
                urlTmpString = urlTmpString + urlNew.query;
            return urlTmpString;
        }

        return url;
    }

    public final void loadRecord(int recordID, int recordModeIndex)
    {
        synchronized (recordLock)
        {
            byte[] rawRecord = null;
            DataInputStream dis = null;
            TypedValue[] n = null;
            int[] bLen = null;
            int head = 0;
            int value_number = 0;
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
                value_number = dis.readShort();
                n = new TypedValue[value_number];
                bLen = new int[value_number];
                TypedValue tID = null;
                for (int i = 0; i < n.length; i++) {
                    byte[] t = new byte[dis.readInt()];
                    dis.read(t);
                    n[i] = new TypedValue(t);
                    bLen[i] = dis.readShort();
                }

                for (int i = 0; i < n.length; i++) {
                    Node tmpNode = LinkRegistry.getNode(this.nodeManager.findCounterpart(n[i]));
                    byte[] nBytes = new byte[bLen[i]];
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

    public final void saveRecord(int recordID, int recordModeIndex, TypedValue[] recordValues)
    {
        synchronized (recordLock)
        {
            byte[] rawRecord = null;
            DataInputStream dis = null;
            try
            {
                TypedValue.create();
                int value_number = 0;
                byte[] nBytes = null;
                TypedValue[] n = null;
                int nLen = 0;

                if ((nBytes = ResponseCache.getInstance().loadBlock(recordID, recordModeIndex)) != null)
                {
                    dis = new DataInputStream(new ByteArrayInputStream(nBytes));
                    int i = dis.readByte() & 0xFF;
                    if (i != 173)
                        return;
                    value_number = dis.readShort();
                    if (value_number <= 0) {
                        throw new Exception(new StringBuffer().append("Record is not empty but number node is wrong : ").append(value_number).toString());
                    }

                    if (recordValues != null)
                        nLen = recordValues.length + value_number;
                    else
                        nLen = value_number;
                    n = new TypedValue[nLen];
                    nLen = value_number;

                    for (int j = 0; j < value_number; j++) {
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

                int fin = value_number;
                int j;
                if (recordValues != null)
                {
                    int e = 0;
                    for (int i = 0; i < recordValues.length; i++)
                    {
                        int flag = 1;
                        for (j = 0; j < value_number; j++)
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

                        dos.writeShort((short)nBytes2.length);
                        bdos.write(nBytes2);
                    }
                }
                dos.write(bBuffer.toByteArray());
                rawRecord = buffer.toByteArray();
                dos.close();
                bdos.close();
                if (ResponseCache.getInstance().loadBlock(recordID, recordModeIndex) != null)
                {
                    ResponseCache.getInstance().deleteBlock(recordID, recordModeIndex);
                }
                ResponseCache.getInstance().saveBlock(recordID, recordModeIndex, rawRecord);
            } catch (Exception eg) {
            }
        }
    }

    public static void clearRecord(int recordID, int recordModeIndex)
    {
        ResponseCache.getInstance().deleteBlock(recordID, recordModeIndex);
    }

    public final String localize(String title, String message)
    {
        if (this.mediaListener != null) {
            return this.mediaListener.promptText(title, message);
        }
        return message;
    }

    private void loadDocument(String doc) {
        this.nodeManager.showMessage(doc);
    }

    public final Object getMediaPayload()
    {
        if (this.mediaListener != null) {
            return this.mediaListener.getCanvas();
        }
        return null;
    }

    public final void reportError(int flags)
    {
        if (!ErrorRegistry.forScene(this).isRegistered(flags))
            this.mediaListener.handleEvent(2, new Integer(flags));
    }

    public final void notifyState(int value)
    {
        this.mediaListener.handleEvent(value, null);
    }

    public final void run()
    {
        this.frameStart = 0L;
        this.frameElapsed = 0L;
        this.running = true;
        this.suspended = false;

        while (this.running) {
            try {
                if (this.suspended)
                {
                    try
                    {
                        Thread.yield(); } catch (Exception e) {
                    }
                }
                else {
                    this.frameStart = now();

                    synchronized (lock)
                    {
                        this.delay = this.nextDelay;
                        this.nextDelay = 5;
                        this.currentPoint = this.pendingPoint;
                        this.pendingPoint = null;

                    }if (this.commandHandler != null)
                        this.commandHandler.updateDateTargets(this.frameStart);
                    this.nodeManager.tick();
                    resetDelay();

                    clearCurrentPoint();

                    updateNodes();

                    if (this.frameStart - this.rateTime >= 1000) {
                        NetworkThroughputMonitor.getInstance().computeRate(this.frameStart - this.rateTime);
                        this.rateTime = this.frameStart;
                        if (this.commandHandler != null)
                            this.commandHandler.refreshUsage();
                    }
                    NetworkThroughputMonitor.getInstance().checkPerformance(this.frameStart);
                    PipeEventManager.getInstance().flushDeferred();
                    this.host.updateLights();

                    if ((this.mediaListener != null) && (!this.host.isEnabled())) {
                        int[] touchInfo = this.host.getTouchData();

                        if (touchInfo != null) {
                            System.arraycopy(touchInfo, 0, this.statsBuffer, 0, 4);
                            this.mediaListener.handleEvent(3, this.statsBuffer);
                        }

                        this.mediaListener.handleEvent(0, this.host.getBuffer());
                    }

                    this.frameElapsed = (now() - this.frameStart);
                    if (this.frameElapsed < frameMillis)
                        try
                        {
                            Thread.sleep(frameMillis - this.frameElapsed); } catch (InterruptedException e) {
                        }
                }
            } catch (Throwable e) {
                reportError(1);
            }
        }

        notifyState(5);
    }

    public final void reset()
    {
        if (this.commandHandler != null)
            this.commandHandler.reset();
        frameMillis = 40;
        this.autoRefresh = false;
        this.paused = false;
        PipeEventManager.getInstance().clearAll();
        this.kbzParam = "";
        this.extraParam = "";
        MediaProbe.bind(this, this.host).close();
    }

    public final String getUserAgent() {
        return this.userAgent;
    }

    public final void stop()
    {
        this.running = false;
        if (this.commandHandler != null)
            this.commandHandler.stopServices();
        ResponseCache.getInstance().flush();
        ResponseCache.getInstance().pruneStale();
        ResponseCache.getInstance().saveHeaders();
        ResponseCache.getInstance().clearLocal();
        MediaProbe.bind(this, this.host).close();
        this.host.shutdown();
    }

    public final int getSceneHandle()
    {
        return this.nodeManager.elapsedTime;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public final Hashtable parseCommand(String cmd)
    {
        Hashtable result = new Hashtable(4);
        parseQuery(cmd, result);
        return result;
    }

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

    public final void setHostFlag(boolean val)
    {
        this.host.setPaused(val);
    }

    private void updateNodes() {
        if (this.engineContext.timedNodes != null) {
            Vector v = this.engineContext.timedNodes;
            for (int i = 0; i < v.size(); i++) {
                Node _node = (Node)v.elementAt(i);
                PlayerListenerBase base = null;
                TypedValue _value = null;
                if ((_node instanceof TimedNode))
                    _value = ((TimedNode)_node).target;
                else if ((_node instanceof ObjectPlacement)) {
                    _value = ((ObjectPlacement)_node).source;
                }

                if ((_value == null) || (_value.bound == null)) continue; base = (PlayerListenerBase)_value.bound;
                if ((_node instanceof ObjectPlacement)) {
                    this.host.setPageVisible(base, base.looping);
                }

                base.looping = false;
            }
        }
    }

    public final Integer getVariable(String name)
        throws Exception
    {
        if (name != null)
            return (Integer)this.variables.get(name);
        throw new Exception("Variable name is null");
    }

    public final void setVariable(String name, Integer value)
        throws Exception
    {
        if (name != null)
            this.variables.put(name, value);
        else
            throw new Exception("Variable name is null");
    }

    public final void setProgressBar2(String nodeID, String method, byte param1, int param2, int param3, byte phase, Object source)
        throws Exception
    {
        if (nodeID == null) {
            throw new Exception("setProgressBar(): sNodeID cannot be null");
        }
        Node tmpNode = findNode(nodeID);

        ResourceSampler ntp = new ResourceSampler(this, param1, null, method);
        if (source != null)
            ntp.handle = ((SensorReader)source);
        if (param2 >= 0)
            ntp.maximum = param2;
        if (param3 >= 0)
            ntp.interval = param3;
        ntp.mode = phase;

        if ((tmpNode instanceof ChainTrack))
            ((ChainTrack)tmpNode).sampler = ntp;
        else if ((tmpNode instanceof EnvelopeTrack))
            ((EnvelopeTrack)tmpNode).sampler = ntp;
        else if ((tmpNode instanceof ColorRamp))
            ((ColorRamp)tmpNode).sampler = ntp;
        else
            throw new Exception("setProgressBar(): sNodeID is not an animatable node");
    }

    // Detects a byte order mark and returns the bytes read past it that belong to the content.
    private byte[] readHeaderBytes(InputStream is)
        throws IOException
    {
        int numBytes = 4;
        byte[] anyBytes = new byte[numBytes];
        byte charBytes = 0;
        byte[] notCharBytes = null;
        int i = Math.max(0, is.read(anyBytes, 0, anyBytes.length));

        if ((anyBytes[0] == -17) && (anyBytes[1] == -69) && (anyBytes[2] == -65))
        {
            this.encoding = "UTF-8";
            charBytes = 3;
        }
        else if ((anyBytes[0] == -2) && (anyBytes[1] == -1))
        {
            this.encoding = "UTF-16BE";
            charBytes = 2;
        }
        else if ((anyBytes[0] == -1) && (anyBytes[1] == -2) && ((i < 4) || (anyBytes[2] != 0) || (anyBytes[3] != 0)))
        {
            this.encoding = "UTF-16LE";
            charBytes = 2;
        }
        else if ((anyBytes[0] == 0) && (anyBytes[1] == 0) && (anyBytes[2] == -2) && (anyBytes[3] == -1))
        {
            this.encoding = "UTF-32BE";
            charBytes = 4;
        }
        else if ((anyBytes[0] == -1) && (anyBytes[1] == -2) && (anyBytes[2] == 0) && (anyBytes[3] == 0))
        {
            this.encoding = "UTF-32LE";
            charBytes = 4;
        }
        else
        {
            this.encoding = null;
            charBytes = 0;
        }

        int skip = i - charBytes;
        notCharBytes = new byte[i - charBytes];
        if (skip > 0)
            System.arraycopy(anyBytes, i - skip, notCharBytes, 0, skip);
        return notCharBytes;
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
        else if ((uri.endsWith(MediaProbe.SUFFIX_A)) || (uri.endsWith(MediaProbe.SUFFIX_B)))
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

    private void releaseResource()
    {
        if (this.loadedResource != null)
            ((DataSource)this.host.getStore()).release(this.loadedResource);
    }

    private boolean setTextNode2(Node node, String textFile)
        throws Exception, OutOfMemoryError
    {
        if ((node != null) && ((node instanceof TextElement)))
        {
            try
            {
                InputStream is = openResource(textFile);
                if (is != null)
                {
                    byte[] newFilter = readHeaderBytes(is);
                    InputStreamReader reader = null;
                    if (this.encoding != null)
                        reader = new InputStreamReader(is, this.encoding);
                    else {
                        reader = new InputStreamReader(is);
                    }
                    int oneByte = 0;
                    StringBuffer sBuffer = new StringBuffer(this.encoding != null ? new String(newFilter, this.encoding) : new String(newFilter));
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

    private boolean setBitmapMedia2(Node node, String uri)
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
                byte[] image_byte = null;
                if (is != null)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while ((i = is.read(dataBuffer, 0, numBytes)) != -1)
                    {
                        baos.write(dataBuffer, 0, i);
                    }
                    image_byte = baos.toByteArray();
                    try {
                        image = this.host.createImage(image_byte, 0, image_byte.length);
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
                    if (image_byte != null) {
                        TypedValue value = findRecord(uri);

                        Slot bitmapData = new Slot();
                        value.bound = bitmapData;
                        bitmapData.bytes = image_byte;
                        image_byte = null;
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

            if (mID.bound == null)
                mID = findRecord(mediaPath);
            if ((!mediaPath.startsWith("lres://")) && (!mediaPath.startsWith("http://")) && (!mediaPath.startsWith("rtsp://")) && (!mediaPath.startsWith("file:///")))
                mediaPath = new StringBuffer().append("file:///").append(mediaPath).toString();
            oldListener = (PlayerListenerBase)mID.bound;
            if (oldListener != null) {
                this.host.setPageTimer(oldListener, (byte)3, -1L);
            }
            if ((oldListener instanceof MediaPlayerListener))
                ((MediaPlayerListener)oldListener).url = mediaPath;
            else mID.bound = new MediaPlayerListener(mediaPath, mID);
            if ((node instanceof ObjectPlacement))
                ((ObjectPlacement)node).setSource(mID);
            else {
                ((TimedNode)node).setTarget(mID);
            }
            ((PlayerListenerBase)mID.bound).cancel();
        } else {
            throw new Exception("setAVMeida(): AV node does not exist!");
        }
    }

    public final void initBrowserTool(MediaBinding tool)
        throws Exception
    {
        if (tool == null) {
            throw new Exception("initBrowserToolInstance(): tool can't be null!");
        }
        try
        {
            tool.bind(this.mediaListener, this.host);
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

    public final String getSessionId()
    {
        return this.sessionId;
    }

    public final void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public final void setKbzParam(String kbzParam)
    {
        this.kbzParam = kbzParam;
    }

    public final String getKbzParam()
    {
        return this.kbzParam;
    }

    public final void setExtraParam(String extra)
    {
        this.extraParam = extra;
    }

    public final String getExtraParam()
    {
        return this.extraParam;
    }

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

    public final void setFrameRate(int frameRate)
    {
        if (frameRate != 0)
            frameMillis = 1000 / frameRate;
    }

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

    public final void startNode2(String nodeID)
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

    public final void setNodeActivity2(String nodeID, boolean val)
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

    public final String getTextContent2(String nodeID) throws Exception
    {
        Node _node = null;
        if (nodeID == null) {
            throw new Exception("getTextContent(): sNodeID can't be null!");
        }
        synchronized (this.nodeManager.dataLock) {
            TypedValue mID = this.nodeManager.findCachedRef(nodeID.getBytes());
            if ((mID != null) && (mID.bound != null)) {
                _node = (Node)mID.bound;
                if ((_node instanceof TextElement))
                    return ((TextElement)_node).text;
                throw new Exception("getTextContent(): the targeted node is not a Text node!");
            }
            throw new Exception("getTextContent(): the requested node ID does not exist!");
        }
    }

    public final void setTextContent2(String nodeID, String content) throws Exception
    {
        Node _node = null;
        if ((nodeID == null) || (content == null)) {
            throw new Exception("setTextContent: sNodeID and sContent can't be null!");
        }
        synchronized (this.nodeManager.dataLock) {
            TypedValue mID = this.nodeManager.findCachedRef(nodeID.getBytes());
            if ((mID != null) && (mID.bound != null)) {
                _node = (Node)mID.bound;
                if ((_node instanceof TextElement))
                    ((TextElement)_node).setText(content);
                else
                    throw new Exception("setTextContent(): the targeted node is not a Text node!");
            }
            else
                throw new Exception("setTextContent(): the requested node ID does not exist!");
        }
    }

    public final int getTextColor2(String nodeID)
        throws Exception
    {
        Node _node = null;
        if (nodeID == null) {
            throw new Exception("getTextColor(): sNodeID can't be null!");
        }
        synchronized (this.nodeManager.dataLock) {
            TypedValue mID = this.nodeManager.findCachedRef(nodeID.getBytes());
            if ((mID != null) && (mID.bound != null)) {
                _node = (Node)mID.bound;
                if ((_node instanceof TextElement))
                    return ((TextElement)_node).color;
                throw new Exception("getTextColor(): the targeted node is not a Text node!");
            }
            throw new Exception("getTextColor(): the requested node ID does not exist!");
        }
    }

    public final void setTextColor2(String nodeID, int color)
        throws Exception
    {
        Node _node = null;
        if (nodeID == null) {
            throw new Exception("setTextColor(): sNodeID can't be null!");
        }
        synchronized (this.nodeManager.dataLock) {
            TypedValue mID = this.nodeManager.findCachedRef(nodeID.getBytes());
            if ((mID != null) && (mID.bound != null)) {
                _node = (Node)mID.bound;
                if ((_node instanceof TextElement))
                    ((TextElement)_node).setColor(color);
                else
                    throw new Exception("setTextColor(): the targeted node is not a Text node!");
            }
            else
                throw new Exception("setTextColor(): the requested node ID does not exist!");
        }
    }

    public final int getShapeColor2(String nodeID)
        throws Exception
    {
        Node _node = null;
        if (nodeID == null) {
            throw new Exception("getShapeColor(): sNodeID can't be null!");
        }
        synchronized (this.nodeManager.dataLock) {
            TypedValue mID = this.nodeManager.findCachedRef(nodeID.getBytes());
            if ((mID != null) && (mID.bound != null)) {
                _node = (Node)mID.bound;
                if ((_node instanceof PointCurve))
                    return ((PointCurve)_node).color;
                throw new Exception("getShapeColor(): the targeted node is not a Shape node!");
            }
            throw new Exception("getShapeColor(): the requested node ID does not exist!");
        }
    }

    public final void setShapeColor2(String nodeID, int color)
        throws Exception
    {
        Node _node = null;
        if (nodeID == null) {
            throw new Exception("setShapeColor(): sNodeID can't be null!");
        }
        synchronized (this.nodeManager.dataLock) {
            TypedValue mID = this.nodeManager.findCachedRef(nodeID.getBytes());
            if ((mID != null) && (mID.bound != null)) {
                _node = (Node)mID.bound;
                if ((_node instanceof PointCurve))
                    ((PointCurve)_node).setColor(color);
                else
                    throw new Exception("setShapeColor(): the targeted node is not a Shape node!");
            }
            else
                throw new Exception("setShapeColor(): the requested node ID does not exist!");
        }
    }

    public final boolean setRepeatEvent2(String nodeID)
        throws Exception
    {
        Node newNode = null;
        if (nodeID != null) {
            newNode = findNode(nodeID);
            if (newNode != null) {
                newNode.markStale();
                return true;
            }
            return false;
        }
        throw new Exception("setRepeatEvent(): the requested node ID does not exist!");
    }

    public final void setRepeatBBEvent2(String nodeID)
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

    public final void setSourceMedia2(String nodeID, String uri)
        throws NullPointerException, IllegalArgumentException, OutOfMemoryError
    {
        boolean npe = false;
        boolean jle = false;
        boolean ome = false;

        Node tmpNode = findNode(nodeID);

        if ((tmpNode == null) || (uri == null))
        {
            npe = true;
        }
        else
            try
            {
                if ((tmpNode instanceof SpriteObject))
                {
                    setBitmapMedia2(tmpNode, uri);
                }
                else if (((tmpNode instanceof TimedNode)) || ((tmpNode instanceof ObjectPlacement)))
                {
                    setAvMedia(tmpNode, uri);
                }
                else if ((tmpNode instanceof TextElement))
                {
                    setTextNode2(tmpNode, uri);
                } else
                    jle = true;
            }
            catch (Exception e)
            {
                jle = true;
            }
            catch (OutOfMemoryError omex)
            {
                ome = true;
            }
        if (npe) {
            throw new NullPointerException("setSourceMedia(): Node or Source cannot be null");
        }
        if (jle) {
            throw new IllegalArgumentException("setSourceMedia(): content error (wrong node or wrong media)");
        }
        if (ome)
            throw new OutOfMemoryError("setSourceMedia(): Not enough memory");
    }

    public static void setVerbose(boolean v)
    {
        verbose = v;
    }

    public static boolean isVerbose() {
        return verbose;
    }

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

    public final Integer getWindowValue(String nodeID)
    {
        if (nodeID == null)
            return null;
        Sprite moreNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof Sprite)) {
                moreNode = (Sprite)node;
                return new Integer(moreNode.rotation);
            }
        }
        return null;
    }

    public final boolean setWindowValue(String nodeID, int windowLabel)
    {
        if (nodeID == null)
            return false;
        Sprite moreNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof Sprite)) {
                moreNode = (Sprite)node;
                moreNode.setRotation(windowLabel);
                return true;
            }
        }
        return false;
    }

    public final boolean getWindowBounds(String nodeID, int[] rel)
    {
        if (nodeID == null)
            return false;
        Sprite moreNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof Sprite)) {
                moreNode = (Sprite)node;
                if (moreNode.origin != null) {
                    rel[0] = moreNode.origin.x;
                    rel[1] = moreNode.origin.y;
                } else {
                    rel[0] = 0;
                    rel[1] = 0;
                }
                return true;
            }
        }
        return false;
    }

    public final boolean setWindowPosition(String nodeID, int[] rel)
    {
        if (nodeID == null)
            return false;
        Sprite moreNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof Sprite)) {
                moreNode = (Sprite)node;
                moreNode.setPosition(new Point(rel[0], rel[1]));
                return true;
            }
        }
        return false;
    }

    public final boolean setWindowSize(String nodeID, int[] relSize)
    {
        if (nodeID == null)
            return false;
        Sprite moreNode = null;
        Node node = null;

        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof Sprite)) {
                moreNode = (Sprite)node;
                moreNode.setScale(new Point(relSize[0], relSize[1]));
                return true;
            }
        }
        return false;
    }

    public final boolean setWindowOrigin(String nodeID, int[] mediaStartPos)
    {
        if (nodeID == null)
            return false;
        Sprite moreNode = null;
        Node node = null;

        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof Sprite)) {
                moreNode = (Sprite)node;
                moreNode.setOrigin(new Point(mediaStartPos[0], mediaStartPos[1]));
                return true;
            }
        }
        return false;
    }

    public final int[] getWindowBox(String nodeID)
    {
        if (nodeID == null)
            return null;
        Sprite moreNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof Sprite)) {
                moreNode = (Sprite)node;
                Context b = moreNode.context;
                return new int[] { b.m00, b.m01, b.m10, b.m11, b.tx, b.ty };
            }
        }
        return null;
    }

    public final boolean setWindowBox(String nodeID, int[] i)
    {
        if (nodeID == null)
            return false;
        Sprite moreNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof Sprite)) {
                moreNode = (Sprite)node;
                Context nBounds = new Context(i[0], i[1], i[4], i[2], i[3], i[5]);

                moreNode.setContext(nBounds);
                return true;
            }
        }
        return false;
    }

    public final boolean getMediaBounds(String nodeID, int[] size)
    {
        if (nodeID == null)
            return false;
        ObjectPlacement moreNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof ObjectPlacement)) {
                moreNode = (ObjectPlacement)node;
                size[0] = moreNode.scaleX;
                size[1] = moreNode.scaleY;
                return true;
            }
        }
        return false;
    }

    public final boolean setMediaPosition(String nodeID, int[] pos)
    {
        if (nodeID == null)
            return false;
        ObjectPlacement moreNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof ObjectPlacement)) {
                moreNode = (ObjectPlacement)node;
                moreNode.setScale(new Point(pos[0], pos[1]));
                return true;
            }
        }
        return false;
    }

    public final Integer getMediaVolume(String nodeID)
    {
        if (nodeID == null)
            return null;
        ObjectPlacement moreNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof ObjectPlacement)) {
                moreNode = (ObjectPlacement)node;
                return new Integer(moreNode.anchor);
            }
        }
        return null;
    }

    public final boolean setMediaVolume(String nodeID, int volume)
    {
        if (nodeID == null)
            return false;
        ObjectPlacement moreNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof ObjectPlacement)) {
                moreNode = (ObjectPlacement)node;
                moreNode.setAlignment(volume);
                return true;
            }
        }
        return false;
    }

    public final boolean getMediaOffset(String nodeID, int[] offsets)
    {
        if (nodeID == null)
            return false;
        ObjectPlacement moreNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof ObjectPlacement)) {
                moreNode = (ObjectPlacement)node;
                offsets[0] = FixedMath.toFixed(moreNode.offsetX);
                offsets[1] = FixedMath.toFixed(moreNode.offsetY);
                return true;
            }
        }
        return false;
    }

    public final boolean setMediaOffset(String nodeID, int[] offsets)
    {
        if (nodeID == null)
            return false;
        ObjectPlacement moreNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof ObjectPlacement)) {
                moreNode = (ObjectPlacement)node;
                moreNode.setOffset(offsets[0] / 4096, offsets[1] / 4096);
                return true;
            }
        }
        return false;
    }

    public final boolean getBitmapSize(String nodeID, int[] size)
    {
        if (nodeID == null)
            return false;
        SpriteObject moreNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof SpriteObject)) {
                moreNode = (SpriteObject)node;
                size[0] = moreNode.scaleX;
                size[1] = moreNode.scaleY;
                return true;
            }
        }
        return false;
    }

    public final boolean setBitmapSize(String nodeID, int[] dstSize)
    {
        if (nodeID == null)
            return false;
        SpriteObject moreNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof SpriteObject)) {
                moreNode = (SpriteObject)node;
                moreNode.setScale(new Point(dstSize[0], dstSize[1]));
                return true;
            }
        }
        return false;
    }

    public final Integer getBitmapAlpha(String nodeID)
    {
        if (nodeID == null)
            return null;
        SpriteObject moreNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof SpriteObject)) {
                moreNode = (SpriteObject)node;
                return new Integer(FixedMath.toFixed(moreNode.rotation));
            }
        }
        return null;
    }

    public final boolean setBitmapAlpha(String nodeID, int alpha)
    {
        if (nodeID == null)
            return false;
        SpriteObject moreNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof SpriteObject)) {
                moreNode = (SpriteObject)node;
                moreNode.setRotation(alpha);
                return true;
            }
        }
        return false;
    }

    public final String getLabelText(String nodeID)
    {
        if (nodeID == null)
            return null;
        TextAction moreNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof TextAction)) {
                moreNode = (TextAction)node;
                return moreNode.text;
            }
        }
        return null;
    }

    public final boolean setTextFlag(String nodeID, int flag)
    {
        if (nodeID == null)
            return false;
        TextElement moreNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof TextElement)) {
                moreNode = (TextElement)node;
                return moreNode.applyFlags(flag);
            }
        }
        return false;
    }

    public final int getTextLength(String nodeID)
    {
        if (nodeID == null)
            return 0;
        TextElement moreNode = null;
        Node node = null;
        synchronized (this.nodeManager.dataLock) {
            node = findNode(nodeID);
            if ((node instanceof TextElement)) {
                moreNode = (TextElement)node;
                return moreNode.encodeFlags();
            }
        }
        return 0;
    }

    public final void adjustProgress(String op, int value)
    {
        this.progressChanged = true;

        if (op.equals("VALUE"))
            this.progress = value;
        else if (op.equals("DELTA")) {
            this.progress += value;
        }
        if (this.progress < 0)
            this.progress = 0;
        if (this.progress > 100)
            this.progress = 100;
        this.host.setLightLevel(this.progress);
    }

    public final void applyProgress() {
        if (this.progressChanged)
            this.host.setLightLevel(this.progress);
    }

    public final void setProgress(int val) {
        this.progress = val;
    }

    public final int getProgress() {
        return this.progress;
    }

    public final void setQuality(byte q) {
        this.quality = q;
    }

    public final byte getQuality() {
        return this.quality;
    }

    public final void setBackgroundColor(int val) {
        this.backgroundColor = val;
    }

    public final int getBackgroundColor() {
        return this.backgroundColor;
    }

    public final boolean setHostOption(String protocol, boolean showPrompt)
    {
        return this.host.launchUrl(protocol, showPrompt);
    }

    public final void flushNodes()
    {
        this.nodeManager.stopPipe();
    }

    public final void sendMessage(String to, String subject, String message)
        throws Exception
    {
        this.mediaListener.requestInput(to, subject, message);
    }

    public final void notifyEnd()
    {
        this.mediaListener.submitInput();
    }
}
