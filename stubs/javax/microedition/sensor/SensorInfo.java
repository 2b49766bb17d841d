// Stand-in for JSR-256 (Mobile Sensor API) javax.microedition.sensor.SensorInfo: only getUrl.
package javax.microedition.sensor;

public interface SensorInfo {
    String getUrl();
}
