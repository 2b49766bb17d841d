import java.util.Enumeration;
import java.util.Hashtable;

public abstract class Registry
{
	public Hashtable entries = null;

	public final boolean register( String tagName, String keyName, String value )
		{
		int id = FieldRules.lookupId(value);
		int type = FieldFilter.indexOfName(tagName);
		if( id == -1 || type == -1 )
			{
			return false;
			}
		FieldFilter cur;
		(cur = new FieldFilter(FieldFilter.typeOf(type))).addValue( id, keyName );
		entries.put( new Integer(type), cur );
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

public abstract int size();
public abstract Registry copy();
public abstract boolean matches( Registry r );
public abstract Registry reverse();
public abstract int itemAt( int i );
//---------------------------------------------------------------------------------------------------

}
