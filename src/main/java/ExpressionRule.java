/*
 * Holds filters keyed by column id for two columns and lists the operator ids allowed for them.
 * checkAll walks every column filter and each of its operator keys, fetches the event field
 * through PimAccessor and stops at the first failed match. copy builds a new registry holding
 * copied filters, and merge folds another registry's filters for the known columns into this one.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class ExpressionRule extends Registry
{

public static final int[] columnIds = new int[]
{
    26,
    27
};
public static final int[] operatorIds = new int[]
{
    0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 18, 19
};

public ExpressionRule()
{
    super();
    super.entries = new Hashtable();
}

public Registry create () {
    return new ExpressionRule();
}

public Registry copy () {
    Registry copy = new ExpressionRule();
    Hashtable elements = super.entries;
    Enumeration keys = elements.keys();

    while (keys.hasMoreElements()) {
		Integer key = (Integer)keys.nextElement();
		FieldFilter value =
	    	((FieldFilter)elements.get(key)).copy();

		// Each filter is replaced by the result of its copy method before being stored under the
		// same key.
		copy.entries.put(key, value);
    }
    return copy;
}

public boolean merge (Registry domain) {
	for (int i = 0; i < columnIds.length; i++) {
		// Only the ids in columnIds are merged; other keys in either registry are ignored.
		FieldFilter filter = (FieldFilter) super.entries.get(new Integer(columnIds[i]));
		FieldFilter domainFilter = (FieldFilter) domain.entries.get(new Integer(columnIds[i]));
		if (filter != null) {
			// If both registries have a filter, the local filter's merge decides, and a false
			// result stops at once, leaving columns already merged changed.
			if (domainFilter == null || filter.merge(domainFilter, this)) continue;
			return false;
		}
		if (domainFilter == null) continue;
		// When only the other registry has a filter, that same filter object is stored here
		// without copying.
		super.entries.put(new Integer(columnIds[i]), domainFilter);
	}

	return true;
}

public int operatorCount()
{
    return operatorIds.length;
}

public int operatorAt(int i)
{
    return operatorIds[i];
}

public boolean checkAll(String uid, PimAccessor pim, Object eventList)
{
    Enumeration columns = super.entries.keys();
    if(columns == null)
        return false;
    while(columns.hasMoreElements())
    {
        Integer column = (Integer)columns.nextElement();
        Enumeration ops = ((FieldFilter)super.entries.
                                        get(column)).values.keys();
        while(ops.hasMoreElements()) 
        {
            Integer op = (Integer)ops.nextElement();
            // All operators of all columns must pass, so one failure makes the whole check false.
            if(!checkOne(uid, column.intValue(), op.intValue(), pim, eventList))
                return false;
        }
    }

    return true;
}

private boolean checkOne(String uid, int column, int op, PimAccessor pim, 
        Object eventList)
{
	FieldFilter filter;
	Object value;
	// Column 27 combined with any operator from 4 to 17 always fails.
	if(column == 27 && op >= 4 && op <= 17)
		return false;
	
	if((filter = (FieldFilter)super.entries.get(new Integer(column))) == null)
		return true;
	// A missing field value fails the check; otherwise its string form is matched with the
	// operator.
	if((value = evaluateValue(uid, column, pim, eventList)) == null)
		return false;
	else
		return filter.matchesValue(value.toString(), op);
}

public static Object evaluateValue (String uid, int column, PimAccessor pim, Object eventList) {
	return pim.getEventField(uid, column, eventList);
}
}
