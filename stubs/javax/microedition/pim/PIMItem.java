// Stand-in for JSR-75 javax.microedition.pim.PIMItem (no registry serves the PIM API): holds the values of
// each field with their attributes; a value at a missing index throws IndexOutOfBoundsException.
package javax.microedition.pim;

import java.util.Hashtable;
import java.util.Vector;

public class PIMItem {
    public static final int ATTR_NONE = 0;
    public static final int DATE = 2;
    public static final int STRING = 4;

    private final PIMList list;
    private final Hashtable values = new Hashtable();
    private final Hashtable attributes = new Hashtable();

    PIMItem(PIMList list) {
        this.list = list;
    }

    public PIMList getPIMList() {
        return list;
    }

    public void commit() throws PIMException {
        list.commit(this);
    }

    /**
     * Accepts any field number and returns 0 for one with no values, whereas JSR-75 throws
     * UnsupportedFieldException for a field the list does not support.
     */
    public int countValues(int field) {
        return valuesOf(values, field).size();
    }

    public int getAttributes(int field, int index) {
        return ((Integer) valuesOf(attributes, field).elementAt(index)).intValue();
    }

    public void addString(int field, int attrs, String value) {
        add(field, attrs, value);
    }

    public String getString(int field, int index) {
        return (String) valuesOf(values, field).elementAt(index);
    }

    public void setString(int field, int index, int attrs, String value) {
        set(field, index, attrs, value);
    }

    public void addStringArray(int field, int attrs, String[] value) {
        add(field, attrs, value);
    }

    public String[] getStringArray(int field, int index) {
        return (String[]) valuesOf(values, field).elementAt(index);
    }

    public void setStringArray(int field, int index, int attrs, String[] value) {
        set(field, index, attrs, value);
    }

    public void addDate(int field, int attrs, long value) {
        add(field, attrs, new Long(value));
    }

    public long getDate(int field, int index) {
        return ((Long) valuesOf(values, field).elementAt(index)).longValue();
    }

    public void addInt(int field, int attrs, int value) {
        add(field, attrs, new Integer(value));
    }

    /**
     * No check of the field or the value is made, whereas JSR-75's add methods reject unsupported
     * fields and bad values.
     */
    private void add(int field, int attrs, Object value) {
        Integer key = new Integer(field);
        if (values.get(key) == null) {
            values.put(key, new Vector());
            attributes.put(key, new Vector());
        }
        ((Vector) values.get(key)).addElement(value);
        ((Vector) attributes.get(key)).addElement(new Integer(attrs));
    }

    private void set(int field, int index, int attrs, Object value) {
        valuesOf(values, field).setElementAt(value, index);
        valuesOf(attributes, field).setElementAt(new Integer(attrs), index);
    }

    private static Vector valuesOf(Hashtable table, int field) {
        Vector v = (Vector) table.get(new Integer(field));
        return v == null ? new Vector() : v;
    }
}
