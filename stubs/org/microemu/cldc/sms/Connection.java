// Stand-in for the host's sms:// provider: MicroEmulator 2.0.4 opens "sms://..." through org.microemu.cldc.sms.Connection,
// which it does not ship. Each sent text is recorded with its number: appended as "number<TAB>text" to the file named by
// the system property "sms.log", or printed to standard output when that property is not set.
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String number;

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

    // The host has no radio: nothing ever arrives, and (as in JSR-120) a client connection cannot receive at all.
    public Message receive() throws IOException {
        throw new IOException("no incoming message on sms://" + number);
    }

    public void setMessageListener(MessageListener l) throws IOException {
        if (!number.startsWith(":")) throw new IOException("client connection sms://" + number);
    }

    public void close() throws IOException {
    }
}
