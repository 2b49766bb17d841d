// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.Message (no member is called).
package javax.wireless.messaging;

public interface Message {
}
