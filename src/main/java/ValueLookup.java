import java.util.Vector;

public final class ValueLookup extends MediaBinding {
    public boolean ambiguous = false;
    public Vector primaryKeys = new Vector();
    public Vector primaryValues = new Vector();
    public Vector secondaryKeys = new Vector();
    public Vector secondaryValues = new Vector();

    public final Object resolve(String query, boolean wantSecondary) {
        if (!this.bound) return null;
        try {
            Object result = null;
            Object error = null;
            String trimmed = query == null ? "" : query;
            int primaryId = this.findPrimary(trimmed);
            if (primaryId < 0) {
                this.midlet.setEnabled(true);
                return this.ambiguous ? new Integer(-2) : new Integer(-1);
            }
            String primaryValue = (String)this.primaryValues.elementAt(primaryId);
            if (!wantSecondary) {
                this.midlet.setEnabled(true);
                return new StringBuffer().append(primaryValue).append(":null").toString();
            }
            int secondaryId = this.findSecondary(trimmed, primaryValue);
            this.midlet.setEnabled(true);
            if (secondaryId < 0) {
                return this.ambiguous ? new Integer(-2) : new Integer(-1);
            }
            String secondaryValue = (String)this.secondaryValues.elementAt(secondaryId);
            return new StringBuffer().append(primaryValue).append(":").append(secondaryValue).toString();
        } catch (Exception ignore) {
            this.midlet.setEnabled(true);
            return new Integer(-1);
        }
    }

    private int findPrimary(String query) {
        this.ambiguous = false;
        int count = ((PimAccessor)this.session.getRuntimeObject()).loadContactNames(this.primaryKeys, this.primaryValues);
        int[] mode = count == 0 ? new int[]{1} : new int[]{0, 1};
        int[] ids = new int[count];
        String[] keys = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = i;
            keys[i] = (String)this.primaryKeys.elementAt(i);
        }
        int[] matched = this.midlet.showList(query, ids, keys, mode);
        if (matched[1] == 1) {
            this.ambiguous = true;
            return -1;
        }
        return matched[1] == 0 ? matched[0] : -1;
    }

    private int findSecondary(String query, String parent) {
        this.ambiguous = false;
        int count = ((PimAccessor)this.session.getRuntimeObject()).loadContactAttributes(parent, this.secondaryKeys, this.secondaryValues);
        int[] mode = count == 0 ? new int[]{1} : new int[]{0, 1};
        int[] ids = new int[count];
        String[] keys = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = i;
            keys[i] = (String)this.secondaryKeys.elementAt(i);
        }
        int[] matched = this.midlet.showList(query, ids, keys, mode);
        if (matched[1] == 1) {
            this.ambiguous = true;
            return -1;
        }
        return matched[1] == 0 ? matched[0] : -1;
    }
}
