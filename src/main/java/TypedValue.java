/*
 * Holds either an object reference, kept as a ByteKey, or a packed integer with a type in the high
 * 16 bits and an index in the low 16. It also carries what the value is bound to, a reference
 * count and optional attributes. Factory methods build each kind. toBytes and the byte-array
 * constructor convert only the value to and from a flag byte, followed by the key bytes or four
 * little-endian int bytes. bound, refCount and attributes are left out of both the byte form and
 * equals.
 */
import java.util.Hashtable;

public final class TypedValue
{
// used to store/link node/value
//------------------------------------------------------------------------------------------
public boolean isObject, isEmpty, isNull;

public Object value;

//------------------------------------------------------------------------------------------
// public instance values...
// what the id is bound to: its node, or the media (Slot, player) it names.
public Object bound;
public int refCount;
public Hashtable attributes;

//------------------------------------------------------------------------------------------
// ctor's
private TypedValue()
	{
	// Starts out empty, with isObject left false.
	isEmpty = true;
	isNull = false;
	value = null;
	bound = null;
	refCount = 0;
	attributes = null;
	}


//------------------------------------------------------------------------------------------
// Object/array
public static TypedValue ofObject( ByteKey key, Node owner, Hashtable attributes )
	{
	TypedValue v = new TypedValue();
	v.isEmpty = false;
	v.isObject = true;
	v.value = key;
	v.bound = owner;
	v.attributes = attributes;

	return v;
	}


//------------------------------------------------------------------------------------------
// short etc
public static TypedValue ofInt( int valueType, int intValue, Node owner, Hashtable attributes )
	{
	TypedValue v = new TypedValue();
	v.isEmpty = false;
	v.isObject = false;
	// For example, type 2 and index 5 pack to 0x00020005.
	v.value = new Integer( pack(valueType, intValue) );
	v.bound = owner;
	v.attributes = attributes;

	return v;
	}

public static TypedValue create()
	{
	return new TypedValue();
	}

public static TypedValue createNull()
	{
	TypedValue v = new TypedValue();
	v.isNull = true;
	v.isObject = false;
	v.isEmpty = false;

	return v;
	}

//------------------------------------------------------------------------------------------
public static int pack( int type, int index )
	{
	// Only the low 16 bits of index survive, so 70000 (0x11170) is stored as 0x1170; bits of type
	// above 15 are shifted out.
	return (type<<16) | (0xffff & index);
	}

//------------------------------------------------------------------------------------------
public TypedValue( byte[] bytes )
	{
	fromBytes( bytes );
	}

//------------------------------------------------------------------------------------------
public final boolean equals( Object o )
	{
	if( o == null || !(o instanceof TypedValue) ) return false;
	TypedValue r = (TypedValue)o;
	if( this.isObject != r.isObject ||
		this.isEmpty != r.isEmpty ||
		this.isNull != r.isNull )
		{
		return false;
		}
	// Values that are both null with matching flags compare equal, as two createNull results do.
	if( this.value == null && r.value == null ) return true;
	if( this.value == null || r.value == null ) return false;
	return this.value.equals(r.value);
	}

//------------------------------------------------------------------------------------------
public final byte[] toBytes()
	{
	byte[] array;
	byte flags = (byte)(((isObject)?1:0));

	if( !isObject )
		{
		// Precondition: a non-object value must hold an Integer; the null value left by create or
		// createNull throws NullPointerException here.
		int n = ((Integer)this.value).intValue();
		array = new byte[5];
		// Bytes are written little-endian, so 0x00020005 becomes 05 00 02 00 after the flag byte.
		array[1] = (byte)(0xff&n);
		array[2] = (byte)(0xff&(n>>>8));
		array[3] = (byte)(0xff&(n>>>16));
		array[4] = (byte)(0xff&(n>>>24));
		}
	else
		{
		byte[] keyBytes = ((ByteKey)this.value).bytes;
		array = new byte[ keyBytes.length + 1 ];
		System.arraycopy( keyBytes, 0, array, 1, keyBytes.length );
		}
	array[0] = flags;
	return array;
	}

//------------------------------------------------------------------------------------------
private void fromBytes( byte[] bytes )
	{
	// Only bit 0 of the flag byte is read, and isNull and isEmpty are always reset to false.
	isObject = (bytes[0] & 1)==0x01;
	isNull = false;
	isEmpty = false;

	if( !isObject )
		{
		// The top byte needs no mask because shifting it left by 24 discards its sign extension;
		// integer input needs at least five bytes.
		this.value = new Integer( (bytes[1]&0xff) | ((bytes[2]&0xff)<<8) | ((bytes[3]&0xff)<<16) | (bytes[4]<<24) );
		}
	else
		{
		this.value = new ByteKey( new byte[bytes.length-1] );
		System.arraycopy( bytes, 1, ((ByteKey)this.value).bytes, 0, ((ByteKey)this.value).bytes.length );
		}
	}

//------------------------------------------------------------------------------------------
public final String toString()
	{
	if( this.value == null )
		{
		return "undefined";
		}
	if( !isObject )
		{
		// Integers print as their packed decimal, so 0x00020005 prints as 131077.
		return ""+this.value;
		}
	// Key bytes are decoded with the platform default charset.
	return new String( ((ByteKey)this.value).bytes );
	}


}
