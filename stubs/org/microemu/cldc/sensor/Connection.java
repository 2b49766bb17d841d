// Stand-in for the host's sensor: provider (JSR-256): MicroEmulator 2.0.4 opens "sensor:<quantity>" through
// org.microemu.cldc.sensor.Connection, which it does not ship. setDataListener delivers one reading, the integer in the
// system property "sensor.<quantity>"; with no such property the sensor gives no data.
package org.microemu.cldc.sensor;

import java.io.IOException;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, SensorConnection {
    private String quantity;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.quantity = name.substring(name.indexOf(':') + 1);
        return c;
    }

    public void setDataListener(DataListener listener, int bufferSize) {
        String v = System.getProperty("sensor." + quantity);
        if (v == null || listener == null) return;
        final int[] reading = { Integer.parseInt(v.trim()) };
        listener.dataReceived(this, new Data[] { new Data() {
            public int[] getIntValues() { return reading; }
        } }, false);
    }

    public void close() throws IOException {
        quantity = null;
    }
}
