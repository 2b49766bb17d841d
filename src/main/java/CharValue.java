/**
 * Wraps a mutable char as a script value that converts on demand to int, fixed, float or string.
 * Comparisons use double dispatch: equalTo, lessThan and lessOrEqual call the right operand's
 * char-specific method with this value as argument, so the right operand does the comparison.
 * Arithmetic result slots are chosen the same way: allocResult asks the right operand's resultFor,
 * and a caller's result object is reused only when its state is 0 and its class fits.
 */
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
	    return value;
	}

	public final char asChar () throws ScriptException {
	    return value;
	}

	public final int asFixed () throws ScriptException {
		return FixedMath.toFixed(value);
	}

	public final float asFloat () throws ScriptException {
	    return value;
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
	public final boolean equalTo (ScriptValue r) throws ScriptException {
		// The right operand compares its own value against this char.
		return r.equalsChar(this);
	}
	
	public final boolean equalsInt (IntValue r) throws ScriptException {
		return (value == r.value);
	}

	public final boolean equalsChar (CharValue r) throws ScriptException {
		return (value == r.value);
	}

	public final boolean equalsFixed (FixedValue r) throws ScriptException {
		// The char is first converted to the fixed-point form by FixedMath.toFixed and then
		// compared with the raw fixed cell value.
		return (asFixed() == r.cell.value);
	}

	public final boolean equalsFloat (FloatValue r) throws ScriptException {
		return (value == r.value);
	}


	public final boolean lessThan (ScriptValue r) throws ScriptException {
		// r.lessOrEqualChar(this) computes r <= this, so its negation is this < r; with this 'a'
		// (97) and r 'b' (98), 98 <= 97 is false and the result is true.
		return !r.lessOrEqualChar(this);
	}

	// Overload interface
	public final boolean lessThanInt (IntValue r) throws ScriptException {
		return (value < r.value);
	}

	public final boolean lessThanChar (CharValue r) throws ScriptException {
		return (value < r.value);
	}

	public final boolean lessThanFixed (FixedValue r) throws ScriptException {
		return (asFixed() < r.cell.value);
	}

	public final boolean lessThanFloat (FloatValue r) throws ScriptException {
		return (value < r.value);
	}

	public final boolean lessOrEqual (ScriptValue r) throws ScriptException {
		// r.lessThanChar(this) computes r < this, so its negation gives this <= r.
		return !r.lessThanChar(this);
	}

	// Overload interface
	public final boolean lessOrEqualInt (IntValue r) throws ScriptException {
		return (value <= r.value);
	}

	public final boolean lessOrEqualChar (CharValue r) throws ScriptException {
		return (value <= r.value);
	}

	public final boolean lessOrEqualFixed (FixedValue r) throws ScriptException {
		return (asFixed() <= r.cell.value);
	}

	public final boolean lessOrEqualFloat (FloatValue r) throws ScriptException {
		return (value <= r.value);
	}

	public final ScriptValue allocResult(ScriptValue right, ScriptValue result) throws ScriptException {
	    // The right operand's resultFor picks the result type for this char on the left.
	    return right.resultFor(this, result);

	}

	public final ScriptValue resultFor (FloatValue left, ScriptValue result) throws ScriptException {
	    // A float left operand combined with this char yields a float; the caller's result is
	    // reused when its state is 0 and it is already a FloatValue.
	    if (result != null && result.state == 0 &&
	        result instanceof FloatValue) {
		return result;
	    }
	    return new FloatValue(0.0F);
	}


	public final ScriptValue resultFor (IntValue left, ScriptValue result) throws ScriptException {
	    if (result != null && result.state == 0 &&
	        result instanceof IntValue) {
		return result;
	    }
	    return new IntValue(0);
	}


	/**
	 * Two chars combine into an int result, not a char.
	 */
	public final ScriptValue resultFor (CharValue left, ScriptValue result) throws ScriptException {
	    if (result != null && result.state == 0 &&
	        result instanceof IntValue) {
		return result;
	    }
	    return new IntValue(0);
	}

	// Conversion methods.
	public final ScriptValue convertTo (ScriptValue result, int type) throws ScriptException {
	    // Type codes 2, 4, 3 and 5 give int, fixed, float and string; when a result object is
	    // passed, its ofXxx method decides whether to reuse it. Any other code throws
	    // ScriptException(22, -1).
	    switch(type) {
		case 2:
	    	    return (result != null) ? result.ofInt(value) : new IntValue(value);
	        case 4:
	    	    return (result != null) ? result.ofFixed(value) : new FixedValue(value);
		case 3:
	    	    return (result != null) ? result.ofFloat(value) : new FloatValue(value);
		case 5:
	    	    return (result != null) ? result.ofString(String.valueOf(value)) : new StringValue(String.valueOf(value));
		default:
		    throw new ScriptException (22, -1);
	    }
	}

	public final CharValue ofChar (char value) {
	    // A state of 0 lets this object be overwritten in place; otherwise a fresh CharValue is
	    // returned and this one is left unchanged.
	    if (0 == state) {
		this.value = value;
		return this;
	    } else {
		return new CharValue(value);
	    }

	}
}
