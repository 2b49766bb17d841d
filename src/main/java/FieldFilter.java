/*
 * Holds query conditions for one filter as lists of values, each keyed by an operator code, and
 * checks and combines them. The filter's type byte uses the same codes typeOf returns for a field
 * id, and it picks which consistency check checkValidity runs. merge folds another filter of the
 * same type into this one, operator by operator, using FieldRules for comparisons. matchesValue
 * tests an outside value against every stored value of one operator; when the type is 3 it first
 * formats that value as a date.
 */
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Field filter definition for entry query conditions.
 * Defines rules for filtering entries by various field types
 * including text, size, flags, and date ranges.
 */
public final class FieldFilter {
    /**
     * The index in this array is the field id. typeOf's tables and nameOf both use these indices;
     * for example, id 16 is "SIZE" and id 27 is "START".
     */
    public static final String[] fieldNames = {
            "PATH",
            "FULLNAME",
            "EXTENSION",
            "FULLPATH",
            "SHORTNAME",
            "ISDIRECTORY",
            "ISFILE",
            "ISPROTECTED",
            "ISNOTPROTECTED",
            "ISHIDDEN",
            "ISNOTHIDDEN",
            "ISREADONLY",
            "ISNOTREADONLY",
            "CREATIONDATE",
            "ACCESSDATE",
            "MODIFICATIONDATE",
            "SIZE",
            "FIRSTNAME",
            "LASTNAME",
            "SECONDNAME",
            "MAINPN",
            "MOBILEPN",
            "WORKPN",
            "HOMEPN",
            "ISSIMENTRY",
            "ISPBKENTRY",
            "SUMMARY",
            "START"
    };
    /**
     * The four id tables together cover ids 0 to 27, and each id is in exactly one of them. So
     * typeOf gives exactly one category to every valid id; for example, 13 is in dateIds.
     */
    public static final int[] textIds = {0, 1, 2, 3, 4, 17, 18, 19, 20, 21, 22, 23, 26};
    public static final int[] sizeIds = {16};
    public static final int[] flagIds = {5, 6, 7, 8, 9, 10, 11, 12, 24, 25};
    public static final int[] dateIds = {13, 14, 15, 27};
    /**
     * Stays -1 unless the constructor sets it; checkValidity returns 2 for -1 and for any other
     * code outside 0 to 3.
     */
    public byte type = -1;
    /**
     * Maps an Integer operator code to an Object[] of values. addValue stores one-element arrays;
     * only merge can make longer ones.
     */
    public Hashtable values = null;

    public FieldFilter(byte ft) {
        type = ft;
        values = new Hashtable();
    }

    /**
     * Each value array is copied so that later changes to the duplicate's arrays leave this filter
     * unchanged; the elements themselves are shared.
     */
    public final FieldFilter copy() {
        FieldFilter dup = new FieldFilter(type);
        Enumeration keys = values.keys();
        while (keys.hasMoreElements()) {
            Integer k = (Integer) keys.nextElement();
            Object[] src = (Object[]) values.get(k);
            Object[] clone = new Object[src.length];
            System.arraycopy(src, 0, clone, 0, src.length);
            dup.values.put(k, clone);
        }
        return dup;
    }

    /**
     * Replaces any values already stored under this operator instead of appending; only merge can
     * make a list with several values.
     */
    public final void addValue(int i, Object val) {
        Object[] entry = new Object[1];
        entry[0] = val;
        Integer key = new Integer(i);
        values.put(key, entry);
    }

    /**
     * Writes one indented line per operator, "keyword --> v1 v2 ", in the Hashtable's enumeration
     * order, which is not guaranteed to be stable.
     */
    public final String toString() {
        String result = "\n              ";
        Enumeration keys = values.keys();
        while (keys.hasMoreElements()) {
            Integer k = (Integer) keys.nextElement();
            Object[] entries = (Object[]) values.get(k);
            String s = FieldRules.keywordOf(k.intValue());
            result = result + s + " --> ";
            for (int i = 0; i < entries.length; i++)
                result = result + entries[i] + " ";
            result = result + "\n              ";
        }
        return result;
    }

    /**
     * Returns false when the other object is not a FieldFilter or its type differs. Operators are
     * merged in registry order and merging stops at the first conflict. Operators merged before
     * that point are not rolled back, so a false result can leave this filter partly merged.
     */
    public final boolean merge(Object other, Registry ops) {
        if (!(other instanceof FieldFilter))
            return false;

        FieldFilter ff = (FieldFilter) other;
        if (type != ff.type)
            return false;

        for (int i = 0; i < ops.operatorCount(); i++) {
            int op = ops.operatorAt(i);
            if (!mergeField(ff, op))
                return false;
        }
        return true;
    }

    /**
     * Multi-valued operators present on both sides are joined, with this filter's values first.
     * For single-valued ones, the first values are compared: result 3 takes the other filter's
     * value, result 0 is a conflict, and any other result keeps this filter's value. If the other
     * side has no entry or an empty array, nothing changes. The adopted value is the other
     * filter's original string, not the lowercased one.
     */
    private boolean mergeField(FieldFilter other, int op) {
        Integer key = new Integer(op);
        Object[] myValues = (Object[]) values.get(key);
        Object[] otherValues = (Object[]) other.values.get(key);
        boolean caseSensitive = FieldRules.isCaseSensitive(op);
        boolean singleValued = FieldRules.isSingleValued(op);
        boolean addCurrent = false;
        if (myValues != null && otherValues != null) {
            if (!singleValued) {
                Object[] merged = new Object[myValues.length + otherValues.length];
                System.arraycopy(myValues, 0, merged, 0, myValues.length);
                System.arraycopy(otherValues, 0, merged, myValues.length, otherValues.length);
                values.put(key, merged);
            } else if (myValues.length > 0 && otherValues.length > 0) {
                // Single-valued entries must hold Strings; any other type makes the cast throw.
                String v1 = (String) myValues[0];
                String v2 = (String) otherValues[0];
                if (!caseSensitive) {
                    v1 = v1.toLowerCase();
                    v2 = v2.toLowerCase();
                }
                byte res = FieldRules.compareValues(op, v1, v2);
                switch (res) {
                    case 3:
                        addCurrent = true;
                        break;
                    case 0:
                        return false;
                }
            } else if (otherValues.length > 0) {
                addCurrent = true;
            }
        } else if (myValues == null && otherValues != null && otherValues.length > 0) {
            addCurrent = true;
        }
        if (addCurrent) {
            Object[] entry = new Object[1];
            entry[0] = otherValues[0];
            values.put(key, entry);
        }
        return true;
    }

    // 0: consistent, 1: empty, 2: contradictory or unknown type
    public final byte checkValidity() {
        // The codes are the same ones typeOf returns: 0 text, 1 flag, 2 size, 3 date.
        switch (type) {
            case 0:
                return validateTextPair();
            case 1:
                return validateEquality();
            case 2:
                return validateNumericRange();
            case 3:
                return validateStringRange();
            default:
                return 2;
        }
    }

    /**
     * Compares the first values under operators 2 and 0 after lowercasing both, so "Abc" and "abc"
     * are consistent (0), while "abc" and "abd" are contradictory (2).
     */
    private byte validateTextPair() {
        if (isEmpty())
            return 1;

        String equal = null;
        String equalCase = null;
        Object[] vEqual = (Object[]) values.get(new Integer(2));
        Object[] vEqualCase = (Object[]) values.get(new Integer(0));
        if (vEqual != null && vEqual.length > 0)
            equal = ((String) vEqual[0]).toLowerCase();
        if (vEqualCase != null && vEqualCase.length > 0)
            equalCase = ((String) vEqualCase[0]).toLowerCase();
        if (equal != null && equalCase != null && equal.compareTo(equalCase) != 0)
            return 2;
        return 0;
    }

    /**
     * The value under operator 2 contradicts the value under operator 3 only when they are the
     * same string; for example, equal "1" with not-equal "1" returns 2.
     */
    private byte validateEquality() {
        if (isEmpty()) {
            return 1;
        }
        Object[] eqValues = (Object[]) values.get(new Integer(2));
        Object[] neValues = (Object[]) values.get(new Integer(3));
        String equal = null;
        String notEqual = null;
        if (eqValues != null && eqValues.length > 0) {
            equal = (String) eqValues[0];
        }
        if (neValues != null && neValues.length > 0) {
            notEqual = (String) neValues[0];
        }
        if (equal != null && notEqual != null) {
            if (!equal.equals(notEqual)) {
                return 0;
            }
            return 2;
        }
        return 0;
    }

    /**
     * Operators 16 and 18 both set the upper bound, and 17 and 19 both set the lower bound.
     * Because 18 and 19 are parsed later, they win over 16 and 17. All bounds are exclusive: equal
     * 5 with upper 5 returns 2, and lower 4 with upper 4 returns 2.
     */
    private byte validateNumericRange() {
        if (isEmpty()) {
            return 1;
        }
        Object[] eq = (Object[]) values.get(new Integer(2));
        Object[] less = (Object[]) values.get(new Integer(16));
        Object[] more = (Object[]) values.get(new Integer(17));
        Object[] before = (Object[]) values.get(new Integer(18));
        Object[] after = (Object[]) values.get(new Integer(19));
        Integer equal = null;
        Integer upper = null;
        Integer lower = null;
        try {
            if (eq != null && eq.length > 0) {
                equal = Integer.valueOf((String) eq[0]);
            }
            if (less != null && less.length > 0) {
                upper = Integer.valueOf((String) less[0]);
            }
            if (more != null && more.length > 0) {
                lower = Integer.valueOf((String) more[0]);
            }
            if (before != null && before.length > 0) {
                upper = Integer.valueOf((String) before[0]);
            }
            if (after != null && after.length > 0) {
                lower = Integer.valueOf((String) after[0]);
            }
        } catch (Exception e) {
            return 2;
        }
        if (equal != null && upper != null && equal.intValue() >= upper.intValue())
            return 2;

        if (equal != null && lower != null && equal.intValue() <= lower.intValue())
            return 2;

        if (upper != null && lower != null && lower.intValue() >= upper.intValue())
            return 2;

        return 0;
    }

    /**
     * If operator 0 has any entry, it replaces operator 2 as the equality value. An empty array
     * under 0 therefore leaves equal null. Comparisons are by String.compareTo.
     */
    private byte validateStringRange() {
        if (isEmpty()) {
            return 1;
        }
        Object[] eq = (Object[]) values.get(new Integer(2));
        if (values.get(new Integer(0)) != null) {
            eq = (Object[]) values.get(new Integer(0));
        }
        Object[] before = (Object[]) values.get(new Integer(18));
        Object[] after = (Object[]) values.get(new Integer(19));
        String equal = null;
        String beforeValue = null;
        String afterValue = null;
        if (eq != null && eq.length > 0) {
            equal = (String) eq[0];
        }
        if (before != null && before.length > 0) {
            beforeValue = (String) before[0];
        }
        if (after != null && after.length > 0) {
            afterValue = (String) after[0];
        }
        if (equal != null && beforeValue != null) {
            if (equal.compareTo(beforeValue) >= 0) {
                return 2;
            }
        }
        if (equal != null && afterValue != null) {
            if (equal.compareTo(afterValue) <= 0) {
                return 2;
            }
        }
        // With after "b" and before "c" the range is consistent, but an equal value of "b" already
        // failed the previous check, because an equal value must lie strictly between the two
        // bounds.
        if (beforeValue != null && afterValue != null) {
            if (afterValue.compareTo(beforeValue) >= 0) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Requires a stored entry for op; with no entry, myValues is null. Returns false at the first
     * stored value for which compareValues gives 0 or 3, and true otherwise, including when the
     * array is empty.
     */
    public final boolean matchesValue(String externalValue, int op) {
        Object[] myValues = (Object[]) values.get(new Integer(op));
        for (int i = 0; i < myValues.length; i++) {
            byte rel;
            String value = externalValue;
            if (type == 3) {
                long dateVal = 0;
                try {
                    // An unparsable value leaves dateVal at 0, and that value is still formatted
                    // and compared.
                    dateVal = Long.parseLong(externalValue);
                } catch (Exception e) {
                }
                // The pattern is chosen per stored value: a stored value containing ":" is
                // compared against the longer date-and-time format, and any other against the
                // date-only format.
                if (((String) myValues[i]).indexOf(":") != -1) {
                    value = new DatePatternFormatter("yyyyMMdd:HH:mm:ss", dateVal).format();
                } else {
                    value = new DatePatternFormatter("yyyyMMdd", dateVal).format();
                }
            }
            if ((rel = FieldRules.compareValues(op, value, (String) myValues[i])) == 0 || rel == 3)
                return false;
        }

        return true;
    }

    /**
     * A key holding an empty array still counts as non-empty.
     */
    private boolean isEmpty() {
        if (values.size() == 0)
            return true;

        return false;
    }

    // 0: text, 1: flag, 2: size, 3: date, -1: unknown
    public static byte typeOf(int fid) {
        for (int i = 0; i < sizeIds.length; i++) {
            if (fid == sizeIds[i])
                return 2;
        }

        for (int i = 0; i < flagIds.length; i++) {
            if (fid == flagIds[i])
                return 1;
        }

        for (int i = 0; i < textIds.length; i++) {
            if (fid == textIds[i])
                return 0;
        }

        for (int i = 0; i < dateIds.length; i++) {
            if (fid == dateIds[i])
                return 3;
        }

        return -1;
    }

    /**
     * Matching is exact and case-sensitive, for example "SIZE" gives 16 and "size" gives -1; name
     * must not be null.
     */
    public static int indexOfName(String name) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (name.equals(fieldNames[i]))
                return i;
        }

        return -1;
    }

    /**
     * Only the upper bound is checked: ids of 28 or more return null, and fid must not be
     * negative.
     */
    public static String nameOf(int fid) {
        if (fid < fieldNames.length) {
            return fieldNames[fid];
        }
        return null;
    }
}
