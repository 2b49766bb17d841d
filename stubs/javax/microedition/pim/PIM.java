// Stand-in for JSR-75 javax.microedition.pim.PIM (no registry serves the PIM API): opens the in-memory
// contact and event lists; constant values as in JSR-75.
package javax.microedition.pim;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int EVENT_LIST = 2;
    public static final int READ_ONLY = 1;
    public static final int READ_WRITE = 3;

    private static final PIM instance = new PIM();

    public static PIM getInstance() {
        return instance;
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType == CONTACT_LIST)
            return new ContactList();
        if (pimListType == EVENT_LIST)
            return new EventList();
        throw new IllegalArgumentException("no PIM list of type " + pimListType);
    }
}
