// Stands in for the program's content server (not available): a small HTTP server on 127.0.0.1 for runs and tests.
// Serves the files of a folder (GET, Range), keeps every POST body in a folder, logs each request.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public final class ContentServer
{
    private final File root;
    private final File received;
    private HttpServer http;
    private int count;

    public ContentServer(File root, File received)
    {
        this.root = root;
        this.received = received;
    }

    /** Starts on 127.0.0.1:port (0 = any free port) and returns the port. */
    public int start(int port) throws Exception
    {
        new File(received, "files").mkdirs();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
    }

    public static String typeOf(String name)
    {
        String n = name.toLowerCase();
        String[][] types = {{".stz", "application/x-stz"}, {".png", "image/png"}, {".jpg", "image/jpeg"},
            {".gif", "image/gif"}, {".mp3", "audio/mpeg"}, {".wav", "audio/x-wav"}, {".mid", "audio/midi"},
            {".amr", "audio/amr"}, {".3gp", "video/3gpp"}, {".mp4", "video/mp4"}, {".txt", "text/plain"},
            {".jad", "text/vnd.sun.j2me.app-descriptor"}, {".jar", "application/java-archive"}};
        for (String[] t : types)
        {
            if (n.endsWith(t[0]))
            {
                return t[1];
            }
        }
        return "application/octet-stream";
    }

    private static String param(String query, String name)
    {
        if (query != null)
        {
            for (String p : query.split("&"))
            {
                if (p.startsWith(name + "="))
                {
                    return p.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private synchronized void log(String line) throws Exception
    {
        try (OutputStream o = new FileOutputStream(new File(received, "log.txt"), true))
        {
            o.write((line + "\n").getBytes("UTF-8"));
        }
    }

    private void handle(HttpExchange ex)
    {
        try
        {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String ua = ex.getRequestHeaders().getFirst("User-Agent");
            String range = ex.getRequestHeaders().getFirst("Range");
            String line = ex.getRequestMethod() + " " + ex.getRequestURI() + " range=" + range + " ua=" + ua;
            File file = new File(root, path.substring(1)).getCanonicalFile();
            if (!file.getPath().startsWith(root.getCanonicalPath()))
            {
                file = new File(root, "-");
            }
            if ("POST".equals(ex.getRequestMethod()))
            {
                String rate = param(query, "rate");
                byte[] body = readAll(ex.getRequestBody(), rate == null ? 0 : Integer.parseInt(rate));
                String name;
                synchronized (this)
                {
                    name = (++count) + "-" + file.getName() + ".body";
                }
                Files.write(new File(received, name).toPath(), body);
                line += " type=" + ex.getRequestHeaders().getFirst("Content-Type") + " length=" + body.length
                    + " saved=" + name;
                String disp = ex.getRequestHeaders().getFirst("Content-Disposition");
                if (disp != null && disp.indexOf("filename=\"") >= 0)
                {
                    int s = disp.indexOf("filename=\"") + 10;
                    String fname = new File(disp.substring(s, disp.indexOf('"', s))).getName();
                    String cr = ex.getRequestHeaders().getFirst("Content-Range");
                    long off = cr == null ? 0 : Long.parseLong(cr.substring(6, cr.indexOf('-')));
                    try (RandomAccessFile f = new RandomAccessFile(new File(received, "files/" + fname), "rw"))
                    {
                        f.seek(off);
                        f.write(body);
                    }
                    line += " file=files/" + fname + " at=" + off + " range=" + cr;
                }
                if (!file.isFile())
                {
                    log(line + " -> 200");
                    send(ex, 200, "text/plain", "OK".getBytes(), 0, 0);
                    return;
                }
            }
            if (!file.isFile())
            {
                log(line + " -> 404");
                send(ex, 404, "text/plain", "Not Found".getBytes(), 0, 0);
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            String type = typeOf(file.getName());
            if (type.equals("application/x-stz") && ua != null && ua.indexOf("snz=") >= 0)
            {
                data = putSessionTag(data, ua.substring(ua.indexOf("snz=") + 4).split(" ")[0]);
            }
            int from = 0;
            int code = 200;
            if (range != null && range.startsWith("bytes=") && range.endsWith("-"))
            {
                from = Math.min(data.length, Integer.parseInt(range.substring(6, range.length() - 1)));
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            String rate = param(query, "rate");
            log(line + " -> " + code + " " + type + " bytes=" + (data.length - from));
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, data.length == from ? -1 : data.length - from);
            send(ex, 0, null, data, from, rate == null ? 0 : Integer.parseInt(rate));
        }
        catch (Exception e)
        {
            try
            {
                log("error " + e);
            }
            catch (Exception ee)
            {
            }
        }
        finally
        {
            ex.close();
        }
    }

    /** Writes data[from..] (code 0: headers already sent), at most rate bytes per second when rate > 0. */
    private static void send(HttpExchange ex, int code, String type, byte[] data, int from, int rate) throws Exception
    {
        if (code != 0)
        {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        }
        OutputStream out = ex.getResponseBody();
        int step = rate > 0 ? Math.max(1, rate / 10) : 8192;
        for (int i = from; i < data.length; i += step)
        {
            out.write(data, i, Math.min(step, data.length - i));
            out.flush();
            if (rate > 0)
            {
                Thread.sleep(100);
            }
        }
        out.close();
    }

    /** Replaces the payload "$snz" of a type-63 block (10-byte header, byte 2 = 0x7F) with the request's session tag. */
    static byte[] putSessionTag(byte[] data, String snz) throws Exception
    {
        byte[] mark = "$snz".getBytes("ISO-8859-1");
        for (int i = 10; i + 4 <= data.length; i++)
        {
            if (data[i - 8] == 0x7F && data[i - 7] == 4 && data[i] == mark[0] && data[i + 1] == mark[1]
                && data[i + 2] == mark[2] && data[i + 3] == mark[3])
            {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                byte[] tag = snz.getBytes("ISO-8859-1");
                o.write(data, 0, i);
                o.write(tag);
                o.write(data, i + 4, data.length - i - 4);
                byte[] r = o.toByteArray();
                r[i - 7] = (byte) tag.length;
                return r;
            }
        }
        return data;
    }

    /** Reads a request body, at most rate bytes per second when rate > 0. */
    private static byte[] readAll(InputStream in, int rate) throws Exception
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[rate > 0 ? Math.max(1, rate / 10) : 4096];
        for (int n; (n = in.read(b)) > 0; )
        {
            o.write(b, 0, n);
            if (rate > 0)
            {
                Thread.sleep(100);
            }
        }
        return o.toByteArray();
    }

    /** Arguments: [port [root [received]]]; or -Dcontent.port, -Dcontent.root, -Dcontent.received. */
    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("content.port", "8080"));
        File root = new File(args.length > 1 ? args[1] : System.getProperty("content.root", "content"));
        File recv = new File(args.length > 2 ? args[2] : System.getProperty("content.received", "received"));
        int p = new ContentServer(root, recv).start(port);
        System.out.println("ContentServer on http://127.0.0.1:" + p + "/ serving " + root.getAbsolutePath()
            + ", POSTs kept in " + recv.getAbsolutePath());
    }
}
