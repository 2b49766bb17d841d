// Stand-in for JSR-135 (MMAPI) javax.microedition.media.control.RecordControl, which MicroEmulator 2.0.4 does not ship:
// only the members the MIDlet calls.
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

public interface RecordControl extends javax.microedition.media.Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws IOException;
}
