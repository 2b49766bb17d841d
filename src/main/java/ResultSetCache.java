import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ResultSetCache
{
    private static ResultSetCache instance = null;
    private SceneRunner store = null;
    private PimAccessor database = null;

    // Last query result
    private static Hashtable resultsByKey = new Hashtable();
    private static Hashtable criteriaByKey = new Hashtable();
    private static Hashtable orderByKey = new Hashtable();     // { SortOrder, Integer limit } of each cached query

    private static String[] fieldNames = null;
    private static String[] fieldTypes = null;

    // Extra parameters for sort operation
    private Vector pending = new Vector();
    private SortOrder sortOrder = null;
    private int sortIndex = -1;
    private int limit = -1;
    private Vector cachedKeys = null;

    private ResultSetCache(PimAccessor db, SceneRunner st)
    {
        database = db;
        store = st;
        sortOrder = new SortOrder("");
        sortOrder.setColumn("LASTNAME");    // By default, use last name in sort
    }

    public static ResultSetCache getInstance(PimAccessor db, SceneRunner st)
    {
        if (instance == null) {
            instance = new ResultSetCache(db, st);
            initFieldNames();
            initFieldTypes();
        }

        return instance;
    }

    private static void initFieldNames()
    {
        fieldNames = new String[16];
        for (int i = 0; i < fieldNames.length; i++) {
            fieldNames[i] = FieldRules.keywordOf(ConditionSet.standardKeys[i]);
        }
    }

    private static void initFieldTypes()
    {
        fieldTypes = new String[9];
        for (int i = 0; i < fieldTypes.length; i++) {
            fieldTypes[i] = FieldFilter.nameOf(ConditionSet.extraKeys[i]);
        }
    }

    public final void runQuery (String key, String query)
    {
        if (key == null || query == null) {
            return;
        }

        QueryParser queryParser = new QueryParser(store, new ConditionSet());
        queryParser.parse(query, fieldNames, fieldTypes);
        Registry[] conditions = queryParser.getResults();
        if (queryParser.lastCondition != null) {
            sortOrder = queryParser.lastCondition;
        }
        limit = queryParser.limit;
        pending.removeAllElements();
        if (sortOrder != null) {
            sortIndex = sortOrder.column;
        }

        if (conditions != null) {
            // Run query on address book
            Vector match = collectMatches(conditions);
            if (match != null) {
                // Cache the match list
                resultsByKey.put(key, match);
                criteriaByKey.put(key, conditions);
                orderByKey.put(key, new Object[] {sortOrder, new Integer(limit)});
            }
        }
    }

    public static void invalidate (String key)
    {
        resultsByKey.remove(key);
        criteriaByKey.remove(key);
        orderByKey.remove(key);

        // Run a garbage collector cycle
        System.gc();
    }

    private Vector collectMatches (Registry[] conditions)
    {
        // Matching keys
        Vector match = new Vector();

        // Open address book
        Object addressBook = null;
        if ((addressBook = database.openContactList(1)) == null) {
            return null;
        }

        // Get list of entries in address book
        Vector emailList = null;
        if ((emailList = database.listContactEmails(addressBook)) == null) {
            database.closeContactList(addressBook);
            return null;
        }

        // Iterate through keys
        int size = emailList.size();
        ConditionSet filter = null;
        boolean isMatch = false;
        String key = null;

        for (int i = 0; i < size; i++) {
            isMatch = false;
            key = (String) emailList.elementAt(i);

            // Apply filters to each contact
            for (int j = 0; j < conditions.length && !isMatch; j++) {
                filter = null;
                if (conditions[j] != null && conditions[j] instanceof ConditionSet) {
                    filter = (ConditionSet) conditions[j];
                }

                if (filter != null && filter.matchesAll(key, database, addressBook)) {
                    isMatch = true;
                    if (sortOrder != null && sortIndex != -1) {
                        // Sort record before adding key to results
                        Object comparer = ConditionSet.evaluate(key, sortIndex, database, addressBook);
                        if (comparer == null) {
                            comparer = "";
                        }

                        // Insert into results
                        sortOrder.insertSorted(match, key, pending, (String) comparer);
                    } else {
                        match.addElement(key);
                    }
                }
            }
        }

        // Close address book
        database.closeContactList(addressBook);

        // Truncate to match the end of range specification
        if (limit != -1 && limit < match.size()) {
            Vector truncated = new Vector(limit);
            for (int k = 0; k < limit; k++) {
                truncated.addElement(match.elementAt(k));
            }
            match = truncated;
        }

        return match;
    }

    private static int indexOfValue (String query, String item)
    {
        Vector results = null;
        if ((results = (Vector) resultsByKey.get(query)) != null) {
            // Look at item in vector
            return results.indexOf(item);
        } else return -1;
    }

    private static String valueAt (String query, int index)
    {
        Vector results = null;
        if ((results = (Vector) resultsByKey.get(query)) != null) {
            // Get item at index
            if (index < results.size()) {
                try {
                    return (String) results.elementAt(index);
                } catch (ArrayIndexOutOfBoundsException exc) {
                    return null;
                }
            }
        }
        return null;
    }

    public final int updateRows (String query, String currentPos, String lastPos, Integer from,
                                 String[] key, String[] field, String[] value)
    {
        Vector results = (Vector) resultsByKey.get(query);
        int replaceCount = 0;

        if (results == null ||
                !( (currentPos != null && lastPos == null && from == null) ||
                   (lastPos != null && from != null))) {
            // Make sure arguments make sense
            return replaceCount;
        }

        // We are either using a moving cursor or a fixed cursor
        boolean changePosition = false;
        int position = 0;

        if (currentPos != null && lastPos == null && from == null) {
            // Using moving cursor
            try {
                position = store.getVariable(currentPos);
                changePosition = true;
            } catch (Exception exc) {
                changePosition = false;
            }
        } else {
            // Using fixed cursor
            position = indexOfValue(query, lastPos);

            if (position != -1) {
                // Make absolute
                position -= from.intValue();

                // Update cursor position if we need to
                if (currentPos != null) {
                    try {
                        store.setVariable(currentPos, new Integer(position));
                    } catch (Exception ignore) {
                        // NOOP
                    }
                }
                changePosition = true;
            }
        }

        if (changePosition) {
            // Iterate through items in this range
            String keyName = null;
            String keyValue = null;
            for (int i = position; i < (position + key.length); i++) {
                // NULLID entries are skipped
                keyName = null;
                keyValue = null;
                if ((keyValue = valueAt(query, i)) != null && keyValue.equals("NULLID")) {
                    if (value != null && !value[i - position].equals("NULLID")) {
                        keyName = value[i - position];
                    }
                } else if (keyValue != null && field != null && !field[i - position].equals("NULLID")) {
                    replaceCount++;
                    keyName = field[i - position];
                }

                try {
                    if (keyValue != null && !(keyValue == null || keyValue.equals("NULLID")) ||
                            key[i - position].equals("NULLID"))
                    {
                        if (!(keyValue.equals("NULLID") || key[i - position].equals("NULLID"))) {
                            store.setTextContent(key[i - position], keyValue);
                        }
                    } else {
                        keyName = (value == null || value[i - position].equals("NULLID")) ?
                                        keyName : value[i - position];

                        // Clear field
                        store.setTextContent(key[i - position], "");
                    }

                    // Update key
                    store.startNode(keyName);
                } catch (Exception exc) {
                    // NOOP: keep going
                }
            }
        }

        return replaceCount;
    }

    public final void applyField (String key, String field, String defaultKey, String type, String trueKey, String falseKey)
    {
        String newTextNode = trueKey;
        Object value = null;
        int index = FieldFilter.indexOfName(field);

        // Check that match exists
        if (isInResults(key)) {
            if ((value = ConditionSet.evaluate(key, index, database, null)) == null) {
                // No match found, clear the field
                if (type == null || type.equals("STRING")) {
                    try {
                        store.setTextContent(defaultKey,  "");
                    } catch (Exception ignore) {
                        // NOOP
                    }
                }
                newTextNode = falseKey;
            }

            // We got a match, update field
            if (value != null) {
                if (type == null || type.equals("STRING")) {
                    try {
                        store.setTextContent(defaultKey, value.toString());
                    } catch (Exception ignore) {
                        // NOOP
                    }
                } else if (type.equals("STARTTIME")) {
                    if (value instanceof Boolean) {
                        // Start timed event
                        try {
                            if ((( (Boolean) value).booleanValue())) {
                              store.startNode(defaultKey);
                            }
                        } catch (Exception exc) {
                            // NOOP: keep going
                        }
                    }
                } else if (type.equals("ACTIVE")) {
                    if (value instanceof Boolean) {
                        // Make the node attached to given key active
                        // according to the value of the returned field
                        try {
                            store.setNodeActivity(defaultKey, (( (Boolean) value).booleanValue()));
                        } catch (Exception exc) {
                            // NOOP: keep going
                        }
                    }
                }
            }
        } else {
            newTextNode = falseKey;
        }

        // Start new text node
        try {
            store.startNode(newTextNode);
        } catch (Exception ignore) {
            // NOOP
        }
    }

    public final void applyConditional (String key, String field, String value, String type,
                                        String trueKey, String falseKey)
    {
        boolean foundMatch = false;
        String keyValue = null;
        try {
            keyValue = store.getTextContent(value);
        } catch (Exception exc) {
            // NOOP
        }

        if (type == null || type.equals("STRING")) {
            boolean paramFound = false;

            // Get field index
            int index = 0;
            for (index = 0; index < FieldFilter.fieldNames.length && !paramFound; index++) {
                if (field.equals(FieldFilter.fieldNames[index])) {
                    paramFound = true;
                }
            }

            if (paramFound) {
                foundMatch = this.database.setContactField(key, index - 1, keyValue);
            }
        }

        String newNode = null;
        if (foundMatch) {
            // Update the results
            Registry[] filter = null;
            Vector result = null;
            Enumeration keys = ResultSetCache.criteriaByKey.keys();
            while (keys.hasMoreElements()) {

                // Remove old results
                pending.removeAllElements();

                // Update results for each key
                String cachedKey = (String) keys.nextElement();
                filter = (Registry[]) ResultSetCache.criteriaByKey.get(cachedKey);
                // Re-run it with its own sort order and limit
                Object[] order = (Object[]) ResultSetCache.orderByKey.get(cachedKey);
                sortOrder = (SortOrder) order[0];
                sortIndex = sortOrder.column;
                limit = ((Integer) order[1]).intValue();
                // Collect keys
                result = this.collectMatches(filter);
                if (result != null) ResultSetCache.resultsByKey.put(cachedKey, result);
            }
            newNode = trueKey;
        } else {
            // Proceed with false branch
            newNode = falseKey;
        }

        // Start the chosen node
        try {
            if (newNode != null) {
              store.startNode(newNode);
            }
        } catch (Exception ignore) {
            // NOOP
        }
    }

    public final void removeKey (String key, String next, String fallback)
    {
        try {
            if (database.deleteContact(key)) {
                this.cachedKeys = null;
                // Remove reference to this contact in Cached tables
                Enumeration cachedKeys = resultsByKey.keys();
                // Collect all cached results for this record and remove it
                while (cachedKeys.hasMoreElements()) {
                    String dbKey = (String) cachedKeys.nextElement();
                    Vector match = (Vector) resultsByKey.get(dbKey);
                    while (match.contains(key)) {
                        match.removeElement(key);
                    }
                }
                // Continue with event
                if (next != null) {
                    store.startNode(next);
                }
            } else if (fallback != null) {
                store.startNode(fallback);
            }
        } catch (Exception ignore) {
            // NOOP
        }
    }

    public final void requeryAll (String key, String email, String company, String office, String mobile,
                                  String notes, String first, String last)
    {
        if (database.addContact(key, email, company, office, mobile, notes, first, last)) {
            cachedKeys = null;
            // Requery all pending queries
            Enumeration keys = ResultSetCache.criteriaByKey.keys();
            while (keys.hasMoreElements()) {
                // Truncate temp vector
                pending.removeAllElements();

                // Get list of all keys matching remembered queries
                String cachedKey = (String) keys.nextElement();
                Registry[] filter = (Registry[]) ResultSetCache.criteriaByKey.get(cachedKey);
                // Re-run it with its own sort order and limit
                Object[] order = (Object[]) ResultSetCache.orderByKey.get(cachedKey);
                sortOrder = (SortOrder) order[0];
                sortIndex = sortOrder.column;
                limit = ((Integer) order[1]).intValue();
                // Collect keys
                Vector result = this.collectMatches(filter);
				if (result != null) ResultSetCache.resultsByKey.put(cachedKey, result);
            }

        }
    }

    private boolean isInResults (String key)
    {
        Vector result = null;
        if (!resultsByKey.isEmpty()) {
            Enumeration keys = resultsByKey.keys();
            while (keys.hasMoreElements()) {
                String qKey = (String) keys.nextElement();
                if ((result = (Vector) resultsByKey.get(qKey)) != null) {
                    if (result.contains(key)) {
                        return true;
                    }
                }
            }
        } else {
            // The results are empty, because the query might not have
            //  run. Instead, we'll look up the key directly
            if (cachedKeys == null) {
              // Cache keys for further use
              Object addressBook = null;
              if ((addressBook = database.openContactList(1)) == null) {
                  return false;
              }

              // Get list of entries in address book
              cachedKeys = database.listContactEmails(addressBook);
              database.closeContactList(addressBook);
            }

            if (cachedKeys != null) {
                return cachedKeys.contains(key);
            }
        }

        return false;
    }

}
