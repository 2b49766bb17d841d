import java.util.Enumeration;
import java.util.Hashtable;

public final class ConditionSet extends Registry
{

	public static final int[] columnIds = new int[]
	                                       {
	                                       17,
	                                       18,
	                                       19,
	                                       20,
	                                       21,
	                                       22,
	                                       23,
	                                       24,
	                                       25
	                                       };
	
	public static final int[] operatorIds = new int[]
	                                       {
	                                       0,
	                                       1,
	                                       2,
	                                       3,
	                                       4,
	                                       5,
	                                       6,
	                                       7,
	                                       8,
	                                       9,
	                                       10,
	                                       11,
	                                       12,
	                                       13,
	                                       14,
	                                       15,
	                                       };

	public final Registry create()
	{
		return new ConditionSet();
	}

	public final Registry copy()
	{
		Registry r = new ConditionSet();

		Enumeration e = super.entries.keys();
		while(e.hasMoreElements())
		{
			Integer k = (Integer)e.nextElement();
			Object v = ((FieldFilter)super.entries.get(k)).copy();
			
			r.entries.put(k, v);
		}

		return r;
	}

	public ConditionSet()
	{
		super.entries = new Hashtable();
	}

	public final boolean merge(Registry r)
	{
		for(int i = 0 ; i < columnIds.length ; i++)
		{
			FieldFilter v1 = (FieldFilter)super.entries.get(new Integer(columnIds[i]));
			FieldFilter v2 = (FieldFilter)r.entries.get(new Integer(columnIds[i]));
			
			if (v1 == null)
				if (v2 == null)
					continue;
			
				else
					super.entries.put(new Integer(columnIds[i]),v2);
			else if (v2 != null && !v1.merge(v2, this))
			{
				return false;
			}
		}

		return true;
	}

	public final int operatorCount()
	{
		return operatorIds.length;
	}

	public final int operatorAt(int i)
	{
		return operatorIds[i];
	}

	public final boolean matchesAll(String contactName, PimAccessor a, Object manager)
	{
		Enumeration e = super.entries.keys();
		if (e == null)
			return false;

		while(e.hasMoreElements())
		{
			Integer field = (Integer)e.nextElement();
			Enumeration ve = ((FieldFilter)super.entries.get(field)).values.keys();
			while(ve.hasMoreElements())
			{
				Integer val = (Integer)ve.nextElement();

				if (!this.matches(
						contactName, 
						field.intValue(), 
						val.intValue(), 
						a, 
						manager))
					return false;
			}
		}

		return true;
	}

	private boolean matches(String contactName, int field, int value, PimAccessor a, Object model)
	{
		FieldFilter values = (FieldFilter)super.entries.get(new Integer(field));

		if (values == null)
			return true;

		Object realValue = evaluate(contactName, field, a, model);

		if (realValue == null)
			return false;

		if (realValue instanceof Boolean)
		{
			return ((Boolean)realValue).booleanValue();
		}

		return values.matchesValue(realValue.toString(), value);		
	}

	public static Object evaluate(String entryPath, int key, PimAccessor p, Object model) 
	{
		if (key == ConditionSet.columnIds[8]) {

			if (!probe(entryPath, p)) {
				return new Boolean(false);
			}

			return new Boolean(true);
		}
		
		else if (key == ConditionSet.columnIds[7])
		{
			return new Boolean(false);
		}
		
		return p.getContactField(entryPath,key,model);
	}
	
	private static boolean probe(String entryPath, PimAccessor p) {
		Object hRec = null;
		if ((hRec = p.openContactList(1)) == null)
			return false;

		boolean exists = p.findContact(entryPath,hRec) != null;

		p.closeContactList(hRec);

		return exists;
	}
}
