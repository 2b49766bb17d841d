/*
 * Downloads one URL at a time into the device file store on a background thread, with optional
 * resume and a status report at the end. start stores the request and runs openConnection on the
 * caller's thread. openConnection may reuse a saved resume record, sends a Range request when
 * resuming, checks the server's length and content type, picks a folder and temporary file, and
 * opens the output stream. Only after that succeeds does run copy input to output in chunks.
 * Milestones reach the SceneRunner through fireAction, and failures go through setError, which
 * calls finish to save or clear the resume record, report a status line and reset the instance.
 * bytesDone, totalSize, state and lastError are static, so getProgress and every instance share
 * one download's figures.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public final class Downloader implements Runnable
{

    /**
     * The single instance, created by getInstance; only the runner passed on the first call is
     * kept.
     */
    private static Downloader instance = null;
    private Thread worker = null;
    private MidletPlatform platform = null;
    private DataSource fileStore = null;
    private SceneRunner runner = null;

    private String url;
    private long expectedSize;
    private String mimeFilter;
    /**
     * Chooses how the target folder is found: 0 by content type, 1 through the chooser, 2 from the
     * given default path. prepareTempFile may switch it when the temporary file cannot be created.
     */
    private int destinationMode = 0;
    private String fileName = "";
    private String tempName = "";
    private String path = "";
    private String[] actionNames;
    private String[] failureActions;
    private String reportUrl;
    private boolean resumable;
    private long ttl;
    private Object connection = null;
    private DestinationChooser chooser;
    private String userAgent = "";
    /**
     * Guards reads into buffer, writes from it and finish, so cleanup never closes streams in the
     * middle of a chunk copy.
     */
    private static final Object lock = new Object();
    private byte[] buffer;
    private Object tempFile = null;
    private OutputStream output = null;
    private InputStream input = null;
    /**
     * Static, with bytesDone, so getProgress can read them without an instance. After a matched
     * resume it holds the full file length, not just the remaining part.
     */
    private static int totalSize = 0;
    /**
     * Total length read from the resume record. It is compared with the new response length plus
     * resumeOffset to decide whether the partial file can be continued.
     */
    private int savedTotalSize = 0;
    private static int bytesDone = 0;
    private boolean started = false;
    private int bufferSize = 2048;
    private boolean running = false;
    private int lastRead = 0;
    public boolean resumed = false;
    /**
     * Byte count already on disk for a resumed download; it is sent as the Range start and used as
     * the output stream's write offset.
     */
    private int resumeOffset = 0;

    /**
     * Index into errorCodes and errorMessages. setError also uses it, minus one, as the index into
     * failureActions.
     */
    private static int lastError = -1;
    /**
     * Parallel to errorMessages, so index 3 yields "903 Loss of Service". setError codes 1 to 7
     * select entries here, and index 0 is used for the success report.
     */
    private static final int[] errorCodes =
    {
        900, 901, 902, 903, 905, 952, 953, 954
    };

    private static final String[] errorMessages =
    {
        "Success",
        "Insufficient memory",
        "User Cancelled",
        "Loss of Service",
        "Attribute mismatch",
        "Device Aborted",
        "Non-Acceptable Content",
        "Loader Error"
    };

    /**
     * Shared lifecycle value: 0 after start, 1 once the connection is ready (fireAction event 0),
     * 2 after cancel, 3 after completion (fireAction event 1), 4 after any error. The initial -1
     * means no download has started.
     */
    private static int state = -1;

    /**
     * Default folders per content category. applyDirectoryOverrides replaces them with platform
     * values, and because they are static the change lasts for later downloads.
     */
    public static String musicDir = "c:/music/";
    public static String picturesDir = "c:/pictures/";
    public static String videosDir = "c:/videos/";
    public static String toneDir = "c:/music/";
    public static String otherDir = "c:/other/";

    private Downloader(SceneRunner runner)
    {
        this.runner = runner;
    }

    /**
     * Copies each platform-supplied folder over the matching static default, but only when the
     * platform returns non-null, so unset values keep the previous setting.
     */
    private void applyDirectoryOverrides()
    {
        String music = this.platform.getMusicDir();
        String pictures = this.platform.getPicturesDir();
        String videos = this.platform.getVideosDir();
        String tone = this.platform.getTonesDir();
        String other = this.platform.getOtherDir();

        if (music != null)
        {
            musicDir = music;
        }
        if (pictures != null)
        {
            picturesDir = pictures;
        }
        if (videos != null)
        {
            videosDir = videos;
        }
        if (tone != null)
        {
            toneDir = tone;
        }
        if (other != null)
        {
            otherDir = other;
        }
    }

    /**
     * Synchronized so two concurrent first calls cannot create two instances; later calls ignore
     * their runner argument.
     */
    public static synchronized Downloader getInstance(SceneRunner runner)
    {
        if (instance == null)
        {
            instance = new Downloader(runner);
        }
        return instance;
    }

    /**
     * Rebuilds the previous attempt from the saved record so openConnection can send a Range
     * request. It sets tempName, path, fileName, tempFile, resumeOffset and savedTotalSize along
     * the way, and returns true only when the URL matches, the temp file opens, the record is
     * within its ttl and the offset is not negative.
     */
    private boolean tryResume()
    {
        boolean resumePossible = false;

        byte[] data;

        // The saved record is a list of "key:value;" pairs
        if (this.resumable && (data = ResponseCache.getInstance().getHeaderData(this.url)) != null)
        {
            String dataStr = new String(data);
            int start, end;

            // Each value is the text after its key up to the next ';'. A key that is missing makes
            // indexOf return -1, and the start position then lands inside the string.
            start = dataStr.indexOf("url:") + "url:".length();
            end = dataStr.indexOf(';', start);
            String resumedUrl = dataStr.substring(start, end);

            if (resumedUrl.compareTo(this.url) == 0)
            {
                start = dataStr.indexOf("tmpname:") + "tmpname:".length();
                end = dataStr.indexOf(';', start);
                this.tempName = dataStr.substring(start, end);
                start = dataStr.indexOf("path:") + "path:".length();
                end = dataStr.indexOf(';', start);
                this.path = dataStr.substring(start, end);
                start = dataStr.indexOf("filename:") + "filename:".length();
                end = dataStr.indexOf(';', start);
                this.fileName = dataStr.substring(start, end);

                this.tempFile = this.fileStore.open(this.path + this.tempName, 0);

                if (this.tempFile != null)
                {
                    start = dataStr.indexOf("ttl:") + "ttl:".length();
                    end = dataStr.indexOf(';', start);
                    long ttlValue = Long.parseLong(dataStr.substring(start, end));
                    start = dataStr.indexOf("time:") + "time:".length();
                    end = dataStr.indexOf(';', start);
                    long timeValue = Long.parseLong(dataStr.substring(start, end));

                    // Keeps the record while it is younger than ttl milliseconds. Example: with
                    // time 1000 and ttl 500, a current time of 1400 gives 900 <= 1000 and resumes,
                    // while 1600 gives 1100 > 1000 and does not.
                    if (System.currentTimeMillis() - ttlValue <= timeValue)
                    {
                        DataSource store = (DataSource)this.platform.getStore();
                        // The actual temp file size is preferred over the recorded nbbytes,
                        // because the file may hold more than the record says; the record is used
                        // only when the store returns -1.
                        this.resumeOffset = ((int)store.fileSize(this.path + this.tempName));

                        if (this.resumeOffset == -1)
                        {
                            start = dataStr.indexOf("nbbytes:") + "nbbytes:".length();
                            end = dataStr.indexOf(';', start);
                            this.resumeOffset = Integer.parseInt(dataStr.substring(start, end));
                        }

                        if (this.resumeOffset >= 0)
                        {
                            resumePossible = true;
                            start = dataStr.indexOf("totalsize:") + "totalsize:".length();
                            end = dataStr.indexOf(';', start);
                            this.savedTotalSize = Integer.parseInt(dataStr.substring(start, end));
                        }
                    }
                }
                // A record that cannot be used is discarded together with its partial file, so the
                // next attempt starts fresh.
                if (!resumePossible)
                {
                    ResponseCache.getInstance().removeHeader(this.url);
                    if (this.tempFile != null)
                    {
                        this.fileStore.remove(this.tempFile);
                    }
                }
            }
        }
        return resumePossible;
    }

    /**
     * Runs on the caller's thread inside start. Every failure path goes through setError, which
     * runs finish right away, so the caller sees input or path as null, or state 4, and does not
     * spawn the worker.
     */
    private synchronized void openConnection()
    {
        try
        {
            // Cleared before tryResume so checkServerResponse does not subtract an offset left
            // over from an earlier download.
            this.resumeOffset = 0;
            this.resumed = tryResume();
            Object result;
            NetworkThroughputMonitor.getInstance().beginRequest(System.currentTimeMillis());

            if (this.resumed)
            {
                String[] headerNames = new String[1];
                String[] headerValues = new String[1];
                headerNames[0] = "Range";
                // Requests the rest of the file; with resumeOffset 4096 the header value is
                // "bytes=4096-".
                headerValues[0] = ("bytes=" + Integer.toString(this.resumeOffset) + "-");
                result = this.platform.fetchWithHeaders(this.url, this.userAgent, (byte) 0, headerNames, headerValues);
            }
            else
            {
                result = this.platform.fetchWithHeaders(this.url, this.userAgent, (byte) 0, null, null);
            }
            this.connection = result;

            // The platform signals a failed fetch with null or an Integer, and both are reported
            // as error 7.
            if ((this.connection == null) || ((this.connection instanceof Integer)))
            {
                setError(7);
                this.input = null;
                this.path = null;
                return;
            }

            result = this.platform.openInput(this.connection);
            if ((result != null) && ((result instanceof InputStream)))
            {
                this.input = ((InputStream)result);
            }
            else if (result == null)
            {
                setError(7);
                this.input = null;
                this.path = null;
                return;
            }

            if (checkServerResponse())
            {
                if (!this.resumed)
                {
                    // A fresh download needs a folder and a new temp file. prepareTempFile
                    // returning false means it changed destinationMode, so the folder is resolved
                    // again in the new mode until a temp file can be made.
                    resolveDestination();
                    try
                    {
                        while (!prepareTempFile())
                        {
                            resolveDestination();
                        }
                    }
                    catch (Exception e)
                    {
                        // A chooser cancel or a device error lands here. If prepareTempFile
                        // already called setError, state is 4 and the error is not reported a
                        // second time.
                        if (state != 4)
                        {
                            setError(5);
                        }
                        return;
                    }

                    // The record is written before any bytes arrive, so an interrupted download
                    // can be resumed even if finish never saves a newer one. Its nbbytes and
                    // totalsize come from the static values left by the previous download.
                    if (this.resumable)
                    {
                        String headerToSave = "url:" + this.url + ";"
                            + "path:" + this.path + ";"
                            + "tmpname:" + this.tempName + ";"
                            + "filename:" + this.fileName + ";"
                            + "ttl:" + this.ttl + ";"
                            + "time:" + System.currentTimeMillis() + ";"
                            + "nbbytes:" + bytesDone + ";"
                            + "totalsize:" + totalSize + ";";

                        byte[] headerBytes = headerToSave.getBytes();
                        ResponseCache.getInstance().putHeaderData(this.url, headerBytes);
                        ResponseCache.getInstance().saveHeaders();
                    }
                }
            }
            else
            {
                setError(4);
                return;
            }
            if (this.input != null)
            {
                // Info key 1 is the content length as a Long; any other type is treated as error
                // 5.
                result = this.platform.getConnectionInfo(this.connection, 1);

                if ((result != null) && ((result instanceof Long)))
                {
                    totalSize = (int)((Long)result).longValue();

                    // Unknown length from the server: fall back to the expected size
                    if (totalSize == -1)
                    {
                        totalSize = (int)this.expectedSize;
                    }
                    NetworkThroughputMonitor.getInstance().updateTimeout(totalSize);

                    // Refuses the download up front when the store reports less free space than
                    // the expected length.
                    if (this.fileStore.availableSize(this.tempFile) < totalSize)
                    {
                        setError(1);
                        return;
                    }
                    // Falls back to a smaller buffer when the heap has less than 2048 free bytes
                    // after a collection request.
                    this.bufferSize = 2048;
                    System.gc();
                    if (Runtime.getRuntime().freeMemory() < this.bufferSize)
                    {
                        this.bufferSize = ((int)Runtime.getRuntime().freeMemory());
                    }
                    if (totalSize < -1)
                    {
                        setError(7);
                        return;
                    }
                    fireAction(0, 15, null);
                    if (this.resumed)
                    {
                        fireAction(4, 15, null);
                        // The partial file is continued only if the old total equals the remaining
                        // length plus the offset, for example 10000 == 6000 + 4000. totalSize then
                        // becomes the full 10000 and counting resumes at 4000. Otherwise bytesDone
                        // is 0 and the output stream is opened at the start of the file.
                        if ((this.savedTotalSize == totalSize + this.resumeOffset) || (totalSize == -1))
                        {
                            bytesDone = this.resumeOffset;
                            totalSize = (totalSize != -1 ? totalSize + bytesDone : -1);
                        }
                        else
                        {
                            bytesDone = 0;
                        }
                    }
                    else
                    {
                        bytesDone = 0;
                    }
                    this.output = this.fileStore.openOutputStream(this.tempFile, bytesDone);
                    if (this.output == null)
                    {
                        setError(5);
                        return;
                    }
                    // Sends the starting byte count and the total to the UI as text, using mode
                    // 240, before the worker begins.
                    fireAction(3, 240, new Integer(bytesDone));
                    fireAction(2, 240, new Integer(totalSize));
                }
                else
                {
                    setError(5);
                    return;
                }
            }
            else
            {
                setError(3);
                return;
            }
            return;
        }
        catch (IllegalArgumentException e)
        {
            this.input = null;
            setError(7);
        }
        catch (SecurityException e)
        {
            this.input = null;
            setError(5);
        }
        catch (Exception e)
        {
            setError(5);
        }
    }

    /**
     * Ignored while a download is running; finish clears started. The worker thread is created
     * only when openConnection left an input stream and a path, and recorded no error.
     */
    public final synchronized void start(String url, int expected, String mime, int locationMode, String defaultPath, String filename,
            String[] actions, String[] failureActions, String reportUrl, boolean resumable, long ttl, DestinationChooser chooser)
    {
        if (this.started)
        {
            return;
        }

        state = 0;
        this.started = true;

        this.url = url;
        this.expectedSize = expected;
        this.mimeFilter = mime;
        this.destinationMode = locationMode;
        this.fileName = filename;
        // Only mode 2 takes defaultPath. The other modes keep whatever path holds until
        // resolveDestination sets it.
        path = (locationMode == 2 ? defaultPath : this.path);

        this.actionNames = actions;
        this.failureActions = failureActions;
        this.reportUrl = reportUrl;
        this.resumable = resumable;
        this.ttl = ttl;
        this.chooser = chooser;
        // The chooser's session is also the platform used for all network and storage calls.
        this.platform = this.chooser.session;

        this.userAgent = this.runner.getUserAgent();
        this.fileStore = ((DataSource)this.platform.getStore());
        applyDirectoryOverrides();

        openConnection();

        if ((this.input != null) && (path != null) && (state != 4))
        {
            this.running = true;
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    /**
     * Sets state 2 before setError, so setError keeps state at 2 rather than 4. finish then runs
     * on the caller's thread under lock and reports "902 User Cancelled".
     */
    public final synchronized void cancel()
    {
        if (this.started)
        {
            state = 2;
            setError(2);
        }
    }

    /**
     * Worker body. It reads chunks until end of stream (-1) or cancellation, adds each chunk to
     * bytesDone, reports progress and writes the chunk. At end of stream it renames the temp file
     * and fires the completion events.
     */
    public final void run()
    {
        if (!this.running)
        {
            return;
        }
        try
        {
            if (this.input != null)
            {
                if (this.fileStore.availableSize(this.tempFile) < totalSize)
                {
                    setError(1);
                    return;
                }
            }
            while ((this.lastRead != -1) && (state != 2))
            {
                synchronized (lock)
                {
                    // state is checked again under lock because cancel may have run finish, and
                    // closed the streams, between the loop test and taking the lock.
                    if (state != 2)
                    {
                        this.buffer = new byte[this.bufferSize];
                        this.lastRead = this.input.read(this.buffer, 0, this.bufferSize);
                    }
                }

                if (this.lastRead > 0)
                {
                    bytesDone += this.lastRead;
                    NetworkThroughputMonitor.getInstance().addBytes(this.lastRead);
                    NetworkThroughputMonitor.getInstance().checkPerformance(System.currentTimeMillis());

                    // If cancel arrived during the read, the chunk is left in buffer. finish
                    // writes any non-null buffer before closing, so those bytes still reach the
                    // file.
                    if (state == 2)
                    {
                        return;
                    }

                    fireAction(3, 240, new Integer(bytesDone));

                    synchronized (lock)
                    {
                        if (state != 2)
                        {
                            this.output.write(this.buffer, 0, this.lastRead);
                            this.buffer = null;
                        }
                    }
                }
            }
            // A read of 0 bytes keeps the loop going; only -1 ends it normally.
            if (this.lastRead == -1)
            {
                NetworkThroughputMonitor.getInstance().cancelWarning();
                if (state != 2)
                {
                    this.buffer = null;
                    // The temp file gets its final name before events 5 and 6 publish it, and
                    // event 1 then sets state to 3 so finish treats the download as a success.
                    this.fileName = resolveFileName(this.tempFile, this.fileName);
                    fireAction(5, 240, this.fileName);
                    fireAction(6, 240, this.path + this.fileName);
                    fireAction(1, 15, null);
                    finish();
                }
            }
            return;
        }
        catch (IllegalArgumentException e)
        {
            setError(7);
        }
        catch (SecurityException e)
        {
            setError(5);
        }
        catch (IOException e)
        {
            // An I/O failure after some bytes arrived is reported as error 3, "Loss of Service".
            // One before any data is reported as error 5.
            if (bytesDone != 0)
            {
                setError(3);
                return;
            }
            setError(5);
        }
        catch (Exception e)
        {
            setError(5);
        }
    }

    /**
     * Gives the temp file its final name in its own folder. If the name is taken (probe returns
     * Integer 0), a counter goes before the extension: "song.mp3" becomes "song1.mp3", then
     * "song2.mp3". Any failing store step, or a probe result of Integer 2, ends in
     * SecurityException, which run reports as error 5.
     */
    private String resolveFileName(Object file, String name) throws Exception
    {
        try
        {
            String prefix = this.fileStore.folderOf(file);

            Object probe = this.fileStore.probe(prefix + name);

            if ((probe != null) && (!(probe instanceof Integer) || (((Integer)probe).intValue() != 2)))
            {
                int index = 1;
                // The name is split at its last '.'. A name without one makes substring throw, and
                // that is also reported through run's general handler.
                String base = name.substring(0, name.lastIndexOf('.'));
                String extension = name.substring(name.lastIndexOf('.'));

                // Append a counter to the name while a file with that name already exists
                while ((probe instanceof Integer) && (((Integer)probe).intValue() == 0))
                {
                    name = base + index + extension;
                    index++;

                    probe = this.fileStore.probe(prefix + name);

                    if ((probe instanceof Integer) && (((Integer)probe).intValue() == 2))
                    {
                        throw new SecurityException();
                    }
                }

                if (!this.fileStore.remove(probe))
                {
                    throw new SecurityException();
                }

                if (!this.fileStore.release(probe))
                {
                    throw new SecurityException();
                }
                if (!this.fileStore.rename(file, name))
                {
                    throw new SecurityException();
                }
                return name;
            }
            throw new SecurityException();
        }
        catch (SecurityException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Single cleanup path for success, cancel and error, run under lock so it does not overlap a
     * chunk copy. It ends by clearing started, running, resumed, tempFile, lastRead and worker so
     * start can be called again.
     */
    private void finish()
    {
        try
        {
            // Gives the worker a chance to finish its current locked section before cleanup takes
            // the lock.
            Thread.yield();
            synchronized (lock)
            {
                if (this.buffer != null)
                {
                    try
                    {
                        this.output.write(this.buffer, 0, this.lastRead);
                    }
                    catch (Exception e)
                    {
                    }
                    this.buffer = null;
                }

                // On cancel or error, a resumable download keeps its temp file and stores a fresh
                // record with the bytes written so far. A non-resumable one deletes the partial
                // file.
                if (((this.tempFile != null) || (this.resumed)) && ((state == 2) || (state == 4)))
                {
                    ResponseCache.getInstance().removeHeader(this.url);
                    if (this.resumable)
                    {
                        String record
                                = new StringBuffer().append("url:").
                                append(this.url).
                                append(";").
                                append("path:").
                                append(this.path).
                                append(";").
                                append("tmpname:").
                                append(this.tempName).
                                append(";").
                                append("filename:").
                                append(this.fileName).
                                append(";").
                                append("ttl:").
                                append(this.ttl).
                                append(";").
                                append("time:").
                                append(System.currentTimeMillis()).
                                append(";").
                                append("nbbytes:").
                                append(bytesDone).
                                append(";").
                                append("totalsize:").
                                append(totalSize).
                                append(";").toString();

                        byte[] headerBytes = record.getBytes();
                        ResponseCache.getInstance().putHeaderData(this.url, headerBytes);
                        ResponseCache.getInstance().saveHeaders();
                    }
                    else
                    {
                        this.fileStore.remove(this.tempFile);
                    }
                }

                // A completed download needs no resume data, so its record and offset are cleared.
                if (state == 3)
                {
                    this.resumeOffset = 0;
                    ResponseCache.getInstance().removeHeader(this.url);
                }
                try
                {
                    if (this.output != null)
                    {
                        this.output.close();
                    }
                }
                catch (IOException e)
                {
                }
                try
                {
                    if (this.input != null)
                    {
                        this.input.close();
                    }
                }
                catch (IOException e)
                {
                }
                this.platform.closeConnection(this.connection);
                String status = "";

                // Builds the report line; an error with lastError 7 gives "954 Loader Error". Any
                // other state leaves the empty string.
                switch (state)
                {
                    case 4:
                        status = new StringBuffer().append(errorCodes[lastError]).append(" ").append(errorMessages[lastError]).toString();
                        break;
                    case 3:
                        status = new StringBuffer().append(errorCodes[0]).append(" ").append(errorMessages[0]).toString();
                        break;
                    case 2:
                        status = new StringBuffer().append(errorCodes[2]).append(" ").append(errorMessages[2]).toString();
                }
                int reportResult = reportStatus(status);
                // A failed or rejected report deletes the file that tempFile refers to.
                if (reportResult != 0)
                {
                    if (this.tempFile != null)
                    {
                        this.fileStore.remove(this.tempFile);
                    }
                }
                if (this.tempFile != null)
                {
                    this.fileStore.release(this.tempFile);
                }
                this.running = false;
                this.started = false;
                this.resumed = false;
                this.tempFile = null;
                this.lastRead = 0;
                this.worker = null;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sends the status text to reportUrl and returns 0 only if the server answers 200 (info key
     * 2). It returns 1 on a failed fetch, a missing stream, any exception or another code. With no
     * reportUrl it returns 0 without a request.
     */
    private int reportStatus(String status)
    {
        if (this.reportUrl == null)
        {
            return 0;
        }
        Object connection
                = this.platform.fetchWithHeaders(this.reportUrl, this.userAgent, (byte) 1, null, null);
        if ((connection == null) || ((connection instanceof Integer)))
        {
            return 1;
        }
        DataOutputStream stream
                = (DataOutputStream)this.platform.openOutput(connection);
        if (stream == null)
        {
            return 1;
        }
        OutputStreamWriter writer = null;
        try
        {
            writer = new OutputStreamWriter(stream);
            writer.write(status, 0, status.length());
            writer.flush();
            Object responseCode
                    = this.platform.getConnectionInfo(connection, 2);
            this.platform.closeConnection(connection);
            if (((responseCode instanceof Integer))
                    && (((Integer)responseCode).intValue() == 200))
            {
                return 0;
            }
        }
        catch (Exception e)
        {
        }
        return 1;
    }

    /**
     * Names the temp file from the current date and time plus ".tmp" and probes it in path.
     * Integer 1 changes destinationMode (0 or 3 to 1, 2 to 0) and returns false so the caller
     * resolves a new folder. Integer 2 is treated as a device abort.
     */
    private boolean prepareTempFile() throws Exception
    {
        DatePatternFormatter formatter = new DatePatternFormatter("MMddyy_hh'h'mm'm'");
        this.tempName = (formatter.format() + ".tmp");
        this.tempFile = this.fileStore.probe(this.path + this.tempName);
        if ((this.tempFile instanceof Integer))
        {
            if (((Integer)this.tempFile).intValue() == 1)
            {
                if ((this.destinationMode == 0) || (this.destinationMode == 3))
                {
                    this.destinationMode = 1;
                }
                else if (this.destinationMode == 2)
                {
                    this.destinationMode = 0;
                }
                return false;
            }
            if (((Integer)this.tempFile).intValue() == 2)
            {
                setError(5);
                throw new Exception("deviceAborted");
            }
        }
        return true;
    }

    /**
     * Accepts the response unless the length or the type contradicts the request. With
     * expectedSize 10000 and resumeOffset 4000, the server must report 6000, or -1 if unknown. The
     * type must start with mimeFilter, so "image/" accepts "image/jpeg". A missing type passes,
     * and any exception rejects the response.
     */
    private boolean checkServerResponse()
    {
        try
        {
            Object o = this.platform.getConnectionInfo(this.connection, 1);
            if ((o != null) && ((o instanceof Long)))
            {
                long size = -1L;
                if (this.expectedSize != -1L)
                {
                    size = this.expectedSize - this.resumeOffset;
                }
                if ((size != -1L) && (((Long)o).longValue() != -1L)
                        && (size != ((Long)o).longValue()))
                {
                    return false;
                }
            }
            o = this.platform.getConnectionInfo(this.connection, 0);
            if ((o != null) && ((o instanceof String)))
            {
                if ((this.mimeFilter == null)
                        || (((String)o).startsWith(this.mimeFilter)))
                {
                    return true;
                }
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * Records the error unless the download was cancelled, runs finish, then opens
     * failureActions[errorCode - 1] if one exists. Error 5, for example, uses index 4.
     */
    private void setError(int errorCode)
    {
        if (state != 2)
        {
            state = 4;
        }
        lastError = errorCode;
        finish();
        try
        {
            if (((lastError - 1 >= 0)
                    && (lastError - 1 < this.failureActions.length))
                    && (this.failureActions[(lastError - 1)] != null))
            {
                this.runner.navigate(this.failureActions[(lastError - 1)]);
            }
            return;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Event 0 sets state to 1 and event 1 sets state to 3 before any UI call. The low nibble of
     * mode opens the named action, and the high nibble sets its text from data. So 15 only
     * navigates and 240 only sets text, and text updates need non-null data.
     */
    private void fireAction(int handlerEvent, int mode, Object data)
    {
        switch (handlerEvent)
        {
            case 1:
                state = 3;
                break;
            case 0:
                state = 1;
        }
        try
        {
            if ((handlerEvent < this.actionNames.length)
                    && (this.actionNames[handlerEvent] != null))
            {
                if ((mode & 0xF) > 0)
                {
                    this.runner.navigate(this.actionNames[handlerEvent]);
                }
                if ((mode & 0xF0) > 0)
                {
                    this.runner.setTextContent(this.actionNames[handlerEvent],
                            data.toString());
                }
            }
            return;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sets path for the current destinationMode. Modes other than 0, 1 and 2 leave path unchanged.
     */
    private void resolveDestination() throws SecurityException
    {
        switch (this.destinationMode)
        {
            default:
                break;
            case 2:
                if (!this.path.endsWith("/"))
                {
                    this.path += "/";
                }
                return;
            case 1:
                try
                {
                    // A null from the chooser becomes SecurityException, which openConnection's
                    // temp-file block catches and reports.
                    this.path = this.chooser.choose();
                    if (this.path == null)
                    {
                        throw new SecurityException("User Cancelled");
                    }
                    return;
                }
                catch (SecurityException e)
                {
                    throw e;
                }
            case 0:
                // The content type is lowercased first, so "Image/PNG" selects picturesDir. If
                // there is no String content type, path stays null and the worker is not started.
                Object contentType
                        = this.platform.getConnectionInfo(this.connection, 0);
                this.path = null;
                if ((contentType != null) && ((contentType instanceof String)))
                {
                    String contentTypeValue
                            = ((String)contentType).toLowerCase();
                    this.path = "";
                    if (contentTypeValue.startsWith("image"))
                    {
                        this.path = (this.path + picturesDir);
                    }
                    else if (contentTypeValue.startsWith("video"))
                    {
                        this.path = (this.path + videosDir);
                    }
                    else if (contentTypeValue.startsWith("audio"))
                    {
                        this.path = (this.path + musicDir);
                    }
                    else if (contentTypeValue.startsWith("tone"))
                    {
                        this.path = (this.path + toneDir);
                    }
                    else
                    {
                        this.path = (this.path + otherDir);
                    }
                }
                return;
        }
    }

    /**
     * Percentage of the shared download: bytesDone 512 of totalSize 2048 returns 25. A totalSize
     * of 0 returns 0 instead of dividing.
     */
    public static int getProgress()
    {
        if (totalSize != 0)
        {
            return 100 * bytesDone / totalSize;
        }
        return 0;
    }
}
