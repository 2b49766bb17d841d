public final class CharValue extends ScriptValue {

	/**
	* Char Value;
	*/
	public char value;

	/**
	* Construct a char value.
	*
	* @param value Value of char.
	*/
	public CharValue(char value) {
		this.value = value;
	}

	public final int asInt () throws ScriptException {
	    return (int)value;
	}

	public final char asChar () throws ScriptException {
	    return value;
	}

	public final int asFixed () throws ScriptException {
		return FixedMath.toFixed((int)value);
	}

	public final float asFloat () throws ScriptException {
	    return (float)value;
	}


	public final String asString () throws ScriptException {
	    return String.valueOf(value);
	}

	public final ScriptValue copy () throws ScriptException {
	    return new CharValue(value);
	}
	public final void increment () throws ScriptException {
    	value++;
	}

	public final void decrement () throws ScriptException {
    	value--;
	}
	
	// Overload interface
	public final boolean equalTo (ScriptValue v1) throws ScriptException {
		return v1.equalsChar(this);
	}
	
	public final boolean equalsInt (IntValue v1) throws ScriptException {
		return (value == v1.value);
	}

	public final boolean equalsChar (CharValue v1) throws ScriptException {
		return (value == v1.value);
	}

	public final boolean equalsFixed (FixedValue v1) throws ScriptException {
		return (asFixed() == v1.cell.value);
	}

	public final boolean equalsFloat (FloatValue v1) throws ScriptException {
		return (value == v1.value);
	}


	public final boolean lessThan (ScriptValue v1) throws ScriptException {
		return !v1.lessOrEqualChar(this);
	}

	// Overload interface
	public final boolean lessThanInt (IntValue v1) throws ScriptException {
		return (value < v1.value);
	}

	public final boolean lessThanChar (CharValue v1) throws ScriptException {
		return (value < v1.value);
	}

	public final boolean lessThanFixed (FixedValue v1) throws ScriptException {
		return (asFixed() < v1.cell.value);
	}

	public final boolean lessThanFloat (FloatValue v1) throws ScriptException {
		return (value < v1.value);
	}

	public final boolean lessOrEqual (ScriptValue v1) throws ScriptException {
		return !v1.lessThanChar(this);
	}

	// Overload interface
	public final boolean lessOrEqualInt (IntValue v1) throws ScriptException {
		return (value <= v1.value);
	}

	public final boolean lessOrEqualChar (CharValue v1) throws ScriptException {
		return (value <= v1.value);
	}

	public final boolean lessOrEqualFixed (FixedValue v1) throws ScriptException {
		return (asFixed() <= v1.cell.value);
	}

	public final boolean lessOrEqualFloat (FloatValue v1) throws ScriptException {
		return (value <= v1.value);
	}

	public final ScriptValue allocResult(ScriptValue v1, ScriptValue context) throws ScriptException {
	    return v1.resultFor(this, context);

	}

	public final ScriptValue resultFor (FloatValue v1, ScriptValue result) throws ScriptException {
	    if (result != null && result.state == 0 &&
	        result instanceof FloatValue) {
		return result;
	    }
	    return new FloatValue(0.0F);
	}


	public final ScriptValue resultFor (IntValue v1, ScriptValue result) throws ScriptException {
	    if (result != null && result.state == 0 &&
	        result instanceof IntValue) {
		return result;
	    }
	    return new IntValue(0);
	}


	public final ScriptValue resultFor (CharValue v1, ScriptValue result) throws ScriptException {
	    if (result != null && result.state == 0 &&
	        result instanceof IntValue) {
		return result;
	    }
	    return new IntValue(0);
	}

	// Conversion methods.
	public final ScriptValue convertTo (ScriptValue result, int type) throws ScriptException {
	    switch(type) {
		case 2:
	    	    return (result != null) ? result.ofInt((int)value) : new IntValue(value);
	        case 4:
	    	    return (result != null) ? result.ofFixed(value) : new FixedValue(value);
		case 3:
	    	    return (result != null) ? result.ofFloat((float)value) : new FloatValue(value);
		case 5:
	    	    return (result != null) ? result.ofString(String.valueOf(value)) : new StringValue(String.valueOf(value));
		default:
		    throw new ScriptException (22, -1);
	    }
	}

	public final CharValue ofChar (char value) {
	    if (0 == state) {
		this.value = value;
		return this;
	    } else {
		return new CharValue(value);
	    }

	}
}
