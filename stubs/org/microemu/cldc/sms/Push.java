// Stand-in for the device's push registry (MIDP 2.0 javax.microedition.io.PushRegistry): MicroEmulator 2.0.4's
// PushRegistryImpl lists nothing. Given to MicroEmulator as "--impl org.microemu.cldc.sms.Push", it lists the connections
// of the JAD's MIDlet-Push-<n> lines (with a text waiting: only while the sms:// inbox holds one) and starts that inbox.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;

public class Push implements ImplementationInitialization, PushRegistryDelegate, Implementation {
    public void registerImplementation(Map parameters) {
        ImplFactory.register(PushRegistryDelegate.class, this);
        try {
            Connection.listen();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String[] listConnections(boolean available) {
        List<String> conns = new ArrayList<String>();
        String push;
        for (int n = 1; (push = MIDletBridge.getAppProperty("MIDlet-Push-" + n)) != null; n++) {
            if (!available || !Connection.inbox.isEmpty()) conns.add(push.substring(0, push.indexOf(',')).trim());
        }
        return conns.toArray(new String[0]);
    }

    public void notifyMIDletStart() {}
    public void notifyMIDletDestroyed() {}
    public void registerConnection(String connection, String midlet, String filter) {}
    public boolean unregisterConnection(String connection) { return false; }
    public String getMIDlet(String connection) { return null; }
    public String getFilter(String connection) { return null; }
    public long registerAlarm(String midlet, long time) { return 0; }
}
