/*
 * Filters contacts by column: entries maps Integer column ids to FieldFilter objects whose keys
 * are operators. matchesAll passes only when every operator of every stored filter accepts the
 * value evaluate derives for its column. merge folds another set in column by column, and copy
 * builds a set of filter copies.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.pim.PIM;

public final class ConditionSet extends Registry
{

	/**
	 * The nine columns merge visits, in this order; evaluate handles the eighth (24) and ninth
	 * (25) itself instead of reading the contact.
	 */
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
	
	/**
	 * Each id equals its index, so operatorAt(i) returns i for 0 to 15 and throws
	 * ArrayIndexOutOfBoundsException otherwise.
	 */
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

	/**
	 * Each filter gets its own copy here, while merge may hand over a filter object as it is.
	 */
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
		// Changes are made in place as the columns go, so a false return leaves earlier columns
		// already merged; keys outside columnIds are not looked at.
		for(int i = 0 ; i < columnIds.length ; i++)
		{
			FieldFilter filter = (FieldFilter)super.entries.get(new Integer(columnIds[i]));
			FieldFilter otherFilter = (FieldFilter)r.entries.get(new Integer(columnIds[i]));
			
			// A column only the other set has takes that filter object itself; a column both have
			// is merged into this set's filter, with this set passed along.
			if (filter == null)
				if (otherFilter == null)
					continue;
			
				else
					super.entries.put(new Integer(columnIds[i]),otherFilter);
			else if (otherFilter != null && !filter.merge(otherFilter, this))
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

	public final boolean matchesAll(String uid, PimAccessor pim, Object contactList)
	{
		Enumeration e = super.entries.keys();
		if (e == null)
			return false;

		// An empty set yields true; evaluate runs again for every operator of the same field.
		while(e.hasMoreElements())
		{
			Integer field = (Integer)e.nextElement();
			Enumeration ops = ((FieldFilter)super.entries.get(field)).values.keys();
			while(ops.hasMoreElements())
			{
				Integer op = (Integer)ops.nextElement();

				if (!this.matches(
						uid, 
						field.intValue(), 
						op.intValue(), 
						pim, 
						contactList))
					return false;
			}
		}

		return true;
	}

	private boolean matches(String uid, int field, int op, PimAccessor pim, Object contactList)
	{
		FieldFilter filter = (FieldFilter)super.entries.get(new Integer(field));

		if (filter == null)
			return true;

		Object realValue = evaluate(uid, field, pim, contactList);

		if (realValue == null)
			return false;

		// A Boolean decides alone and ignores op, so for column 25 with an existing contact every
		// operator matches; other values are compared as their toString text.
		if (realValue instanceof Boolean)
		{
			return ((Boolean)realValue).booleanValue();
		}

		return filter.matchesValue(realValue.toString(), op);		
	}

	public static Object evaluate(String uid, int column, PimAccessor pim, Object contactList) 
	{
		// Column 25 ignores contactList and opens its own read-only list through probe to test
		// that uid exists.
		if (column == ConditionSet.columnIds[8]) {

			if (!probe(uid, pim)) {
				return new Boolean(false);
			}

			return new Boolean(true);
		}
		
		else if (column == ConditionSet.columnIds[7])
		{
			return new Boolean(false);
		}
		
		return pim.getContactField(uid,column,contactList);
	}
	
	private static boolean probe(String uid, PimAccessor pim) {
		Object contactList = null;
		if ((contactList = pim.openContactList(PIM.READ_ONLY)) == null)
			return false;

		// A list that cannot be opened counts as no contact; otherwise it is closed before the
		// result returns.
		boolean exists = pim.findContact(uid,contactList) != null;

		pim.closeContactList(contactList);

		return exists;
	}
}
