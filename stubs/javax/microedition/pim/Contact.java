// Stand-in for JSR-75 javax.microedition.pim.Contact (no registry serves the PIM API); constant values as in JSR-75.
package javax.microedition.pim;

/**
 * JSR-75 declares Contact an interface; here it is a class.
 */
public class Contact extends PIMItem {
    public static final int FORMATTED_NAME = 105;
    public static final int NAME = 106;
    public static final int NICKNAME = 107;
    public static final int TEL = 115;
    public static final int UID = 117;
    public static final int NAME_FAMILY = 0;
    public static final int NAME_GIVEN = 1;
    public static final int ATTR_HOME = 8;
    public static final int ATTR_MOBILE = 16;
    public static final int ATTR_WORK = 512;

    Contact(PIMList list) {
        super(list);
    }
}
