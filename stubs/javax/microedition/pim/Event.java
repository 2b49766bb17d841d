// Stand-in for JSR-75 javax.microedition.pim.Event (no registry serves the PIM API); constant values as in JSR-75.
package javax.microedition.pim;

/**
 * JSR-75 declares Event an interface; here it is a class.
 */
public class Event extends PIMItem {
    public static final int ALARM = 100;
    public static final int START = 106;
    public static final int SUMMARY = 107;
    public static final int UID = 108;

    Event(PIMList list) {
        super(list);
    }
}
