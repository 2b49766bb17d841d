import java.io.InputStream;
import java.io.OutputStream;

/**
 * Posts a file to a server (uploadfile), in segments of segmentSize bytes (the whole file when -1),
 * each one a POST with Content-Range and the file name. With resume=on the number of bytes the
 * server acknowledged is kept in the ResponseCache headers, so a stopped upload goes on from there.
 */
public final class FileUploader implements Runnable {
    private static FileUploader instance = null;
    private static int progress = 0;
    private SceneRunner host;
    private MidletPlatform platform;
    private Thread worker = null;
    private boolean cancelled = false;
    private String fileName;
    private String type;
    private String url;
    private String[] actions;   // onBegin, onSuccess, -, onError, progressTarget, onResume
    private int segmentSize;
    private boolean resumable;
    private long ttl;

    public static synchronized FileUploader create(SceneRunner host, MidletPlatform platform) {
        // There is one shared uploader; each call only rebinds host and platform.
        if (instance == null) {
            instance = new FileUploader();
        }
        instance.host = host;
        instance.platform = platform;
        return instance;
    }

    public static int getProgress() {
        return progress;
    }

    public final synchronized void cancel() {
        this.cancelled = true;
    }

    public final synchronized void start(String fileName, String type, String url, String[] actions, int segmentSize,
            String resume, long ttl) {
        // A start while an upload runs is ignored; run clears worker when it ends.
        if (this.worker != null) {
            return;
        }
        this.fileName = fileName;
        this.type = type;
        this.url = url;
        this.actions = actions;
        this.segmentSize = segmentSize;
        // Resume is on for "on" or "true" in any case; null means off.
        this.resumable = resume != null && (resume.toLowerCase().equals("on") || resume.toLowerCase().equals("true"));
        this.ttl = ttl;
        this.cancelled = false;
        progress = 0;
        // actions[4] names a progress bar, set to the range 0..100 at 0.
        if (actions[4] != null) {
            try {
                this.host.setProgressBar(actions[4], null, (byte) 5, 100, 0, (byte) -1, null);
            } catch (Exception e) {
            }
        }
        this.worker = new Thread(this);
        this.worker.start();
    }

    private void fire(int action) {
        try {
            // Failures of the started node are swallowed, so the upload thread goes on.
            if (this.actions[action] != null) {
                this.host.startNode(this.actions[action]);
            }
        } catch (Exception e) {
        }
    }

    /** Bytes already acknowledged by the server for this file and URL, from the saved resume header. */
    private int savedOffset(String headerKey) {
        byte[] data = ResponseCache.getInstance().getHeaderData(headerKey);
        // Without resume, or with no saved entry, the upload starts at byte 0.
        if (!this.resumable || data == null) {
            return 0;
        }
        // The entry reads "nbbytes:<n>;time:<ms>;", for example "nbbytes:4096;…" resumes at 4096.
        // An entry older than ttl counts as 0, and a ttl <= 0 keeps it at any age.
        String s = new String(data);
        int start = s.indexOf("nbbytes:") + 8;
        int sent = Integer.parseInt(s.substring(start, s.indexOf(';', start)));
        start = s.indexOf("time:") + 5;
        long time = Long.parseLong(s.substring(start, s.indexOf(';', start)));
        return (this.ttl <= 0 || System.currentTimeMillis() - time <= this.ttl) ? sent : 0;
    }

    public final void run() {
        // The entry is keyed by URL and file name, so the same file sent to another URL starts
        // afresh.
        String headerKey = this.url + "#" + this.fileName;
        DataSource store = (DataSource) this.platform.getStore();
        Object file = null;
        InputStream in = null;
        boolean ok = false;
        try {
            int total = (int) store.fileSize(this.fileName);
            file = store.open(this.fileName, 0);
            in = file == null ? null : store.openInputStream(file);
            // A missing file or a negative size ends in the error action.
            if (total < 0 || in == null) {
                throw new Exception("no file");
            }
            int sent = savedOffset(headerKey);
            fire(0);
            // onResume fires only for a saved offset above 0, after onBegin.
            if (sent > 0) {
                fire(5);
                in.skip(sent);
            }
            String name = this.fileName.substring(this.fileName.lastIndexOf('/') + 1);
            // A segmentSize <= 0 sends the rest in one request. For example, total 10000 with
            // segmentSize 4096 sends the inclusive ranges 0-4095, 4096-8191 and 8192-9999.
            int step = this.segmentSize > 0 ? this.segmentSize : total;
            // The buffer is at least 1 byte, so an empty or finished file still gets an array.
            byte[] buf = new byte[Math.max(1, Math.min(step, total - sent))];
            while (sent < total && !this.cancelled) {
                int len = Math.min(step, total - sent);
                int got = 0;
                // read may return fewer bytes, so this loops until the segment is whole. An early
                // end of stream fails the upload.
                while (got < len) {
                    int n = in.read(buf, got, len - got);
                    if (n < 0) {
                        throw new Exception("short file");
                    }
                    got += n;
                }
                Object conn = this.platform.fetchWithHeaders(this.url, this.host.getUserAgent(), (byte) 1,
                        new String[] { "Content-Type", "Content-Range", "Content-Disposition" },
                        new String[] { this.type, "bytes " + sent + "-" + (sent + len - 1) + "/" + total,
                            "attachment; filename=\"" + name + "\"" });
                // A null or Integer result counts as no connection.
                if (conn == null || conn instanceof Integer) {
                    throw new Exception("no connection");
                }
                OutputStream out = (OutputStream) this.platform.openOutput(conn);
                out.write(buf, 0, len);
                out.flush();
                Object code = this.platform.getConnectionInfo(conn, 2);
                this.platform.closeConnection(conn);
                // Only status 200 advances. Any other answer fails the upload and keeps the last
                // saved offset.
                if (!(code instanceof Integer) || ((Integer) code).intValue() != 200) {
                    throw new Exception("refused");
                }
                sent += len;
                // For example, 8192 of 10000 bytes gives 81.
                progress = 100 * sent / total;
                // The offset is saved after each acknowledged segment, so a stop loses at most the
                // segment in flight.
                if (this.resumable) {
                    ResponseCache.getInstance().putHeaderData(headerKey, ("nbbytes:" + sent + ";time:"
                            + System.currentTimeMillis() + ";").getBytes());
                    ResponseCache.getInstance().saveHeaders();
                }
            }
            ok = sent >= total;
        } catch (Exception e) {
        }
        // The stream and the file are released however the loop ended.
        try {
            if (in != null) {
                in.close();
            }
            if (file != null) {
                store.release(file);
            }
        } catch (Exception e) {
        }
        // Success drops the resume entry and fires onSuccess. A cancel fires nothing, and any
        // other stop fires onError.
        if (ok) {
            ResponseCache.getInstance().removeHeader(headerKey);
            fire(1);
        } else if (!this.cancelled) {
            fire(3);
        }
        // worker is cleared under the lock, so the next start can begin a new upload.
        synchronized (this) {
            this.worker = null;
        }
    }
}
