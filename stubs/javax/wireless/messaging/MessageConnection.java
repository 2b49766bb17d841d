// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.MessageConnection: only the members the MIDlet calls.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;

    Message receive() throws IOException;

    void setMessageListener(MessageListener l) throws IOException;
}
