/*
 * Reads a platform sensor through the javax.microedition.sensor API. The constructor finds the
 * first sensor of the requested type and opens it on a background thread, which registers this
 * object as the data listener. Each data batch delivered to the listener replaces the one kept
 * before. getValue reads that batch under the same lock used by dataReceived and close, and
 * returns -1 until data arrives or after close.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public final class SensorReader
    implements Runnable, DataListener
{
    private String url = null;
    private Object lock = new Object();         // Mutex for data
    private Data[] latestData = null;
    private int dataInterval = 1;
    private SensorConnection connection = null;

    /**
     * Only the first sensor found is used. If none is found, no thread starts and getValue always
     * returns -1.
     */
    public SensorReader (String name, int interval)
    {
        name = mapSensorType(name);
        dataInterval = interval;
        SensorInfo[] info = SensorManager.findSensors(name, null);
        if (info.length > 0) {
            url = info[0].getUrl();
            // Thread to open connection to sensor
            (new Thread(this)).start();
        }
    }

    /**
     * Open failures are swallowed and connection stays null, so close then does nothing.
     */
    public final void run()
    {
        try {
            connection = (SensorConnection) Connector.open(url);
            connection.setDataListener(this, dataInterval);
        } catch (Exception exc) {
        }
    }

    /**
     * Each delivery replaces the previous batch. isDataLost is ignored.
     */
    public final void dataReceived (SensorConnection sc, Data[] data, boolean isDataLost)
    {
        synchronized (lock) {
            latestData = data;
        }
    }

    /**
     * type selects the channel and index selects the value. For example, type 1 with index 0 reads
     * the first value of the second channel.
     */
    public final int getValue (int type, int index)
    {
        synchronized (lock) {
            if (latestData != null && type < latestData.length) {
                return latestData[type].getIntValues()[index];
            } else {
                return -1;
            }
        }
    }
    public final void close()
    {
        try {
            if (connection != null)
                connection.close();
        } catch (IOException exc) {
        }
        synchronized (lock) {
            latestData = null;
        }
    }

    /**
     * Only BATTERY_CHARGER is renamed. All other names are passed through unchanged.
     */
    private static String mapSensorType(String name)
    {
        if (name.equals("BATTERY_CHARGER")) {
            return "battery_charge";
        }
        return name;
    }

}
