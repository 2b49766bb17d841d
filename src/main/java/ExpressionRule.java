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

		copy.entries.put(key, value);
    }
    return copy;
}

public boolean merge (Registry domain) {
	for (int i = 0; i < columnIds.length; i++) {
		FieldFilter filter = (FieldFilter) super.entries.get(new Integer(columnIds[i]));
		FieldFilter domainFilter = (FieldFilter) domain.entries.get(new Integer(columnIds[i]));
		if (filter != null) {
			if (domainFilter == null || filter.merge(domainFilter, this)) continue;
			return false;
		}
		if (domainFilter == null) continue;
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

public boolean checkAll(String s, PimAccessor pimaccessor, Object obj)
{
    Enumeration enumeration = ((Hashtable) (super.entries)).keys();
    if(enumeration == null)
        return false;
    while(enumeration.hasMoreElements())
    {
        Integer integer = (Integer)enumeration.nextElement();
        Enumeration enumeration1 = ((FieldFilter)((Hashtable) (super.entries)).
                                        get(integer)).values.keys();
        while(enumeration1.hasMoreElements()) 
        {
            Integer integer1 = (Integer)enumeration1.nextElement();
            if(!checkOne(s, integer.intValue(), integer1.intValue(), pimaccessor, obj))
                return false;
        }
    }

    return true;
}

private boolean checkOne(String s, int i0, int i1, PimAccessor pimobj, 
        Object calendar)
{
	FieldFilter fieldfilter;
	Object obj;
	if(i0 == 27 && i1 >= 4 && i1 <= 17)
		return false;
	
	if((fieldfilter = (FieldFilter)((Hashtable) (super.entries)).get(new Integer(i0))) == null)
		return true;
	if((obj = evaluateValue(s, i0, pimobj, calendar)) == null)
		return false;
	else
		return fieldfilter.matchesValue(obj.toString(), i1);
}

public static Object evaluateValue (String path, int field, PimAccessor pimobj, Object calendar) {
	Object property;
	Object value = null;

	if ((property = pimobj.getEventField(path, field, calendar)) != null) {
		return property;
	} else {
		return value;
	}
}
}
