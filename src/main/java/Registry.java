/*
 * Keeps field filters in a Hashtable keyed by field index. register builds one filter from a
 * column, operator and value, and removeEmpty prunes filters by their validity check. Subclasses
 * supply creation, copying, merging and operator listing. entries starts null and must be set
 * before register or removeEmpty is called.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class Registry
{
	public Hashtable entries = null;

	public final boolean register( String column, String value, String operator )
		{
		int op = FieldRules.lookupId(operator);
		int field = FieldFilter.indexOfName(column);
		if( op == -1 || field == -1 )
			{
			return false;
			}
		FieldFilter filter;
		(filter = new FieldFilter(FieldFilter.typeOf(field))).addValue( op, value );
		// Registering the same column again replaces the earlier filter instead of adding to it.
		entries.put( new Integer(field), filter );
		return true;
		}

	//---------------------------------------------------------------------------------------------------
	public final boolean removeEmpty()
		{
		FieldFilter f;
		byte valid;
		Enumeration e = entries.keys();
		while( e.hasMoreElements() )
			{
			Integer it = (Integer)e.nextElement();
			// A checkValidity result of 2 stops with false, 1 drops the filter, and any other
			// value keeps it.
			if((valid = (f = (FieldFilter)entries.get(it)).checkValidity()) == 2)
				{
				return false;
				}
			if( valid == 1 )
				{
				entries.remove( it );
				}
			}
		return true;
		}

public abstract int operatorCount();
public abstract Registry create();
public abstract boolean merge( Registry r );
public abstract Registry copy();
public abstract int operatorAt( int i );
//---------------------------------------------------------------------------------------------------

}
