// Stand-in for JSR-256 (Mobile Sensor API) javax.microedition.sensor.Data: only getIntValues.
package javax.microedition.sensor;

public interface Data {
    int[] getIntValues();
}
