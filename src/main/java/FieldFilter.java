import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Field filter definition for entry query conditions.
 * Defines rules for filtering entries by various field types
 * including text, size, flags, and date ranges.
 */
public final class FieldFilter {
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
    public static final int[] textIds = {0, 1, 2, 3, 4, 17, 18, 19, 20, 21, 22, 23, 26};
    public static final int[] sizeIds = {16};
    public static final int[] flagIds = {5, 6, 7, 8, 9, 10, 11, 12, 24, 25};
    public static final int[] dateIds = {13, 14, 15, 27};
    public byte type = -1;
    public Hashtable values = null;

    public FieldFilter(byte ft) {
        type = ft;
        values = new Hashtable();
    }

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

    public final void addValue(int i, Object val) {
        Object[] entry = new Object[1];
        entry[0] = val;
        Integer key = new Integer(i);
        values.put(key, entry);
    }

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

    private boolean mergeField(FieldFilter other, int fid) {
        Integer key = new Integer(fid);
        Object[] myValues = (Object[]) values.get(key);
        Object[] otherValues = (Object[]) other.values.get(key);
        boolean caseSensitive = FieldRules.isCaseSensitive(fid);
        boolean isString = FieldRules.isMultiValued(fid);
        boolean addCurrent = false;
        if (myValues != null && otherValues != null) {
            if (!isString) {
                Object[] temp = new Object[myValues.length + otherValues.length];
                System.arraycopy(myValues, 0, temp, 0, myValues.length);
                System.arraycopy(otherValues, 0, temp, myValues.length, otherValues.length);
                values.put(key, temp);
            } else if (myValues.length > 0 && otherValues.length > 0) {
                String v1 = (String) myValues[0];
                String v2 = (String) otherValues[0];
                if (!caseSensitive) {
                    v1 = v1.toLowerCase();
                    v2 = v2.toLowerCase();
                }
                byte res = FieldRules.compareValues(fid, v1, v2);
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

    private byte validateTextPair() {
        if (isEmpty())
            return 1;

        String from = null;
        String to = null;
        String contains = null;
        String endsWith = null;
        Object[] vValues = (Object[]) values.get(new Integer(2));
        Object[] vFrom = (Object[]) values.get(new Integer(0));
        Object[] vContains = (Object[]) values.get(new Integer(10));
        Object[] vEndsWith = (Object[]) values.get(new Integer(8));
        if (vValues != null && vValues.length > 0)
            from = ((String) vValues[0]).toLowerCase();
        if (vFrom != null && vFrom.length > 0)
            to = ((String) vFrom[0]).toLowerCase();
        if (from != null && to != null && from.compareTo(to) != 0)
            return 2;

        if (vContains != null && vContains.length > 0) {
            contains = ((String) vContains[0]).toLowerCase();
        }
        if (vEndsWith != null && vEndsWith.length > 0) {
            endsWith = ((String) vEndsWith[0]).toLowerCase();
        }
        return 0;
    }

    private byte validateEquality() {
        if (isEmpty()) {
            return 1;
        }
        Object[] versionValues = (Object[]) values.get(new Integer(2));
        Object[] toValues = (Object[]) values.get(new Integer(3));
        String v = null;
        String t = null;
        if (versionValues != null && versionValues.length > 0) {
            v = (String) versionValues[0];
        }
        if (toValues != null && toValues.length > 0) {
            t = (String) toValues[0];
        }
        if (v != null && t != null) {
            if (!v.equals(t)) {
                return 0;
            }
            return 2;
        }
        return 0;
    }

    private byte validateNumericRange() {
        if (isEmpty()) {
            return 1;
        }
        Object[] opt = (Object[]) values.get(new Integer(2));
        Object[] toNumeric = (Object[]) values.get(new Integer(16));
        Object[] fromNumeric = (Object[]) values.get(new Integer(17));
        Object[] contains = (Object[]) values.get(new Integer(18));
        Object[] ends = (Object[]) values.get(new Integer(19));
        Integer option = null;
        Integer toNum = null;
        Integer fromNum = null;
        try {
            if (opt != null && opt.length > 0) {
                option = Integer.valueOf((String) opt[0]);
            }
            if (toNumeric != null && toNumeric.length > 0) {
                toNum = Integer.valueOf((String) toNumeric[0]);
            }
            if (fromNumeric != null && fromNumeric.length > 0) {
                fromNum = Integer.valueOf((String) fromNumeric[0]);
            }
            if (contains != null && contains.length > 0) {
                toNum = Integer.valueOf((String) contains[0]);
            }
            if (ends != null && ends.length > 0) {
                fromNum = Integer.valueOf((String) ends[0]);
            }
        } catch (Exception e) {
            return 2;
        }
        if (option != null && toNum != null && option.intValue() >= toNum.intValue())
            return 2;

        if (option != null && fromNum != null && option.intValue() <= fromNum.intValue())
            return 2;

        if (toNum != null && fromNum != null && fromNum.intValue() >= toNum.intValue())
            return 2;

        return 0;
    }

    private byte validateStringRange() {
        if (isEmpty()) {
            return 1;
        }
        Object[] mime = (Object[]) values.get(new Integer(2));
        if (values.get(new Integer(0)) != null) {
            mime = (Object[]) values.get(new Integer(0));
        }
        Object[] subtype = (Object[]) values.get(new Integer(18));
        Object[] filename = (Object[]) values.get(new Integer(19));
        String mimeType = null;
        String subType = null;
        String fileName = null;
        if (mime != null && mime.length > 0) {
            mimeType = (String) mime[0];
        }
        if (subtype != null && subtype.length > 0) {
            subType = (String) subtype[0];
        }
        if (filename != null && filename.length > 0) {
            fileName = (String) filename[0];
        }
        if (mimeType != null && subType != null) {
            if (mimeType.compareTo(subType) >= 0) {
                return 2;
            }
        }
        if (mimeType != null && fileName != null) {
            if (mimeType.compareTo(fileName) <= 0) {
                return 2;
            }
        }
        if (subType != null && fileName != null) {
            if (fileName.compareTo(subType) >= 0) {
                return 2;
            }
        }
        return 0;
    }

    public final boolean matchesValue(String externalValue, int fid) {
        Object[] myValues = (Object[]) values.get(new Integer(fid));
        for (int i = 0; i < myValues.length; i++) {
            byte rel;
            String value = externalValue;
            if (type == 3) {
                long dateVal = 0;
                try {
                    dateVal = Long.parseLong(externalValue);
                } catch (Exception e) {
                }
                if (((String) myValues[i]).indexOf(":") != -1) {
                    value = new DatePatternFormatter("yyyyMMdd:HH:mm:ss", dateVal).format();
                } else {
                    value = new DatePatternFormatter("yyyyMMdd", dateVal).format();
                }
            }
            if ((rel = FieldRules.compareValues(fid, value, (String) myValues[i])) == 0 || rel == 3)
                return false;
        }

        return true;
    }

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

    public static int indexOfName(String name) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (name.equals(fieldNames[i]))
                return i;
        }

        return -1;
    }

    public static String nameOf(int fid) {
        if (fid < fieldNames.length) {
            return fieldNames[fid];
        }
        return null;
    }
}
