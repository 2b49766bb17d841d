// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.MessageListener.
package javax.wireless.messaging;

public interface MessageListener {
    void notifyIncomingMessage(MessageConnection conn);
}
