/**
 * The query operators, keyed by operator id: their words and how a value is compared with an operand.
 * Ids 0-15 are four text families of four: the operator matching case, its negation matching case, the
 * operator ignoring case and its negation ignoring case (equal, begins with, ends with, contains).
 * Ids 16-19 compare order: numbers by value, other text (and 'yyyyMMdd' dates) by characters.
 */
public final class FieldRules {
    private static final String[] words = {
            "EQ_CASE", "NE_CASE", "EQ", "NE",
            "BEGINS_CASE", "NOT_BEGINS_CASE", "BEGINS", "NOT_BEGINS",
            "ENDS_CASE", "NOT_ENDS_CASE", "ENDS", "NOT_ENDS",
            "CONTAINS_CASE", "NOT_CONTAINS_CASE", "CONTAINS", "NOT_CONTAINS",
            "LESS", "MORE", "BEFORE", "AFTER"
    };

    public static String keywordOf(int op) {
        return words[op];
    }

    /**
     * Returns -1 for an unknown word. Matching is exact, case included.
     */
    public static int lookupId(String word) {
        for (int i = 0; i < words.length; i++) {
            if (words[i].equals(word))
                return i;
        }
        return -1;
    }

    public static boolean isCaseSensitive(int op) {
        // Only text operators 0-15 can ignore case, and in each family of four the first two match
        // case. For example, 5 % 4 = 1 is case sensitive, while 6 % 4 = 2 is lowercased.
        return op < 16 && op % 4 < 2;
    }

    // true: one operand holds the whole condition (the stricter one is kept); false: every operand must hold
    public static boolean isSingleValued(int op) {
        // True for the order operators and for the positive forms of equal, begins and ends.
        // Contains and every negation need each operand to hold.
        return op >= 16 || (op < 12 && op % 2 == 0);
    }

    // 1: holds; 3: does not hold, the operand is the looser bound; 0: does not hold
    public static byte compareValues(int op, String actual, String operand) {
        if (!isCaseSensitive(op)) {
            actual = actual.toLowerCase();
            operand = operand.toLowerCase();
        }
        if (op >= 16) {
            int order = order(actual, operand);
            // Even ids (LESS, BEFORE) hold when actual sorts first, odd ids when it sorts after. A
            // miss, equal values included, always gives 3.
            return (byte) ((op % 2 == 0 ? order < 0 : order > 0) ? 1 : 3);
        }
        int kind = op / 4;
        boolean holds = kind == 0 ? actual.equals(operand) : kind == 1 ? actual.startsWith(operand)
                : kind == 2 ? actual.endsWith(operand) : actual.indexOf(operand) != -1;
        if (op % 2 == 1)
            return (byte) (holds ? 0 : 1);
        if (holds)
            return 1;
        // A failed begins or ends test gives 3 when the operand extends actual. For example,
        // BEGINS with actual "ab" and operand "abc".
        boolean looser = kind == 1 ? operand.startsWith(actual) : kind == 2 && operand.endsWith(actual);
        return (byte) (looser ? 3 : 0);
    }

    private static int order(String a, String b) {
        try {
            // Numeric order needs both values to parse as long. Otherwise the values compare as
            // text, so "9" sorts after "10a".
            long x = Long.parseLong(a);
            long y = Long.parseLong(b);
            return x == y ? 0 : (x < y ? -1 : 1);
        } catch (Exception e) {
            return a.compareTo(b);
        }
    }
}
