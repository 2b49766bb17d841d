// Stand-in for JSR-75 javax.microedition.pim.PIMException (no registry serves the PIM API).
package javax.microedition.pim;

/**
 * JSR-75 also gives reason codes and getReason; this stub has neither.
 */
public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
