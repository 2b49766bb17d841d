// Stand-in for JSR-135 (MMAPI) javax.microedition.media.control.MetaDataControl, which MicroEmulator 2.0.4 does not ship:
// only getKeyValue.
package javax.microedition.media.control;

public interface MetaDataControl extends javax.microedition.media.Control {
    String getKeyValue(String key);
}
