// Stand-in for JSR-256 (Mobile Sensor API) javax.microedition.sensor.SensorManager: only findSensors, which never returns
// null. It knows the two quantities the MIDlet asks for, battery_charge and network_field_intensity; their readings come
// from the system properties "sensor.battery_charge" and "sensor.network_field_intensity" (see org.microemu.cldc.sensor).
package javax.microedition.sensor;

public class SensorManager {
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        if (!"battery_charge".equals(quantity) && !"network_field_intensity".equals(quantity)) return new SensorInfo[0];
        final String url = "sensor:" + quantity;
        return new SensorInfo[] { new SensorInfo() {
            public String getUrl() { return url; }
        } };
    }
}
