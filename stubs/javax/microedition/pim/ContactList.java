// Stand-in for JSR-75 javax.microedition.pim.ContactList (no registry serves the PIM API): the in-memory
// address book; TEL values carry the labelled attributes HOME, MOBILE and WORK.
package javax.microedition.pim;

import java.util.Vector;

/**
 * A class here; in JSR-75 ContactList is an interface, opened through PIM.openPIMList.
 */
public class ContactList extends PIMList {
    private static final Vector contacts = new Vector();
    private static final int STRING_ARRAY = 5; // JSR-75 PIMItem.STRING_ARRAY

    ContactList() {
        super(contacts, Contact.UID, new int[] {Contact.NAME, Contact.NICKNAME, Contact.TEL, Contact.UID},
                new int[] {STRING_ARRAY, PIMItem.STRING, PIMItem.STRING, PIMItem.STRING});
    }

    public Contact createContact() {
        return new Contact(this);
    }

    public void removeContact(Contact contact) throws PIMException {
        remove(contact);
    }

    public int[] getSupportedAttributes(int field) {
        if (field == Contact.TEL)
            return new int[] {Contact.ATTR_HOME, Contact.ATTR_MOBILE, Contact.ATTR_WORK};
        return super.getSupportedAttributes(field);
    }

    public String getAttributeLabel(int attribute) {
        if (attribute == Contact.ATTR_HOME)
            return "Home";
        if (attribute == Contact.ATTR_MOBILE)
            return "Mobile";
        if (attribute == Contact.ATTR_WORK)
            return "Work";
        return super.getAttributeLabel(attribute);
    }
}
