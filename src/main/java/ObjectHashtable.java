/*
 * A chained hash table keyed by byte sequences whose hash the caller computes, storing any Object
 * as payload. put either copies a key range or adopts a whole key array, and before each put it
 * grows the bin array through a fixed ladder of prime sizes once count reaches 75 percent of
 * capacity. get walks one bin chain comparing stored hash, then length, then bytes, and throws on
 * a miss instead of returning null. Entries can be cleared all at once, dropped by Owner, or
 * dropped when their payload is a TransientValue, and enumerate walks the bins from the highest
 * index down.
 */
import java.util.Enumeration;
import java.util.NoSuchElementException;

//------------------------------------------------------------------------------------------
// Hashtable prepared for direct access.
// * create key-objects only as needed.
// * use PRIME-sized bins.
// * hash of the key is supplied by the caller.
//------------------------------------------------------------------------------------------
final public class ObjectHashtable
{
//------------------------------------------------------------------------------------------
public static int LOAD_FACTOR = 75;
/**
 * Once 1021 bins are reached, rehash returns without change, so further entries only lengthen the
 * chains.
 */
public static int[] PRIME_SIZES = { 127, 251, 509, 1021 };
public byte sizeIndex;
//------------------------------------------------------------------------------------------
public int threshold;
public Entry[] table;
public int count;
public boolean allowInsert;

public ObjectHashtable()
	{
	sizeIndex = 0;
	table = new Entry[ PRIME_SIZES[sizeIndex] ];
	// Integer math: 127 * 75 / 100 gives a threshold of 95 entries before the first growth.
	threshold = (PRIME_SIZES[sizeIndex] * LOAD_FACTOR) / 100;
	allowInsert = true;
	}

//------------------------------------------------------------------------------------------
public final boolean put( int kh, byte[] keyBytes, int keyStart, int keyLen, Object obj, Owner owner )
	{
	// Growth is checked before the lookup, so even a put that only replaces an existing payload
	// can trigger a rehash.
	if( count >= threshold )
		{
		rehash();
		}
	Entry[] tab = table;
	// Masking the sign bit keeps the bin index non-negative; for example kh = -1 becomes
	// 0x7FFFFFFF, which mod 127 lands in bin 7.
	int hash = (kh & 0x7FFFFFFF) % tab.length;
	Entry e = tab[hash];

		for( ; null != e; e = e.next )
			{
			// The stored hash acts as a cheap filter; lengths and bytes are compared only when it
			// matches.
			if( kh == e.keyHash )
				{
				boolean foundKey = true;
				if( e.bytes.length == keyLen )
					{
					for( int i = keyStart, j = 0 ; j < keyLen ; i++, j++ )
						{
						if( keyBytes[i] != e.bytes[j] )
							{
							foundKey = false;
							break;
							}
						}
					}
				else
					{
					foundKey = false;
					}
				if( foundKey )
					{
					// With allowInsert false, an existing key keeps its payload and false is
					// returned, but a key not yet present is still added below.
					if( allowInsert )
						{
						e.payload = obj;
						}
					else
						{
						return false;
						}
					return true;
					}
				}
			}

	// makeEntry inline...
	e = new Entry();
	// The key range is copied so the caller may reuse its buffer; the owner is recorded for
	// removeByOwner.
	e.bytes = new byte[keyLen];
	System.arraycopy( keyBytes, keyStart, e.bytes, 0, keyLen );
	e.keyHash = kh;
	e.payload = obj;
	// New entries go to the head of their bin's chain.
	e.next = tab[hash];
	e.owner = owner;

	tab[hash] = e;
	count++;

	return true;
	}

//------------------------------------------------------------------------------------------
public final boolean put( int kh, byte[] keyBytes, Object obj )
	{
	if( count >= threshold )
		{
		rehash();
		}
	Entry[] tab = table;
	int keyLen = keyBytes.length;
	int hash = (kh & 0x7FFFFFFF) % tab.length;
	Entry e = tab[hash];

		for( ; null != e; e = e.next )
			{
			if( kh == e.keyHash )
				{
				boolean foundKey = true;
				if( e.bytes.length == keyLen )
					{
					for( int i = 0 ; i < keyLen ; i++ )
						{
						if( keyBytes[i] != e.bytes[i] )
							{
							foundKey = false;
							break;
							}
						}
					}
				else
					{
					foundKey = false;
					}
				if( foundKey )
					{
					if( allowInsert )
						{
						e.payload = obj;
						}
					else
						{
						return false;
						}
					return true;
					}
				}
			}

	// makeEntry inline...
	e = new Entry();
	// This overload stores the caller's array itself without copying it, and it leaves the entry's
	// owner null.
	e.bytes = keyBytes;
	e.keyHash = kh;
	e.payload = obj;
	e.next = tab[hash];

	tab[hash] = e;
	count++;
	return true;
	}
//------------------------------------------------------------------------------------------
public final Object get( int kh, byte[] keyBytes, int keyStart, int keyLen ) throws ScriptException
	{
	int hash;
	Entry e;
	Entry[] tab = this.table;
	hash = (kh & 0x7FFFFFFF) % tab.length;

	e = tab[hash];

	while( null != e )
		{
		if( kh == e.keyHash )
			{
// The labeled block lets a length or byte mismatch skip to the next entry in the chain.
loop:
			{
			if( e.bytes.length != keyLen )
				{
				break loop;
				}
			for( int i = keyStart, j = 0 ; j < keyLen ; i++, j++ )
				{
				if( keyBytes[i] != e.bytes[j] )
					{
					break loop;
					}
				}
			// found key match!
			return e.payload;
			}
			}
		e = e.next;
		}

	// A missing key throws, with the key bytes decoded as text in the exception.
	throw new ScriptException( 15,
							-1,
							new String( keyBytes, keyStart, keyLen ) );
	}

//------------------------------------------------------------------------------------------
final private void rehash()
	{
	Entry[] oldTab = table;
	int capacity = table.length;

	// At the largest size the threshold stays the same, so every later put over it calls here
	// again and returns at once.
	if( sizeIndex >= (PRIME_SIZES.length - 1) ) return;
	sizeIndex++;

	table = new Entry[ PRIME_SIZES[sizeIndex] ];
	threshold = (PRIME_SIZES[sizeIndex] * LOAD_FACTOR) / 100;

	// Entries are relinked by their stored keyHash without touching key bytes; entries that share
	// a new bin end up in reverse order.
	while( capacity-- > 0 )
		{
		Entry old = oldTab[capacity];
		while( null != old )
			{
			Entry e = old;
			old = old.next;
			int index = (e.keyHash & 0x7FFFFFFF) % table.length;
			e.next = table[index];
			table[index] = e;
			}
		}
	}

//------------------------------------------------------------------------------------------
final public void clear()
	{
	Entry[] e;
	int i = (e = table).length;
	// Only the bins are nulled; the grown size and threshold stay as they are.
	while( --i >= 0 )
		{
		e[i] = null;
		}
	count = 0;
	}

//------------------------------------------------------------------------------------------
final public void removeFlushed()
	{
	Entry[] e;
	int i = (e = table).length;
	while( --i >= 0 )
		{
		for( Entry prev = null, c = e[i]; c != null; c = c.next )
			{
			// prev advances only over entries that are kept, so consecutive removals still leave
			// the chain linked.
			if( c.payload instanceof TransientValue )
				{
				if( prev == null ) e[i] = c.next; else prev.next = c.next;
				count--;
				}
			else prev = c;
			}
		}
	}

//------------------------------------------------------------------------------------------
final public void removeByOwner( Owner owner )
	{
	Entry e;
	int i = table.length - 1;

	for( ; i >= 0; i-- )
		{
		Entry prev = null;
		for( e = table[i]; e != null; e = e.next )
			{
			// Entries added by the three-argument put have a null owner, which is passed to
			// owner.equals as is.
			if( owner.equals( e.owner ) )
				{
				if( prev == null ) table[i] = e.next; else prev.next = e.next;
				count--;
				}
			else prev = e;
			}
		}
	if( count >= threshold )
		{
		rehash();
		}
	}

//------------------------------------------------------------------------------------------
final public byte[] keyOf( ScriptValue alias )
	{
	Entry e;

	if( null == table ) return null;
	// A linear scan that compares payloads by reference and returns the key of the first match
	// found from the top bin down, or null.
	for( int i = (table.length) - 1; i >= 0; i-- )
		{
		e = table[i];
		while( null != e )
			{
			if( null != e && e.payload == alias )
				{
				return e.bytes;
				}
			e = e.next;
			}
		}
	return null;
	}

//------------------------------------------------------------------------------------------
// any iteration over the elements in a hashtable defeats the purpose!
// use direct!
//------------------------------------------------------------------------------------------
final public Enumeration enumerate()
	{
	return new Enumeration()
		{
		// The bin array is captured when the enumeration is created.
		public Entry[] table = ObjectHashtable.this.table;
		public int index = table.length;
		public Entry current = null;
		// mode is never changed here, so nextElement always yields payloads.
		public int mode = 1; // 0=key, 1=element, other=entry


		public final boolean hasMoreElements()
			{
			Entry et;
			int i;
			et = current;
			i = index;
			Entry[] tab = table;
			// Empty bins are skipped downward, and the entry found is cached so nextElement
			// resumes from it.
			while( (et==null) && (i>0) )
				{
				et = tab[--i];
				}
			current = et;
			index = i;
			if( et != null )
				{
				return true;
				}
			else
				{
				return false;
				}
			}


		public final Object nextElement()
			{
			Entry et;
			int i;

			et = current;
			i = index;
			Entry[] tab = table;
			while( (et==null) && (i>0) )
				{
				et = tab[--i];
				}
			index = i;
			if( et != null )
				{
				Entry elem = et;
				// Moves along the chain; once it ends, the next call resumes scanning the bins
				// below index.
				current = elem.next;

				return (mode == 0) ? elem.bytes : ( mode == 1 ? elem.payload : elem );
				}
			throw new NoSuchElementException("Hashtable Enumerator");
			}
		};
	}

//------------------------------------------------------------------------------------------
// bin chain element
public static final class Entry
	{
	public byte[] bytes;
	public int keyHash;
	public Object payload;
	public Entry next;
	public Owner owner;
	}

}
