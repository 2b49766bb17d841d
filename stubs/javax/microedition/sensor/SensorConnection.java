// Stand-in for JSR-256 (Mobile Sensor API) javax.microedition.sensor.SensorConnection: only the members the MIDlet calls.
package javax.microedition.sensor;

public interface SensorConnection extends javax.microedition.io.Connection {
    void setDataListener(DataListener listener, int bufferSize);
}
