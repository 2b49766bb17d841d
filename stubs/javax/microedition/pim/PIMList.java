// Stand-in for JSR-75 javax.microedition.pim.PIMList (no registry serves the PIM API): an open view on one
// in-memory store per list type; the store outlives open/close, commit() adds a new item with a unique UID.
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class PIMList {
    private static int lastUid = 0;
    private final Vector store;
    private final int uidField;
    private final int[] fields;
    private final int[] types;
    private boolean closed = false;

    PIMList(Vector store, int uidField, int[] fields, int[] types) {
        this.store = store;
        this.uidField = uidField;
        this.fields = fields;
        this.types = types;
    }

    public void close() throws PIMException {
        checkOpen();
        closed = true;
    }

    public Enumeration items() throws PIMException {
        checkOpen();
        return ((Vector) store.clone()).elements();
    }

    // Selects by UID; a matching item without a UID selects every item.
    public Enumeration items(PIMItem matchingItem) throws PIMException {
        checkOpen();
        if (matchingItem.countValues(uidField) == 0)
            return items();
        String uid = matchingItem.getString(uidField, 0);
        Vector found = new Vector();
        for (Enumeration e = items(); e.hasMoreElements(); ) {
            PIMItem item = (PIMItem) e.nextElement();
            if (uid.equals(item.getString(uidField, 0)))
                found.addElement(item);
        }
        return found.elements();
    }

    public boolean isSupportedField(int field) {
        for (int i = 0; i < fields.length; i++)
            if (fields[i] == field)
                return true;
        return false;
    }

    public int getFieldDataType(int field) {
        for (int i = 0; i < fields.length; i++)
            if (fields[i] == field)
                return types[i];
        throw new IllegalArgumentException("field " + field + " not supported");
    }

    public int[] getSupportedAttributes(int field) {
        // Always empty here, even for a supported field, whereas JSR-75 lists the attributes the
        // list supports for that field.
        return new int[0];
    }

    public String getAttributeLabel(int attribute) {
        throw new IllegalArgumentException("attribute " + attribute + " not supported");
    }

    /**
     * Unlike JSR-75, where a commit to a closed list throws PIMException, this stub never checks
     * that the list is open.
     */
    void commit(PIMItem item) throws PIMException {
        synchronized (store) {
            if (!store.contains(item)) {
                item.addString(uidField, PIMItem.ATTR_NONE, "uid" + (++lastUid));
                store.addElement(item);
            }
        }
    }

    void remove(PIMItem item) throws PIMException {
        checkOpen();
        if (!store.removeElement(item))
            throw new PIMException("item not in list");
    }

    private void checkOpen() throws PIMException {
        if (closed)
            throw new PIMException("list closed");
    }
}
