// Stand-in for JSR-75 javax.microedition.pim.EventList (no registry serves the PIM API): the in-memory
// agenda; START is a DATE field, SUMMARY a STRING.
package javax.microedition.pim;

import java.util.Vector;

/**
 * JSR-75 declares EventList an interface; here it is a class.
 */
public class EventList extends PIMList {
    private static final Vector events = new Vector();
    private static final int INT = 3; // JSR-75 PIMItem.INT

    EventList() {
        super(events, Event.UID, new int[] {Event.ALARM, Event.START, Event.SUMMARY, Event.UID},
                new int[] {INT, PIMItem.DATE, PIMItem.STRING, PIMItem.STRING});
    }

    public Event createEvent() {
        return new Event(this);
    }

    public void removeEvent(Event event) throws PIMException {
        remove(event);
    }
}
