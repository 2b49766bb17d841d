/*
 * Lets the user pick a contact, and optionally one of its numbers, from dialogs shown by
 * midlet.showList over entries loaded by the session's PimAccessor. resolve returns uid:number, or
 * uid:null when no number is wanted. It returns Integer -2 when a dialog reports status 1 and
 * Integer -1 for any other failure or exception. Every path after the bound check re-enables the
 * midlet.
 */
import java.util.Vector;

public final class ValueLookup extends MediaBinding {
    public boolean ambiguous = false;
    public Vector names = new Vector();
    public Vector uids = new Vector();
    public Vector labels = new Vector();
    public Vector numbers = new Vector();

    /**
     * Returns null without showing a dialog when not bound; a null title is shown as an empty
     * string.
     */
    public final Object resolve(String title, boolean wantNumber) {
        if (!this.bound) return null;
        try {
            String listTitle = title == null ? "" : title;
            int contactIndex = this.chooseContact(listTitle);
            if (contactIndex < 0) {
                this.midlet.setEnabled(true);
                return this.ambiguous ? new Integer(-2) : new Integer(-1);
            }
            String uid = (String)this.uids.elementAt(contactIndex);
            if (!wantNumber) {
                this.midlet.setEnabled(true);
                return new StringBuffer().append(uid).append(":null").toString();
            }
            int numberIndex = this.chooseNumber(listTitle, uid);
            this.midlet.setEnabled(true);
            if (numberIndex < 0) {
                return this.ambiguous ? new Integer(-2) : new Integer(-1);
            }
            String number = (String)this.numbers.elementAt(numberIndex);
            return new StringBuffer().append(uid).append(":").append(number).toString();
        } catch (Exception ignore) {
            this.midlet.setEnabled(true);
            return new Integer(-1);
        }
    }

    private int chooseContact(String title) {
        this.ambiguous = false;
        // Entry ids run from 0 to count-1, so a chosen id indexes uids directly.
        int count = ((PimAccessor)this.session.getPimAccessor()).loadContactNames(this.names, this.uids);
        // An empty list gets a one-element mode array instead of two.
        int[] mode = count == 0 ? new int[]{1} : new int[]{0, 1};
        int[] ids = new int[count];
        String[] keys = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = i;
            keys[i] = (String)this.names.elementAt(i);
        }
        int[] matched = this.midlet.showList(title, ids, keys, mode);
        // Status 0 returns the chosen index; status 1 sets ambiguous and returns -1; any other
        // status also returns -1.
        if (matched[1] == 1) {
            this.ambiguous = true;
            return -1;
        }
        return matched[1] == 0 ? matched[0] : -1;
    }

    /**
     * Same dialog flow as chooseContact, over the chosen contact's labels, and the result indexes
     * numbers.
     */
    private int chooseNumber(String title, String uid) {
        this.ambiguous = false;
        int count = ((PimAccessor)this.session.getPimAccessor()).loadContactAttributes(uid, this.labels, this.numbers);
        int[] mode = count == 0 ? new int[]{1} : new int[]{0, 1};
        int[] ids = new int[count];
        String[] keys = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = i;
            keys[i] = (String)this.labels.elementAt(i);
        }
        int[] matched = this.midlet.showList(title, ids, keys, mode);
        if (matched[1] == 1) {
            this.ambiguous = true;
            return -1;
        }
        return matched[1] == 0 ? matched[0] : -1;
    }
}
