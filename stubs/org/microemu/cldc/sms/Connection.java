// Stand-in for the host's sms:// provider: MicroEmulator 2.0.4 opens "sms://..." through org.microemu.cldc.sms.Connection,
// which it does not ship. Each sent text is recorded with its number: appended as "number<TAB>text" to the file named by
// the system property "sms.log", or printed to standard output when that property is not set. Its inbox (started by Push):
// each line received on 127.0.0.1:<sms.port> is one text, and "sms.waiting" a text waiting at start; a text goes to the
// listener of the open server connection (sms://:port), whose receive() returns the next one.
package org.microemu.cldc.sms;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    static final LinkedBlockingQueue<String> inbox = new LinkedBlockingQueue<String>();
    private static Connection server;
    private String number;
    private MessageListener listener;

    static void listen() throws IOException {
        String waiting = System.getProperty("sms.waiting");
        if (waiting != null) inbox.add(waiting);
        String port = System.getProperty("sms.port");
        if (port == null) return;
        final ServerSocket socket = new ServerSocket(Integer.parseInt(port), 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread("sms inbox") {
            public void run() {
                try {
                    while (true) {
                        Socket s = socket.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                        for (String text; (text = in.readLine()) != null; ) {
                            inbox.add(text);
                            Connection c = server;
                            if (c != null && c.listener != null) c.listener.notifyIncomingMessage(c);
                        }
                        s.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.number = name.startsWith("sms://") ? name.substring(6) : name;
        return c;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            private String text;
            public void setPayloadText(String t) { text = t; }
            public String getPayloadText() { return text; }
        };
    }

    public void send(Message msg) throws IOException {
        String line = number + "\t" + ((TextMessage) msg).getPayloadText();
        String log = System.getProperty("sms.log");
        if (log == null) {
            PrintStream out = System.out;
            out.println("SMS " + line);
            return;
        }
        FileWriter w = new FileWriter(log, true);
        try {
            w.write(line + "\n");
        } finally {
            w.close();
        }
    }

    // As in JSR-120, a client connection cannot receive at all; a server connection waits for the next text.
    public Message receive() throws IOException {
        if (!number.startsWith(":")) throw new IOException("no incoming message on sms://" + number);
        Message m = newMessage("text");
        try {
            ((TextMessage) m).setPayloadText(inbox.take());
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        return m;
    }

    public void setMessageListener(MessageListener l) throws IOException {
        if (!number.startsWith(":")) throw new IOException("client connection sms://" + number);
        listener = l;
        server = this;
        for (int i = inbox.size(); i > 0 && l != null; i--) l.notifyIncomingMessage(this);
    }

    public void close() throws IOException {
        if (server == this) server = null;
    }
}
