/*
 * A process-wide singleton that connects a MIDlet to the layer above it. It draws into one
 * off-screen Image through bufferGraphics and opens HTTP(S) connections, class-path resources and
 * DataSource entries. It keeps single-record RecordStores and passes media, light, vibration,
 * telephony and sensor requests to MediaController, DeviceControl, Display and helper classes.
 * init must run before drawing, media or user-agent calls, because it stores the MIDlet, allocates
 * the buffer and creates the engine those calls use. Network methods usually return a stream or
 * connection, or an Integer code, so callers test the result's type.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pki.CertificateException;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class MidletPlatform {
    /**
     * Created by the first getInstance call and then reused for the life of the process.
     */
    private static MidletPlatform instance = null;
    private MIDlet midlet;
    /**
     * Created lazily by getDispatcher; updateLights, deliverMetadata, getBrightness and launchUrl
     * reach the host through it.
     */
    private CommandDispatcher dispatcher = null;    
    /**
     * While true, updateLights refreshes the backlight at most once every 14 seconds.
     */
    public boolean flashing = false;
    /**
     * Time in ms of the last backlight refresh; -1 makes the first updateLights call with flashing
     * set refresh at once.
     */
    private long lastFlashTime = -1L;
    /**
     * Counts refreshes from 0 up to 4; on the fifth refresh the lights are switched off and on
     * again and the count restarts at 0.
     */
    private int flashStep = 0;  
    /**
     * Created in init; media calls, getUserAgentInfo, updateLights and shutdown dereference it, so
     * they need init to have run.
     */
    private MediaController engine = null;  
    /**
     * Off-screen image of width by height allocated in init; every draw call targets it through
     * bufferGraphics, and getBuffer hands it out for display.
     */
    private Image buffer = null;
    private Graphics bufferGraphics = null;
    public int width;
    public int height;
    private Canvas canvas = null;
    /**
     * Caches the STZ-MIDlet-Script property; getUserAgentInfo sets it to TRUE when the property is
     * absent.
     */
    public String scriptFlag = null;
    /**
     * Last result of openConnection made by fetchData or postForm, either a connection or an
     * Integer code; closeActiveConnection closes it when it is a connection.
     */
    private Object activeConnection = null;
    /**
     * Free RecordStore space in bytes from the last probe, or -1 if that probe failed.
     */
    private int memoryAvailable = -1;  
    /**
     * Vertical shift added to drawText's y; setFont picks it from the draw offsets for the font's
     * size.
     */
    private int textOffset = 0;   
    /**
     * Extra pixels that getFontHeight adds per font size, read from app properties in init; 0 when
     * a property is absent.
     */
    private int heightOffsetSmall = 0;
    private int heightOffsetMedium = 0;
    private int heightOffsetLarge = 0;
    /**
     * Per-size shifts that setFont copies into textOffset, read from app properties in init.
     */
    private int drawOffsetSmall = 0;
    private int drawOffsetMedium = 0;
    private int drawOffsetLarge = 0;
    /**
     * Passed to engine.requestFrame in updateLights; getVideoRect returns it only while the last
     * such call returned true.
     */
    public int[] videoRect;
    private boolean videoShown;
    public PlayerListenerBase currentMedia;
    /**
     * Datagram connection opened lazily by fetchData and postForm and closed in shutdown.
     */
    public Connection connection;
    private boolean detailMode;

    /**
     * Private, so the one instance comes from getInstance; videoRect starts as four zeros.
     */
    private MidletPlatform() {
        this.videoRect = new int[]{0, 0, 0, 0};
        this.videoShown = false;
        this.currentMedia = null;
        this.connection = null;
        this.detailMode = false;
    }
    public static MidletPlatform getInstance(){
        if (instance ==null){
            instance = new MidletPlatform();
        }
        return instance;
    }
    /**
     * Reads optional font offsets, then allocates the w by h buffer and its Graphics and creates
     * the MediaController and the two store singletons.
     */
    public final void init(Object mid, int w, int h){
        this.midlet = (MIDlet) mid;
        // Custom offsets/
        try {
            // All six properties share one try, so a non-numeric value stops parsing there:
            // earlier offsets stay set and later ones keep 0. For example, a bad
            // FONT_HEIGHT_OFFSET_MEDIUM leaves medium, large and all three draw offsets at 0.
            String prop;
            if ((prop = this.midlet.getAppProperty("FONT_HEIGHT_OFFSET_SMALL")) != null) {
                heightOffsetSmall = Integer.parseInt(prop);
            }
            if ((prop = this.midlet.getAppProperty("FONT_HEIGHT_OFFSET_MEDIUM")) != null) {
                heightOffsetMedium = Integer.parseInt(prop);
            }
            if ((prop = this.midlet.getAppProperty("FONT_HEIGHT_OFFSET_LARGE")) != null) {
                heightOffsetLarge = Integer.parseInt(prop);
            }
            if ((prop = this.midlet.getAppProperty("FONT_DRAW_OFFSET_LARGE")) != null) {
                drawOffsetLarge = Integer.parseInt(prop);
            }
            if ((prop = this.midlet.getAppProperty("FONT_DRAW_OFFSET_MEDIUM")) != null) {
                drawOffsetMedium = Integer.parseInt(prop);
            }
            if ((prop = this.midlet.getAppProperty("FONT_DRAW_OFFSET_SMALL")) != null) {
                drawOffsetSmall = Integer.parseInt(prop);
            }
        } catch (Exception e) {
            // ignore property parsing errors
        }
        // Set up after the property block, so a bad property never skips the renderer or buffer
        // setup.
        PolygonRenderer.init();
        this.width = w;
        this.height = h;
        // Image.createImage throws IllegalArgumentException for a width or height of zero or less,
        // and that is not caught here.
        this.buffer = Image.createImage(this.width, this.height);
        this.bufferGraphics = this.buffer.getGraphics();
        this.engine = new MediaController(this.midlet, this);
        // The returned instances are discarded; these calls create the singletons now rather than
        // on first use.
        DataSource.getInstance();
        PimAccessor.getInstance();
    }
    public final Object getStore(){
        return DataSource.getInstance();
    }
    public final Object getPimAccessor(){
        return PimAccessor.getInstance();
    }
    public final void setFlashing(boolean f) {
        this.flashing = f;
    }
    public final boolean isSupported() {
        return true;
    }
    public final CommandDispatcher getDispatcher() {
        if (this.dispatcher == null) {
            this.dispatcher = new CommandDispatcher();
        }
        return this.dispatcher;
    }
    public final String getVersion() {
        return "6.00.06";
    }
    public final String getBlankString() {
        return "";
    }
    /**
     * Builds an 11-entry array: profile, hex capability mask, screen width and height, color
     * count, platform, profiles, locale, free heap, free RecordStore space and a constant 1.
     * Missing system or app properties fall back to fixed defaults.
     */
    public final String[] getUserAgentInfo() {
        String[] result = new String[11];
        int capMask = 0;
        result[0] = this.midlet.getAppProperty("BROWSER-PROFILE");
        if (result[0] == null) {
            result[0] = "BG";
        }
        Display display = Display.getDisplay(this.midlet);
        // flags starts at 1; two or more alpha levels raise it to 3, and more than two OR in 4.
        // With 256 alpha levels flags becomes 7; with exactly 2 it stays 3.
        byte flags = 1;
        if (display.numAlphaLevels() >= 2) {
            flags = 3;
        }
        if (display.numAlphaLevels() > 2) {
            flags |= 4;
        }
        // ORs in the engine's capability bits and one fixed bit, so this line needs the engine
        // that init creates.
        capMask = flags | engine.capabilities | 2097152;
        // Read from the app property once; later calls reuse the cached value.
        if (this.scriptFlag == null) {
            this.scriptFlag = this.midlet.getAppProperty("STZ-MIDlet-Script");
        }
        // An absent property counts as TRUE and sets the script bit. Any other value except TRUE
        // leaves the bit clear, and that value stays in scriptFlag.
        if (this.scriptFlag == null || (this.scriptFlag != null) && this.scriptFlag.equals("TRUE")) {
            this.scriptFlag = "TRUE";
            capMask |= 4194304;
        }
        result[1] = Integer.toHexString(capMask);
        result[2] = new StringBuffer().append("").append(this.width).toString();
        result[3] = new StringBuffer().append("").append(this.height).toString();
        result[4] = new StringBuffer().append("").append(Display.getDisplay(this.midlet).numColors()).toString();
        result[5] = this.midlet.getAppProperty("stz-ua-platform");
        if (result[5] == null) {
            result[5] = System.getProperty("microedition.platform");
        }
        if (result[5] == null) {
            result[5] = "J2ME";
        }
        result[6] = System.getProperty("microedition.profiles");
        if (result[6] == null) {
            result[6] = "MIDP2";
        }
        result[7] = System.getProperty("microedition.locale");
        if (result[7] == null) {
            result[7] = "";
        }
        // Collects garbage first so that freeMemory also counts heap that can be reclaimed.
        System.gc();
        result[8] = new StringBuffer().append("").append(Runtime.getRuntime().freeMemory()).toString();
        // This creates and deletes a probe store as a side effect.
        result[9] = new StringBuffer().append("").append(this.getAvailableMemory()).toString();
        result[10] = "1";
        return result;
    }
    public final InputStream openResource(String path) {

        // Returns null when no resource of that name exists.
        return this.getClass().getResourceAsStream(path);
    }
    /**
     * Finds the size by reading the whole resource in 1 KB chunks, so the cost grows with the
     * size; a missing resource or a read error gives 0.
     */
    public final int getResourceSize(String path) {
        InputStream is = this.getClass().getResourceAsStream(path);
        if (is == null) {
            return 0;
        }
        int sz = 0;
        byte[] buf = new byte[1024];
        try {
            int n;
            for (n = is.read(buf); n != -1; n = is.read(buf)) {
                sz += n;
            }
        } catch (IOException e) {
            sz = 0;
        }
        return sz;
    }
    public final Vector getQueue(){
        return null;
    }

    public final boolean isEmulator() {
        return false;
    }
    /**
     * Opens an HTTP or HTTPS connection, follows redirects and returns a ready connection or an
     * Integer code. Connector failures map to 11, 14, 24 or 13, a missing HTTPS class to 23, and a
     * failed response read to 24 or 18. Any HTTP status other than 200, 206 or a redirect comes
     * back as that status number.
     */
    private static Object openConnection(String url, String userAgent, boolean isOut, String[] extraNames, String[] extraValues) throws IOException, OutOfMemoryError {
        Connection conn = null;
        // Each pass opens one URL; a 301, 302 or 307 replaces url with the location header and
        // loops again, with no limit on hops.
        while (true) {
            try {
                if (url.startsWith("http://")) {
                    conn = (HttpConnection) Connector.open(url);
                } else if (url.startsWith("https://")) {
                    // Checks for the HTTPS class first, so a device without it gets code 23
                    // instead of a linkage error.
                    try {
                        Class.forName("javax.microedition.io.HttpsConnection");
                    } catch (ClassNotFoundException cnf) {
                        return new Integer(23);
                    }
                    conn = (HttpsConnection) Connector.open(url);
                }
            } catch (IllegalArgumentException iae) {
                return new Integer(11);
            } catch (ConnectionNotFoundException cnfe) {
                return new Integer(14);
            } catch (CertificateException cfe) {
                return new Integer(24);
            } catch (IOException ioe) {
                return new Integer(13);
            }

            // The method and headers must be set before getResponseCode below, since that call
            // sends the request.
            if (isOut) {
                ((HttpConnection) conn).setRequestMethod("POST");
            }

            // Plain HTTP requests also carry an HTTP-Version header; HTTPS requests do not.
            if (url.startsWith("http://")) {
                ((HttpConnection) conn).setRequestProperty("HTTP-Version", "HTTP/1.1");
            }

            ((HttpConnection) conn).setRequestProperty("User-Agent", userAgent);

            // Extra headers apply only when both arrays exist and have equal length. Pairs with a
            // null name or value are skipped.
            if (extraNames != null && extraValues != null && extraNames.length == extraValues.length) {
                for (int i = 0; i < extraNames.length; i++) {
                    if (extraNames[i] != null && extraValues[i] != null) {
                        ((HttpConnection) conn).setRequestProperty(extraNames[i], extraValues[i]);
                    }
                }
            }

            // POST connections return before any response is read, so the caller can write the
            // body first; network activity is counted as started.
            if (isOut) {
                NetworkStatus.getInstance().beginActivity();
                return conn;
            }

            int code;
            try {
                // Sends the request and waits for the status line; any failure closes the
                // connection and gives an Integer code.
                code = ((HttpConnection) conn).getResponseCode();
            } catch (CertificateException cfe) {
                conn.close();
                return new Integer(24);
            } catch (Throwable t) {
                conn.close();
                return new Integer(18);
            }

            // On a redirect, the connection is closed and the next pass opens the new location.
            if (code == 307 || code == 302 || code == 301) {
                url = ((HttpConnection) conn).getHeaderField("location");
                conn.close();
            } else if (code == 501 || code == 505 || code == 500 || code == 504 || code == 502) {
                if (conn != null) {
                    conn.close();
                }
                return new Integer(code);
            } else if (code != 200 && code != 206) {
                conn.close();
                return new Integer(code);
            } else {
                // On 200 or 206 the open connection is handed back and activity starts;
                // closeActiveConnection or closeConnection ends it later.
                NetworkStatus.getInstance().beginActivity();
                return conn;
            }
        }
    }
    /**
     * Opens a GET stream for http and https URLs, a class-path stream for lres URLs, or otherwise
     * a DataSource entry. Returns a DataInputStream on success or an Integer code, with 1 for any
     * unexpected exception.
     */
    public final Object fetchData(String url, String userAgent) {
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // Opens the datagram link the first time; a failure is ignored and tried again on
                // the next fetch, since connection is still null.
                if (connection == null) {
                    try {
                        setConnection(Connector.open("datagram://:4711"));
                    } catch (Throwable t) {
                    }
                }

                try {
                    activeConnection = openConnection(url, userAgent, false, null, null);
                    if (activeConnection == null) {
                        return new Integer(14);
                    }
                    if (activeConnection instanceof Integer) {
                        Integer err = (Integer) activeConnection;
                        // HTTP statuses come back from openConnection as Integers; any value above
                        // 24, such as 404 or 500, becomes 14, so callers only see codes up to 24.
                        if (err.intValue() > 24) {
                            return new Integer(14);
                        }
                        return err;
                    }
                    DataInputStream stream = null;
                    // Starts throughput timing and passes on the content length; getLength returns
                    // -1 when the length is unknown, and that -1 is passed on as is.
                    NetworkThroughputMonitor.getInstance().beginRequest(System.currentTimeMillis());
                    NetworkThroughputMonitor.getInstance().updateTimeout((int) ((HttpConnection) activeConnection).getLength());
                    // HttpsConnection extends HttpConnection, so both branches open the same kind
                    // of stream; the HTTPS branch only returns earlier.
                    if (activeConnection instanceof HttpsConnection) {
                        stream = ((HttpsConnection) activeConnection).openDataInputStream();
                        return stream;
                    } else if (activeConnection instanceof HttpConnection) {
                        stream = ((HttpConnection) activeConnection).openDataInputStream();
                    }
                    return stream;
                } catch (Exception e) {
                    return new Integer(13);
                }
            }

            // local resource fallback
            if (url.startsWith("lres://") || url.startsWith("lres:\\\\")) {
                try {
                    String resourcePath = url.substring(6, url.length());
                    InputStream in = getClass().getResourceAsStream(resourcePath);
                    if (in != null) {
                        return new DataInputStream(in);
                    }
                } catch (Exception e) {
                }
                return new Integer(14);
            }

            // Any other URL is looked up in the DataSource; the entry is released right after its
            // stream is opened, and a missing entry or stream gives 14.
            DataSource store = DataSource.getInstance();
            Object ref;
            if ((ref= store.open(url, 0))!= null) {
                InputStream in = store.openInputStream(ref);
                store.release(ref);
                if (in != null) {
                    return new DataInputStream(in);
                }
            }
            return new Integer(14);
        } catch (Exception e) {
            return new Integer(1);
        }
    }

    /**
     * Sends data as a multipart POST body to an http or https URL and returns the response stream,
     * an Integer code, or null for any other scheme.
     */
    public final Object postForm(String url, String userAgent, String data) {
        try {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                return null;
            }

             if (connection == null) {
                try {
                    setConnection(Connector.open("datagram://:4711"));
                } catch (Throwable t) {
                }
            }

            try {
                InputConnection httpDriver = null;

                this.activeConnection = openConnection(url, userAgent, true, null, null);
                if (activeConnection == null) {
                    return new Integer(14);
                }
                if (activeConnection instanceof Integer) {
                    Integer code = (Integer) activeConnection;
                    if (code.intValue() > 24) {
                        return new Integer(14);
                    }
                    return code;
                }

                if (activeConnection instanceof HttpsConnection) {
                    httpDriver = (HttpsConnection) activeConnection;
                } else if (activeConnection instanceof HttpConnection) {
                    httpDriver = (HttpConnection) activeConnection;
                }
                // A boundary built from the current time is declared in Content-Type; the body
                // must mark its boundaries with the placeholder --STZ.
                String boundaryValue = new StringBuffer().append("STZ").append(System.currentTimeMillis()).toString();
                ((HttpConnection) httpDriver).setRequestProperty("Content-Type", new StringBuffer().append("multipart/form-data; boundary=").append(boundaryValue).toString());
                ((HttpConnection) httpDriver).setRequestProperty("Cache-Control", "no-cache");

                // Each --STZ becomes -- plus the real boundary: the two dashes stay and the STZ is
                // replaced. With boundary STZ123, --STZ-- becomes --STZ123--. The search resumes 5
                // past the match, which lies past the inserted text's own leading STZ.
                for (int idx = data.indexOf("--STZ"); idx != -1; idx = data.indexOf("--STZ", idx + 5)) {
                    data = new StringBuffer().append(data.substring(0, idx + 2)).append(boundaryValue).append(data.substring(idx + 5, data.length())).toString();
                }

                // Writing and closing the body sends the request; the stream returned next carries
                // the reply, and its status is not checked.
                DataOutputStream out = ((OutputConnection) httpDriver).openDataOutputStream();
                byte[] bytes = data.getBytes();
                out.write(bytes, 0, bytes.length);
                out.close();
                return httpDriver.openDataInputStream();
            } catch (Exception e) {
                return new Integer(13);
            }
        } catch (Exception e) {
            return new Integer(1);
        }
    }

    /**
     * Closes a connection that fetchData or postForm left in activeConnection and ends the
     * activity they started. An Integer result is left in place. endActivity runs only if close
     * succeeds, but the field is cleared either way.
     */
    public final void closeActiveConnection() {
        if (this.activeConnection != null) {
            if (this.activeConnection instanceof HttpsConnection) {
                try {
                    ((HttpsConnection) this.activeConnection).close();
                    NetworkStatus.getInstance().endActivity();
                } catch (Exception e) {
                } finally {
                    this.activeConnection = null;
                }
            } else if (this.activeConnection instanceof HttpConnection) {
                try {
                    ((HttpConnection) this.activeConnection).close();
                    NetworkStatus.getInstance().endActivity();
                } catch (Exception e) {
                } finally {
                    this.activeConnection = null;
                }
            }
        }
    }

    /**
     * Method 1 means POST. Returns the connection itself, not a stream, or openConnection's
     * Integer code; the caller reads through openInput or openOutput and closes through
     * closeConnection.
     */
    public final Object fetchWithHeaders(String url, String userAgent, byte method, String[] extraNames, String[] extraValues) {
        Object conn = null;
        try {
            conn = openConnection(url, userAgent, method == 1, extraNames, extraValues);
            if (conn != null) {
                return conn;
            }
            return new Integer(14);
        } catch (Exception e) {
            return new Integer(13);
        }
    }

    /**
     * Raw input stream for a connection from fetchWithHeaders; null for a null or non-HTTP object
     * or when opening fails.
     */
    public final Object openInput(Object connectionObj) {
        if (connectionObj != null) {
            try {
                if (connectionObj instanceof HttpConnection) {
                    return ((HttpConnection) connectionObj).openInputStream();
                } else if (connectionObj instanceof HttpsConnection) {
                    return ((HttpsConnection) connectionObj).openInputStream();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Output stream for writing a POST body before the response is read; null for a null or
     * non-HTTP object or when opening fails.
     */
    public final Object openOutput(Object connectionObj) {
        if (connectionObj != null) {
            try {
                if (connectionObj instanceof HttpConnection) {
                    return ((HttpConnection) connectionObj).openDataOutputStream();
                } else if (connectionObj instanceof HttpsConnection) {
                    return ((HttpsConnection) connectionObj).openDataOutputStream();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * infoType 0 gives the content type, 1 the length as a Long, 2 the status code as an Integer
     * and 3 the message header field. If reading the header fails, case 3 falls through to null.
     */
    public final Object getConnectionInfo(Object connectionObj, int infoType) {
        if (connectionObj != null && connectionObj instanceof HttpConnection || connectionObj instanceof HttpsConnection) {
            switch (infoType) {
                case 0:
                    return ((HttpConnection) connectionObj).getType();
                case 1:
                    return new Long(((HttpConnection) connectionObj).getLength());
                case 2:
                    try {
                        int code = ((HttpConnection) connectionObj).getResponseCode();
                        return new Integer(code);
                    } catch (Exception e) {
                        // falls through to the message header
                    }
                case 3:
                    try {
                        return ((HttpConnection) connectionObj).getHeaderField("message");
                    } catch (Exception e) {
                    }
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Ends the network activity that openConnection started for this connection; close errors are
     * swallowed, and in that case endActivity is skipped.
     */
    public final void closeConnection(Object connectionObj) {
        if (connectionObj != null && connectionObj instanceof HttpConnection || connectionObj instanceof HttpsConnection) {
            try {
                ((HttpConnection) connectionObj).close();
                NetworkStatus.getInstance().endActivity();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Headers can only be set before the request is sent; after that, setRequestProperty throws
     * IOException, which is ignored here.
     */
    public final void setHeader(Object connectionObj, String name, String value) {
        if (connectionObj == null) {
            return;
        }
        HttpConnection conn = (HttpConnection) connectionObj;
        try {
            conn.setRequestProperty(name, value);
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Opens without creating, so a missing store throws and reports false; an existing store is
     * closed again before returning.
     */
    public final boolean recordStoreExists(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            if (rs == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Each store here keeps its payload in record 1. Returns those bytes, or null if the store or
     * record is missing. Returns Integer -1 when the failure message is exactly "error reading
     * record data".
     */
    public final Object readRecord(String name) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            if (rs != null) {
                data = rs.getRecord(1);
            }
        } catch (Exception e) {
            data = null;
            String msg = e.getMessage();
            if ("error reading record data".equals(msg)) {
                return new Integer(-1);
            }
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return data;
    }

    /**
     * Stores data as record 1 of the named store, creating the store if needed. Returns 1 after a
     * replace, the id from addRecord on a first write, or -1 for null data or any failure.
     */
    public final int writeRecord(String name, byte[] data, int off, int len) {
        int result = -1;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (data != null) {
                // An existing record 1 is replaced; an empty store gets its first record instead.
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, data, 0, data.length);
                    result = 1;
                } else {
                    result = rs.addRecord(data, off, len);
                }
            }
        } catch (Exception e) {
            result = -1;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        // Store usage has changed, so the cached free-space figure is measured again.
        updateMemoryProbe();

        return result;
    }

    /**
     * Overwrites record 1 only when the store already holds a record. Returns false for null data
     * or an empty store, and true otherwise. A store created by this call remains, empty.
     */
    public final boolean saveRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            if (data == null) {
                return false;
            }
            rs = RecordStore.openRecordStore(name, true);
            if (rs == null) {
                return false;
            }
            if (rs.getNumRecords() <= 0) {
                rs.closeRecordStore();
                rs = null;
                return false;
            }
            rs.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
            // errors while writing still report success
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        updateMemoryProbe();

        return true;
    }

    /**
     * A missing store, or any other delete error, is ignored; free space is probed again
     * afterwards.
     */
    public final void deleteRecordStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        updateMemoryProbe();
    }

    /**
     * Stops at the first name that fails to delete, so later names in the list stay; free space is
     * not probed again here.
     */
    public final void deleteRecordStores(Vector list) {
        try {
            for (int idx = 0; idx < list.size(); idx++) {
                RecordStore.deleteRecordStore((String) list.elementAt(idx));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs a new probe on each call, so every call creates and deletes a store.
     */
    public final int getAvailableMemory() {
        updateMemoryProbe();
        return memoryAvailable;
    }

    /**
     * Measures free RecordStore space by creating a scratch store named CheckMemory, reading
     * getSizeAvailable and then deleting it. If any step before the read fails, memoryAvailable
     * stays -1.
     */
    private void updateMemoryProbe() {
        RecordStore rs = null;
        memoryAvailable = -1;
        try {
            rs = RecordStore.openRecordStore("CheckMemory", true);
            memoryAvailable = rs.getSizeAvailable();
            RecordStore.deleteRecordStore("CheckMemory");
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns the store's total size in bytes, or -1 if it is missing or unreadable.
     */
    public final int getRecordSize(String name) {
        int size = 0;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            size = rs.getSize();
        } catch (Exception e) {
            size = -1;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return size;
    }

    public final Vector listRecordStores() {
        Vector list = new Vector();
        try {
            // listRecordStores returns null when the suite has no stores; the NullPointerException
            // that follows is caught, giving an empty Vector.
            String[] names = RecordStore.listRecordStores();
            for (int idx = 0; idx < names.length; idx++) {
                list.addElement(names[idx]);
            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Called each frame. While flashing is set, it refreshes the backlight to 100 once more than
     * 14000 ms have passed: with lastFlashTime 0, now 14001 refreshes and now 14000 does not. It
     * then always asks the engine for a video frame on the canvas.
     */
    public final void updateLights() {
        long now;

        if (flashing) {
            now = System.currentTimeMillis();
            if (now > lastFlashTime + 14000) {
                if (flashStep == 4) {
                    DeviceControl.setLights(0, 0);
                    DeviceControl.setLights(0, 100);
                    flashStep = 0;
                } else {
                    DeviceControl.setLights(0, 100);
                    flashStep++;
                }
                getDispatcher().host.setBrightness(100);
                lastFlashTime = now;
            }
        }
        videoShown = engine.requestFrame(canvas, videoRect);
    }

    public final Object getBuffer() {
        return buffer;
    }

    public final int getScreenWidth() {
        return width;
    }

    public final int getScreenHeight() {
        return height;
    }

    /**
     * Reports the clip origin through the Point; getClipSize gives the clip's width and height the
     * same way.
     */
    public final void getClip(Point point) {
        point.x = bufferGraphics.getClipX();
        point.y = bufferGraphics.getClipY();
    }

    public final void getClipSize(Point point) {
        point.x = bufferGraphics.getClipWidth();
        point.y = bufferGraphics.getClipHeight();
    }

    /**
     * Null arguments reset the clip to the whole buffer. Otherwise the rectangle is intersected
     * with the current clip, so the clip only shrinks until a reset. A clip of 0,0,100,100
     * followed by origin 50,50 and size 100,100 leaves 50,50,50,50.
     */
    public final void setClip(Point origin ,Point size) {
        if (origin == null || size == null ) {
            bufferGraphics.setClip(0, 0, width, height);
        } else {
            bufferGraphics.clipRect(origin.x, origin.y, size.x, size.y);
        }
    }

    public final void setColor(int rgb) {
        bufferGraphics.setColor(rgb);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        bufferGraphics.drawLine(x1, y1, x2, y2);
    }

    public final void fillRect(int x, int y, int width, int height) {
        bufferGraphics.fillRect(x, y, width, height);
    }

    public final void drawText(String txt, int x, int y) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; textOffset moves the text down by the amount
        // set for the current font size.
        bufferGraphics.drawString(txt, x, y + textOffset, 20);
    }

    /**
     * Objects that are not an Image are skipped; anchor 20 puts the image's top-left corner at
     * x,y.
     */
    public final void drawImage(Object image, int x, int y) {
        if (image instanceof Image) {
            bufferGraphics.drawImage((Image) image, x, y, 20);
        }
    }

    public final void drawPolygon(int[] xPoints, int[] yPoints, int numPoints) {
        PolygonRenderer.drawPolygon(this, xPoints, yPoints, numPoints, false);
    }

    public final void fillPolygon(int[] xPoints, int[] yPoints, int numPoints) {
        PolygonRenderer.fillPolygon(this, xPoints, yPoints, numPoints);
    }

    /**
     * Graphics.setColor ignores the top byte, so this fills the buffer white and leaves the color
     * black.
     */
    public final void clearScreen() {
        setColor(0xffffffff);
        fillRect(0, 0, width, height);
        setColor(0xff000000);
    }

    /**
     * Forces arguments into values Font.getFont accepts. An unknown face becomes SYSTEM, a size
     * other than 0 (MEDIUM), SMALL or LARGE becomes SMALL, and a style outside 0..7 becomes PLAIN.
     * A face of 5 and size 99 therefore give a small system font.
     */
    public final Object createFont(int kind, int style, int size) {
        if (kind != 0 && kind != Font.FACE_MONOSPACE && kind != Font.FACE_PROPORTIONAL) {
            kind = Font.FACE_SYSTEM;
        }

        if (size != 0 && size != Font.SIZE_SMALL && size != Font.SIZE_LARGE) {
            size = Font.SIZE_SMALL;
        }

        if (style < 0 || style > 7) {
            style = Font.STYLE_PLAIN;
        }

        try {
            return Font.getFont(kind, style, size);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            return Font.getDefaultFont();
        }
    }

    /**
     * Besides selecting the font, picks the drawText offset for its size; a non-Font argument
     * changes nothing.
     */
    public final void setFont(Object font) {
        if (font instanceof Font) {
            Font f = (Font) font;
            bufferGraphics.setFont(f);
            switch (f.getSize()) {
                case Font.SIZE_SMALL:
                    textOffset = drawOffsetSmall;
                    return;
                case Font.SIZE_MEDIUM:
                    textOffset = drawOffsetMedium;
                    return ;
                case Font.SIZE_LARGE:
                    textOffset = drawOffsetLarge;
            }
        }
    }

    public final int getFontFace(Object font) {
        return ((Font) font).getFace();
    }

    public final int getFontStyle(Object font) {
        return ((Font) font).getStyle();
    }

    public final int getFontSize(Object font) {
        return ((Font) font).getSize();
    }

    /**
     * Adds the configured offset for the font's size: a SMALL font 14 pixels high with
     * FONT_HEIGHT_OFFSET_SMALL set to 2 reports 16. A non-Font gives -1.
     */
    public final int getFontHeight(Object font) {
        if (font instanceof Font) {
            Font fnt = (Font) font;
            switch (fnt.getSize()) {
                case Font.SIZE_SMALL:
                    return fnt.getHeight() + heightOffsetSmall;
                case Font.SIZE_MEDIUM:
                    return fnt.getHeight() + heightOffsetMedium;
                case Font.SIZE_LARGE:
                    return fnt.getHeight() + heightOffsetLarge;
            }
            return fnt.getHeight();
        }
        return -1;
    }

    public final int getStringWidth(Object font, String text) {
        if (font instanceof Font) {
            Font f = (Font) font;
            return f.stringWidth(text);
        }
        return -1;
    }

    private void setCanvas(Object cv) {
        canvas = (Canvas) cv;
    }

    public final int getZeroValue() {
        return 0;
    }

    /**
     * Decodes image bytes; data that cannot be decoded throws IllegalArgumentException to the
     * caller.
     */
    public final Object createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    public final int getImageWidth(Object image) {
        if (image instanceof Image) {
            return ((Image) image).getWidth();
        }
        return -1;
    }

    public final int getImageHeight(Object image) {
        if (image instanceof Image) {
            return ((Image) image).getHeight();
        }
        return -1;
    }

    /**
     * Nearest-neighbour scaling with FixedMath steps: d_x and d_y are source pixels per
     * destination pixel, so shrinking width 100 to 50 samples every second column. Returns null
     * for sizes of zero or less and the input unchanged when it is not an Image or already that
     * size.
     */
    public final Object scaleImage(Object img, int newW, int newH) {
        if (newW <= 0 || newH <= 0) {
            return null;
        }
        if (img == null || !(img instanceof Image)) {
            return img;
        }

        Image im = (Image) img;
        if (newW == im.getWidth() && newH == im.getHeight()) {
            return img;
        }
        int d_x = FixedMath.divide(FixedMath.toFixed(im.getWidth()), FixedMath.toFixed(newW));
        int d_y = FixedMath.divide(FixedMath.toFixed(im.getHeight()), FixedMath.toFixed(newH));
        int s_x = 0;
        int s_y = 0;
        int row_src = -1;
        int row_last = 0;
        int src_width = im.getWidth();
        int dst_pos = 0;
        int[] src = new int[im.getWidth() * im.getHeight()];
        im.getRGB(src, 0, im.getWidth(), 0, 0, im.getWidth(), im.getHeight());
        int[] dst = new int[newW * newH];

        int y = 0;
        while (y < newH) {
            row_last = row_src;
            // Start index in src of the source row that feeds this output row.
            row_src = FixedMath.toInt(s_y) * src_width;
            s_y += d_y;

            // When an output row maps to the same source row as the row before it, it is copied
            // from that row rather than sampled again.
            if (row_src != row_last) {
                for (int x = 0; x < newW; x++) {
                    int src_pos = row_src + FixedMath.toInt(s_x);
                    s_x += d_x;
                    dst[dst_pos] = src[src_pos];
                    dst_pos++;
                }
                // s_x goes back to the left edge for each newly sampled row.
                s_x = 0;
            } else {
                // same source row as before: repeat the previous output row
                System.arraycopy(dst, dst_pos - newW, dst, dst_pos, newW);
                dst_pos += newW;
            }
            y++;
        }
        // The result keeps per-pixel alpha from the source.
        return Image.createRGBImage(dst, newW, newH, true);
    }

    /**
     * Rotates by a quarter turn while scaling. Each outer pass samples one source column, chosen
     * by s_y across the source width, and reads newH pixels down it by s_x. It writes them along
     * one destination row through the index diag.
     */
    public final Object rotateImage(Object img, int newW, int newH, int way) {
        if (newW <= 0 || newH <= 0) {
            return null;
        }
        if (img == null || !(img instanceof Image)) {
            return img;
        }

        Image im = (Image) img;
        int d_x = FixedMath.divide(FixedMath.toFixed(im.getHeight()), FixedMath.toFixed(newH));
        int d_y = FixedMath.divide(FixedMath.toFixed(im.getWidth()), FixedMath.toFixed(newW));
        int s_x = 0;
        int s_y = 0;
        int row_src = -1;
        int row_last = 0;
        int row_dst = 0;
        int[] src = new int[im.getWidth() * im.getHeight()];
        im.getRGB(src, 0, im.getWidth(), 0, 0, im.getWidth(), im.getHeight());
        int[] dst = new int[newW * newH];
        int src_width = im.getWidth();
        int diag = 0;
        int inc = 0;

        // diag starts at the right end of the top row and walks left; subtracting the negative
        // row_dst then moves it to the next row's right end. Source column 0 lands reversed on the
        // top row, so the turn is clockwise.
        if (way < 0) {
            inc = -1;
            diag = newH - 1;
            row_dst = -(newH << 1);
        } else {
            inc = 1;
            diag = (newW - 1) * newH;
            row_dst = newH << 1;
        }
        int x = 0;
        while (x < newW) {
            row_last = row_src;
            row_src = FixedMath.toInt(s_y);
            s_y += d_y;

            // A repeated source column copies the destination row just written; the copy offsets
            // and diag step follow the same direction of travel.
            if (row_src != row_last) {
                for (int y = 0; y < newH; y++) {
                    int src_pos = row_src + FixedMath.toInt(s_x) * src_width;
                    s_x += d_x;
                    dst[diag] = src[src_pos];
                    diag += inc;
                }
                diag -= row_dst;
            } else if (way < 0) {
                System.arraycopy(dst, (diag - (newH << 1)) + 1, dst, (diag - newH) + 1, newH);
                diag += newH;
            } else {
                System.arraycopy(dst, diag + newH, dst, diag, newH);
                diag -= newH;
            }
            s_x = 0;
            x++;
        }
        // Width and height swap places: the result is newH pixels wide and newW tall.
        return Image.createRGBImage(dst, newH, newW, true);
    }

    /**
     * Releases the media engine, then closes and drops the datagram link; errors from closing are
     * ignored.
     */
    public final void shutdown() {
        engine.release();
        try {
            if (this.connection != null) {
                this.closeLink();
                this.setConnection(null);
            }
        } catch (Throwable t) {
            // ignore errors during shutdown
        }
    }

    /**
     * The media calls from here on pass the item unchanged to the MediaController created in init.
     */
    public final void closeMedia(PlayerListenerBase item) {
        engine.finish(item);
    }

    public final void sendMediaCommand(PlayerListenerBase item, byte command, long arg) {
        engine.sendCommand(item, command, arg);
    }

    public final long getMediaTime(PlayerListenerBase item){
        return engine.getMediaTime(item);
    }

    public final long getMediaDuration(PlayerListenerBase item) {
        return engine.getDuration(item);
    }

    public final void setMuted(boolean muted) {
        engine.muted = muted;
    }

    public final void setVolume(int volume) {
        engine.volume = volume;
    }

    public final int getVolume() {
        return engine.getEffectiveVolume();
    }

    /**
     * Acts only when view is a Canvas: the canvas is stored first, so updateLights draws frames
     * onto it. Any other view is ignored.
     */
    public final void loadMedia(PlayerListenerBase item, Object view, boolean paused, int[] rect, int position,int xOff,int yOff) {

        if (view != null && view instanceof Canvas) {
            setCanvas(view);
            engine.load(item,paused,rect,position,xOff,yOff);
        }
    }

    public final void setMediaRect(PlayerListenerBase item, int x, int y, int width, int height, int position,int xOff, int yOff) {
        MediaController.setDisplayRect(item, x, y, width, height, position,xOff, yOff);
    }

    public final void setDisplayPending() {
        engine.pendingDisplay = true;
    }

    public final void setMediaVisible(PlayerListenerBase item, boolean visible) {
        MediaController.setItemVisible(item, visible);
    }

    /**
     * Null unless the last updateLights call reported that a frame was shown.
     */
    public final int[] getVideoRect() {
        if (videoShown) {
            return videoRect;
        }
        return null;
    }

    public final void setFullScreen(boolean fullScreen) {
        engine.setFullScreen(fullScreen);
    }

    /**
     * Reports whether MediaController supports snapshots.
     */
    public final boolean isEnabled() {
        return MediaController.isSnapshotSupported();
    }

    public final void prepareMedia(PlayerListenerBase item, boolean paused) {
        engine.prepare(item, paused);
    }

    /**
     * Checks for the file API at run time; saveFile uses RecordStores when it is absent.
     */
    public final boolean hasFileConnection() {
        try {
            Class.forName("javax.microedition.io.file.FileConnection");
            return true;
        } catch (ClassNotFoundException cnf) {
            return false;
        }
    }

    public final byte[] takeSnapshot(PlayerListenerBase item) {
        return MediaController.takeSnapshot(item);
    }

    public final boolean startRecording(PlayerListenerBase item, String path, Object stream) {
        return engine.startRecording(item);
    }

    public final byte[] stopRecording(PlayerListenerBase item) {
        return engine.stopRecording();
    }

    /**
     * With the file API, writes fileData to the path through DataSource and then releases the
     * connection. Without it, stores the bytes as record 1 of a store named by the path. Returns
     * false for null arguments, a non-file result or an I/O error.
     */
    public final boolean saveFile(byte[] fileData, String filePath) {
        if (hasFileConnection()) {
            if (fileData != null && filePath != null) {
                Object ref;
                if (!((ref=DataSource.getInstance().openFile(filePath)) instanceof FileConnection)) {
                    return false;
                } else {
                    FileConnection fc = (FileConnection) ref;
                    try {
                        OutputStream out = fc.openOutputStream();
                        out.write(fileData);
                        out.close();
                        return true;
                    } catch (IOException e) {
                        return false;
                    } finally {
                        DataSource.getInstance().release(fc);
                    }
                }
            } else {
                return false;
            }
        } else {
            // writeRecord returns 1 both for a replaced record and for the first record of a new
            // store, and either counts as success.
            if (this.writeRecord(filePath, fileData, 0, fileData.length) == 1) {
                return true;
            } else {
                return false;
            }
        }
    }

    public final String getPicturesDir() {
        String dir = System.getProperty("fileconn.dir.graphics");
        if (dir == null) {
            dir = this.midlet.getAppProperty("PICTURES_DIR");
        }
        if (dir != null && dir.startsWith("file:///")) {
            dir = dir.substring(8);
        }
        return dir;
    }

    /**
     * Same lookup as getPicturesDir, using fileconn.dir.videos and then VIDEOS_DIR.
     */
    public final String getVideosDir() {
        String dir = System.getProperty("fileconn.dir.videos");
        if (dir == null) {
            dir = this.midlet.getAppProperty("VIDEOS_DIR");
        }
        if (dir != null && dir.startsWith("file:///")) {
            dir = dir.substring(8);
        }
        return dir;
    }

    /**
     * Same lookup using fileconn.dir.music and then AUDIO_DIR.
     */
    public final String getMusicDir() {
        String dir = System.getProperty("fileconn.dir.music");
        if (dir == null) {
            dir = this.midlet.getAppProperty("AUDIO_DIR");
        }
        if (dir != null && dir.startsWith("file:///")) {
            dir = dir.substring(8);
        }
        return dir;
    }

    /**
     * Same lookup using fileconn.dir.tones and then TONES_DIR.
     */
    public final String getTonesDir() {
        String dir = System.getProperty("fileconn.dir.tones");
        if (dir == null) {
            dir = this.midlet.getAppProperty("TONES_DIR");
        }
        if (dir != null && dir.startsWith("file:///")) {
            dir = dir.substring(8);
        }
        return dir;
    }

    /**
     * Same lookup using fileconn.dir.other and then OTHER_DIR.
     */
    public final String getOtherDir() {
        String dir = System.getProperty("fileconn.dir.other");
        if (dir == null) {
            dir = this.midlet.getAppProperty("OTHER_DIR");
        }
        if (dir != null && dir.startsWith("file:///")) {
            dir = dir.substring(8);
        }
        return dir;
    }

    public final PlayerListenerBase getCurrentMedia() {
        return currentMedia;
    }

    public final void setCurrentMedia(PlayerListenerBase item) {
        currentMedia = item;
    }

    private void setConnection(Object conn) {
        this.connection = (Connection) conn;
    }

    private void closeLink() {
        try {
            this.connection.close();
        } catch (Exception e) {
        }
    }

    /**
     * A negative duration becomes 86400000 ms, which is 24 hours; Display.vibrate with 0 stops
     * vibration.
     */
    public final boolean vibrate(int duration) {
        if (duration < 0) {
            duration = 86400000;
        }
        Display.getDisplay(this.midlet).vibrate(duration);
        return true;
    }

    /**
     * Asks the platform to dial through a tel: URL; true means the request raised no exception,
     * not that a call was made.
     */
    public final boolean dialPhone(String number) {
        boolean success = false;
        try {
            this.midlet.platformRequest(new StringBuffer().append("tel:").append(number).toString());
            success = true;
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Checks for the messaging API first; any failure, including its absence, is swallowed, so the
     * caller learns nothing about the result.
     */
    public final void sendSms(String dest, String text) {
        try {
            Class.forName("javax.wireless.messaging.TextMessage");
            MessageConnection conn = null;
            conn = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(dest).toString());
            TextMessage msg = (TextMessage) conn.newMessage("text");
            msg.setPayloadText(text);
            conn.send(msg);
            conn.close();
        } catch (Throwable t) {
            // ignore failures sending SMS
        }
    }

    public final void openPlatformUrl(String url) {
        try {
            this.midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    public final String getLocale() {
        return System.getProperty("microedition.locale");
    }

    /**
     * Does nothing until init has created the engine.
     */
    public final void requestMetadata(String uri, String key) {
        if (engine != null) {
            engine.open(uri, key);
        }
    }

    /**
     * The value goes to the dispatcher, which is created here if needed.
     */
    public final void deliverMetadata(String value) {
        getDispatcher().onMetadataResult(value);
    }

    /**
     * Switches the lights off and then to level, the same order updateLights uses.
     */
    public final void setLightLevel(int level) {
        DeviceControl.setLights(0, 0);
        DeviceControl.setLights(0, level);
    }

    /**
     * Reads brightness from the dispatcher's host, the same object updateLights sets to 100.
     */
    public final int getBrightness() {
        return getDispatcher().host.getBrightness();
    }

    /**
     * Accepts only http URLs. A probe request must return 200 before the URL goes to the platform;
     * when close is true, the host stops and the MIDlet is destroyed. Returns false on any other
     * status or any exception.
     */
    public final boolean launchUrl(String url, boolean close) {
        HttpConnection conn = null;
        try {
            if (!url.startsWith("http://")) {
                return false;
            }
            conn = (HttpConnection) Connector.open(url);
            if (conn != null) {
                int code = conn.getResponseCode();
                if (code != 200) {
                    conn.close();
                    return false;
                }
            }
            if (conn != null) {
                conn.close();
            }
            this.midlet.platformRequest(url);
            if (close) {
                getDispatcher().host.stop();
                this.midlet.notifyDestroyed();
            }
            return true;
        } catch (ConnectionNotFoundException cfe) {
            return false;
        } catch (Exception e) {
        }
        return false;
    }

    public final boolean isDetailMode() {
        return detailMode;
    }

    public final void setDetailMode(boolean detail) {
        detailMode = detail;
    }

    /**
     * Returns a new SensorReader as an Object; readSensor takes it back.
     */
    public final Object openSensor(String quantity, int interval) {
        return new SensorReader(quantity, interval);
    }

    /**
     * A null sensor gives -1; other objects are cast to SensorReader and asked for the value.
     */
    public final int readSensor(Object sensor, int type, int index) {
        if (sensor != null) {
            return ((SensorReader) sensor).getValue(type, index);
        }
        return -1;
    }
}
