/*
 * Runs parsed queries against the contact list and caches the matching contact uids under a
 * caller-chosen key. Each query's conditions and its sort order and limit are kept in parallel
 * static tables under the same key. runQuery fills these tables through collectMatches. bindRows
 * and applyField read them. updateField and addEntry re-run every cached query, and removeKey
 * prunes a deleted uid from all results. The sort state that collectMatches reads lives in
 * instance fields, which are set for each query before it runs.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.PIM;

public final class ResultSetCache
{
    /**
     * Only the first getInstance call creates the instance, so the db and session passed on later
     * calls are ignored.
     */
    private static ResultSetCache instance = null;
    private SceneRunner session = null;
    private PimAccessor database = null;

    // Last query result
    private static Hashtable resultsByKey = new Hashtable();
    /**
     * Conditions of each cached query, re-run by updateField and addEntry. Any key here must also
     * be in orderByKey, because those methods read its entry without a null check.
     */
    private static Hashtable criteriaByKey = new Hashtable();
    private static Hashtable orderByKey = new Hashtable();     // { SortOrder, Integer limit } of each cached query

    /**
     * Keyword and column name tables are built once in getInstance and passed to each QueryParser.
     */
    private static String[] operatorWords = null;
    private static String[] columnNames = null;

    // Extra parameters for sort operation
    private Vector sortValues = new Vector();
    /**
     * Current sort read by collectMatches. runQuery, updateField and addEntry overwrite it before
     * each run, so after a re-run it holds the order of the last query processed.
     */
    private SortOrder sortOrder = null;
    /**
     * Column evaluated for each match to place it in sort order. The value -1 turns sorting off in
     * collectMatches.
     */
    private int sortIndex = -1;
    /**
     * Maximum number of results collectMatches keeps. The value -1 means no truncation.
     */
    private int limit = -1;
    /**
     * Full uid list used by isInResults when no query is cached. It is reset to null after adds
     * and deletes so that it is read again.
     */
    private Vector cachedKeys = null;

    private ResultSetCache(PimAccessor db, SceneRunner st)
    {
        database = db;
        session = st;
        sortOrder = new SortOrder("");
        sortOrder.setColumn("LASTNAME");    // By default, use last name in sort
    }

    public static ResultSetCache getInstance(PimAccessor db, SceneRunner st)
    {
        // The lookup tables are built only when the instance is first created.
        if (instance == null) {
            instance = new ResultSetCache(db, st);
            initOperators();
            initColumns();
        }

        return instance;
    }

    private static void initOperators()
    {
        operatorWords = new String[16];
        for (int i = 0; i < operatorWords.length; i++) {
            operatorWords[i] = FieldRules.keywordOf(ConditionSet.operatorIds[i]);
        }
    }

    private static void initColumns()
    {
        columnNames = new String[9];
        for (int i = 0; i < columnNames.length; i++) {
            columnNames[i] = FieldFilter.nameOf(ConditionSet.columnIds[i]);
        }
    }

    /**
     * A null key or query does nothing. If the parser gives no sort order, the previous one stays
     * in effect. Nothing is cached when parsing yields no conditions or the address book cannot be
     * opened, and any earlier entry for the key then stays in place.
     */
    public final void runQuery (String key, String query)
    {
        if (key == null || query == null) {
            return;
        }

        QueryParser queryParser = new QueryParser(session, new ConditionSet());
        queryParser.parse(query, operatorWords, columnNames);
        Registry[] conditions = queryParser.getResults();
        if (queryParser.sortOrder != null) {
            sortOrder = queryParser.sortOrder;
        }
        limit = queryParser.limit;
        // insertSorted builds sortValues in step with the match list, so it must start empty on
        // each run.
        sortValues.removeAllElements();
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
                // The sort order and limit are saved so that later re-runs reproduce this query's
                // ordering and truncation.
                orderByKey.put(key, new Object[] {sortOrder, new Integer(limit)});
            }
        }
    }

    /**
     * Removes the key from all three tables together so they stay aligned. An unknown key has no
     * effect.
     */
    public static void invalidate (String key)
    {
        resultsByKey.remove(key);
        criteriaByKey.remove(key);
        orderByKey.remove(key);

        // Run a garbage collector cycle
        System.gc();
    }

    /**
     * Returns the uids of contacts that satisfy any one of the conditions, or null if the address
     * book or its uid list is unavailable. Entries that are not ConditionSet are skipped. The
     * first condition that matches ends the inner loop, so each contact is added at most once.
     */
    private Vector collectMatches (Registry[] conditions)
    {
        // Matching keys
        Vector match = new Vector();

        // Open address book
        Object addressBook = null;
        if ((addressBook = database.openContactList(PIM.READ_ONLY)) == null) {
            return null;
        }

        // Get list of entries in address book
        Vector uids = null;
        if ((uids = database.listContactUids(addressBook)) == null) {
            database.closeContactList(addressBook);
            return null;
        }

        // Iterate through keys
        int size = uids.size();
        ConditionSet filter = null;
        boolean isMatch = false;
        String key = null;

        for (int i = 0; i < size; i++) {
            isMatch = false;
            key = (String) uids.elementAt(i);

            // Apply filters to each contact
            for (int j = 0; j < conditions.length && !isMatch; j++) {
                filter = null;
                if (conditions[j] != null && conditions[j] instanceof ConditionSet) {
                    filter = (ConditionSet) conditions[j];
                }

                if (filter != null && filter.matchesAll(key, database, addressBook)) {
                    isMatch = true;
                    // Sorting applies only when a sort column is set. A contact whose sort field
                    // is null sorts as an empty string.
                    if (sortOrder != null && sortIndex != -1) {
                        // Sort record before adding key to results
                        Object sortValue = ConditionSet.evaluate(key, sortIndex, database, addressBook);
                        if (sortValue == null) {
                            sortValue = "";
                        }

                        // Insert into results
                        sortOrder.insertSorted(match, key, sortValues, (String) sortValue);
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
            // With a limit of 3 and 10 matches, only the first three in sort order are kept.
            Vector truncated = new Vector(limit);
            for (int k = 0; k < limit; k++) {
                truncated.addElement(match.elementAt(k));
            }
            match = truncated;
        }

        return match;
    }

    /**
     * Returns -1 when the query has no cached result or the item is not in it.
     */
    private static int indexOfValue (String query, String item)
    {
        Vector results = null;
        if ((results = (Vector) resultsByKey.get(query)) != null) {
            // Look at item in vector
            return results.indexOf(item);
        } else return -1;
    }

    /**
     * Returns null when no result is cached or the index is past the end. A negative index raises
     * the caught exception and also gives null, so cursor positions before the start yield empty
     * slots.
     */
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

    /**
     * Fills variables with consecutive uids from a cached result, starting at a cursor, and starts
     * a node for each slot. With currentPos alone, the cursor is read from that session variable.
     * With id and offset, the cursor is id's index minus offset. Any other argument combination,
     * or an uncached query, returns 0. The return value counts slots that got a real uid and a
     * link other than NULLID. When links and altLinks are not null, they must be at least as long
     * as variables.
     */
    public final int bindRows (String query, String currentPos, String id, Integer offset,
                                 String[] variables, String[] links, String[] altLinks)
    {
        Vector results = (Vector) resultsByKey.get(query);
        int linksFound = 0;

        if (results == null ||
                !( (currentPos != null && id == null && offset == null) ||
                   (id != null && offset != null))) {
            // Make sure arguments make sense
            return linksFound;
        }

        // We are either using a moving cursor or a fixed cursor
        boolean changePosition = false;
        int position = 0;

        if (currentPos != null && id == null && offset == null) {
            // Using moving cursor
            try {
                // If the variable cannot be read as a number, position stays unset and no binding
                // happens.
                position = session.getVariable(currentPos).intValue();
                changePosition = true;
            } catch (Exception exc) {
                changePosition = false;
            }
        } else {
            // Using fixed cursor
            position = indexOfValue(query, id);

            if (position != -1) {
                // Make absolute
                position -= offset.intValue();

                // Update cursor position if we need to
                if (currentPos != null) {
                    try {
                        session.setVariable(currentPos, new Integer(position));
                    } catch (Exception ignore) {
                        // NOOP
                    }
                }
                changePosition = true;
            }
        }

        if (changePosition) {
            // Iterate through items in this range
            String link = null;
            String uid = null;
            // Slot k reads row position + k. Rows past the end give a null uid.
            for (int i = position; i < (position + variables.length); i++) {
                // NULLID entries are skipped
                link = null;
                uid = null;
                // A NULLID placeholder row takes its alt link and is not counted. A real uid takes
                // its link and is counted.
                if ((uid = valueAt(query, i)) != null && uid.equals("NULLID")) {
                    if (altLinks != null && !altLinks[i - position].equals("NULLID")) {
                        link = altLinks[i - position];
                    }
                } else if (uid != null && links != null && !links[i - position].equals("NULLID")) {
                    linksFound++;
                    link = links[i - position];
                }

                try {
                    // A real uid is written into its variable unless the variable name is NULLID.
                    // Otherwise the variable is cleared and the alt link is preferred. An
                    // exception in one slot is swallowed, so the remaining slots are still
                    // processed.
                    if (uid != null && !(uid == null || uid.equals("NULLID")) ||
                            variables[i - position].equals("NULLID"))
                    {
                        if (!(uid.equals("NULLID") || variables[i - position].equals("NULLID"))) {
                            session.setTextContent(variables[i - position], uid);
                        }
                    } else {
                        link = (altLinks == null || altLinks[i - position].equals("NULLID")) ?
                                        link : altLinks[i - position];

                        // Clear field
                        session.setTextContent(variables[i - position], "");
                    }

                    // Update key
                    session.startNode(link);
                } catch (Exception exc) {
                    // NOOP: keep going
                }
            }
        }

        return linksFound;
    }

    /**
     * Reads the field of contact key and applies it according to type, then starts trueKey. It
     * starts falseKey instead when the key is in no cached result (or in the address book when
     * nothing is cached), or when the field has no value. STRING or null type writes the text, or
     * clears it when the value is missing. STARTTIME starts target when the value is Boolean true.
     * ACTIVE sets target's activity from the Boolean. Any other type, or a non-Boolean value,
     * changes nothing but still starts trueKey.
     */
    public final void applyField (String key, String field, String target, String type, String trueKey, String falseKey)
    {
        String next = trueKey;
        Object value = null;
        int index = FieldFilter.indexOfName(field);

        // Check that match exists
        if (isInResults(key)) {
            // The address book passed to evaluate is null here, unlike in collectMatches.
            if ((value = ConditionSet.evaluate(key, index, database, null)) == null) {
                // No match found, clear the field
                if (type == null || type.equals("STRING")) {
                    try {
                        session.setTextContent(target,  "");
                    } catch (Exception ignore) {
                        // NOOP
                    }
                }
                next = falseKey;
            }

            // We got a match, update field
            if (value != null) {
                if (type == null || type.equals("STRING")) {
                    try {
                        session.setTextContent(target, value.toString());
                    } catch (Exception ignore) {
                        // NOOP
                    }
                } else if (type.equals("STARTTIME")) {
                    if (value instanceof Boolean) {
                        // Start timed event
                        try {
                            if ((( (Boolean) value).booleanValue())) {
                              session.startNode(target);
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
                            session.setNodeActivity(target, (( (Boolean) value).booleanValue()));
                        } catch (Exception exc) {
                            // NOOP: keep going
                        }
                    }
                }
            }
        } else {
            next = falseKey;
        }

        // Start new text node
        try {
            session.startNode(next);
        } catch (Exception ignore) {
            // NOOP
        }
    }

    /**
     * Writes the text of the source node into the field of contact key, only for STRING or null
     * type. On success it re-runs every cached query, because the change may alter which contacts
     * match and their order. It then starts trueKey on success and falseKey otherwise, or nothing
     * when the chosen key is null.
     */
    public final void updateField (String key, String field, String source, String type,
                                        String trueKey, String falseKey)
    {
        boolean foundMatch = false;
        String newValue = null;
        try {
            newValue = session.getTextContent(source);
        } catch (Exception exc) {
            // NOOP
        }

        if (type == null || type.equals("STRING")) {
            boolean paramFound = false;

            // Get field index
            int index = 0;
            // The loop increments index once more after finding the field, so index - 1 is its
            // position. For example, a match at 2 leaves index at 3.
            for (index = 0; index < FieldFilter.fieldNames.length && !paramFound; index++) {
                if (field.equals(FieldFilter.fieldNames[index])) {
                    paramFound = true;
                }
            }

            if (paramFound) {
                foundMatch = this.database.setContactField(key, index - 1, newValue);
            }
        }

        String next = null;
        if (foundMatch) {
            // Update the results
            Registry[] filter = null;
            Vector result = null;
            Enumeration keys = ResultSetCache.criteriaByKey.keys();
            while (keys.hasMoreElements()) {

                // Remove old results
                sortValues.removeAllElements();

                // Update results for each key
                String cachedKey = (String) keys.nextElement();
                filter = (Registry[]) ResultSetCache.criteriaByKey.get(cachedKey);
                // Re-run it with its own sort order and limit
                Object[] order = (Object[]) ResultSetCache.orderByKey.get(cachedKey);
                // Each re-run loads the query's saved sort order and limit into the instance
                // fields. These fields keep the values of whichever query the enumeration visits
                // last.
                sortOrder = (SortOrder) order[0];
                sortIndex = sortOrder.column;
                limit = ((Integer) order[1]).intValue();
                // Collect keys
                result = this.collectMatches(filter);
                // If the re-run fails, the old cached result stays.
                if (result != null) ResultSetCache.resultsByKey.put(cachedKey, result);
            }
            next = trueKey;
        } else {
            // Proceed with false branch
            next = falseKey;
        }

        // Start the chosen node
        try {
            if (next != null) {
              session.startNode(next);
            }
        } catch (Exception ignore) {
            // NOOP
        }
    }

    /**
     * Deletes the contact. On success it removes every occurrence of the uid from all cached
     * results without re-running queries, so limited results shrink rather than refill, and then
     * starts next. On failure it starts fallback. Exceptions are swallowed.
     */
    public final void removeKey (String key, String next, String fallback)
    {
        try {
            if (database.deleteContact(key)) {
                this.cachedKeys = null;
                // Remove reference to this contact in Cached tables
                Enumeration keys = resultsByKey.keys();
                // Collect all cached results for this record and remove it
                while (keys.hasMoreElements()) {
                    String cachedKey = (String) keys.nextElement();
                    Vector match = (Vector) resultsByKey.get(cachedKey);
                    while (match.contains(key)) {
                        match.removeElement(key);
                    }
                }
                // Continue with event
                if (next != null) {
                    session.startNode(next);
                }
            } else if (fallback != null) {
                session.startNode(fallback);
            }
        } catch (Exception ignore) {
            // NOOP
        }
    }

    /**
     * On a successful add, every cached query is re-run with its own sort order and limit so the
     * new contact appears wherever it matches. No node is started, and a failed add changes
     * nothing.
     */
    public final void addEntry (String firstName, String lastName, String secondName, String mainPhone, String mobilePhone,
                                String workPhone, String homePhone, String storage)
    {
        if (database.addContact(firstName, lastName, secondName, mainPhone, mobilePhone, workPhone, homePhone, storage)) {
            cachedKeys = null;
            // Requery all pending queries
            Enumeration keys = ResultSetCache.criteriaByKey.keys();
            while (keys.hasMoreElements()) {
                // Truncate temp vector
                sortValues.removeAllElements();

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

    /**
     * When any query is cached, returns true only if the key is in at least one cached result,
     * even if the contact exists but was filtered out. With no cached results, it falls back to
     * the full uid list, which is loaded once and kept in cachedKeys. It returns false if the
     * address book cannot be opened.
     */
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
              if ((addressBook = database.openContactList(PIM.READ_ONLY)) == null) {
                  return false;
              }

              // Get list of entries in address book
              cachedKeys = database.listContactUids(addressBook);
              database.closeContactList(addressBook);
            }

            if (cachedKeys != null) {
                return cachedKeys.contains(key);
            }
        }

        return false;
    }

}
