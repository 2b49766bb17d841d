//------------------------------------------------------------------------------------------
public final class CharArray extends ScriptValue
{
//------------------------------------------------------------------------------------------
public char[] data;

//------------------------------------------------------------------------------------------
public CharArray(int length)
	{
	// A negative length throws NegativeArraySizeException; elements start as char zero.
	data = new char[length];
	}

	public final ScriptValue getAt(ScriptValue idx, ScriptValue result)throws ScriptException
		{
		// With no result holder a new CharValue is allocated; otherwise the char goes through
		// result.ofChar. An index outside 0..length-1 throws ArrayIndexOutOfBoundsException.
		if(result==null)return new CharValue(data[idx.asInt()]);
		return result.ofChar(data[idx.asInt()]);
		}
	public final void setAt(ScriptValue value, ScriptValue idx)throws ScriptException
		{
		data[idx.asInt()] = value.asChar();
		}
	public final ScriptValue length(ScriptValue result)throws ScriptException
		{
		// Follows the same pattern as getAt: a new IntValue, or result.ofInt when a holder is
		// given.
		if(result==null)return new IntValue(data.length);
		return result.ofInt(data.length);
		}
	public final char[] asCharArray()throws ScriptException
		{
		// Returns the backing array itself, so writes through it change this value.
		return data;
		}
	public final void copyTo(ScriptValue srcPos, ScriptValue dst, ScriptValue dstPos, ScriptValue length)throws ScriptException
		{
		// dst must yield a char[] through asCharArray. If src and dst are the same array,
		// overlapping ranges still copy correctly, and out-of-range positions throw
		// IndexOutOfBoundsException.
		System.arraycopy(
			data,											// src
			srcPos.asInt(),									// srcpos
			dst.asCharArray(),								// dst
			dstPos.asInt(), length.asInt());		// dstpos, length
		}
	// equalTo dispatches to r.equalsCharArray
	public final boolean equalTo(ScriptValue r)throws ScriptException
		{
		return r.equalsCharArray(this);
		}
	public final boolean contains(ScriptValue r)throws ScriptException
		{
		return false;
		}
	public final boolean equalsArray(ArrayValue r)throws ScriptException
		{
		return false;
		}
	public final boolean equalsCharArray(CharArray r)throws ScriptException
		{
		// Equality is by identity of the backing array, so equal contents held in separate arrays
		// compare unequal.
		if(data==r.data)return true;
		return false;
		}
	public final boolean equalsInstance(ClassInstance r)throws ScriptException
		{
		return false;
		}
	public final boolean equalsBlock(BlockValue r)throws ScriptException
		{
		return false;
		}
	public final boolean equalsString(StringValue r)throws ScriptException
		{
		return false;
		}

}
