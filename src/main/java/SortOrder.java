/*
 * Inserts a name/value pair into two parallel Vectors so the values stay ordered by one column.
 * The constructor reads the direction from BY_ASC or BY_DESC, and setColumn resolves the column
 * index and its type through FieldFilter. insertSorted compares the new value with each stored
 * value by that type, inserts before the first one it should precede, and otherwise appends.
 */
import java.util.Vector;

//------------------------------------------------------------------------------------------
// SortOrder...
//------------------------------------------------------------------------------------------
public final class SortOrder
{
/**
 * Stays -1 for any other string, and then insertSorted never inserts early and always appends.
 */
private int direction = -1;
public int column = -1;
private byte columnType = -1;

//------------------------------------------------------------------------------------------
public SortOrder( String s )
	{
	// BY_ASC BY_DESC
	if(s.equals("BY_ASC")) direction = 0;
	else if(s.equals("BY_DESC")) direction = 1;
	}


//------------------------------------------------------------------------------------------
public final void setColumn( String s )
	{
	this.column = FieldFilter.indexOfName(s);
	this.columnType = FieldFilter.typeOf(this.column);
	}

//------------------------------------------------------------------------------------------
public final void insertSorted( Vector names, String name, Vector values, String value )
	{
	for( int i = 0; i < values.size(); i++ )
		{
		int order = 0;
		switch( columnType )
			{
			case 0:
				// Types 0 and 1 compare lowercased text, with type 1 flipping the sign. Types 2
				// and 3 compare as long, and a value that fails to parse leaves order at 0, which
				// never triggers an early insert.
				order = value.toLowerCase().compareTo( ((String)values.elementAt(i)).toLowerCase() );
				break;
			case 1:
				order = -(value.toLowerCase().compareTo( ((String)values.elementAt(i)).toLowerCase() ));
				break;
			case 2:
				try
					{
					long prev = Long.parseLong((String)values.elementAt(i));
					long curr = Long.parseLong(value);
					order = (curr==prev)?0:((curr>prev)?1:-1);
					}
				catch( Exception e )
					{
					}
				break;
			case 3:
				try
					{
					long prev = Long.parseLong((String)values.elementAt(i));
					long curr = Long.parseLong(value);
					order = (curr==prev)?0:((curr>prev)?1:-1);
					}
				catch( Exception e )
					{
					}
				break;
			}
		// insert
		if( i < names.size() )
			{
			switch( direction )
				{
				case 0:
					// Inserts before the first stored value greater than the new one, so ties go
					// after existing equal values. For example, values 3 and 7 with a new 5 give
					// order -1 at 7, so 5 is inserted at index 1.
					if( order < 0 ) // 0 = equal, -1 less.
						{
						names.insertElementAt( name, i );
						values.insertElementAt( value, i );
						return;
						}
					break;
				case 1:
					if( order > 0 )
						{
						names.insertElementAt( name, i );
						values.insertElementAt( value, i );
						return;
						}
					break;
				}
			}
		}
	// append if end-of-line
	names.addElement(name);
	values.addElement(value);
	}

//------------------------------------------------------------------------------------------
public static boolean isValid( String s )
	{
	if((s.equals("BY_ASC")) ||
		(s.equals("BY_DESC")))
		return true;
	return false;
	}

}
