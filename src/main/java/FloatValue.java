/**
 * A 32 bit floating point value
 **/
public final class FloatValue extends ScriptValue {
	/**
	 * A plain float, not a scaled integer; the 12-bit fixed scale appears only in asFixed.
	 */
	public float value = 0.0f;

	public FloatValue(float value) {
		this.value = value;
	}


	public final void add(ScriptValue left, ScriptValue right) throws ScriptException {
		// Each operand is read through asFloat whatever its type, so a fixed operand of 0x1800
		// contributes 1.5f.
		value = left.asFloat() + right.asFloat();
	}

	/**
	 * Steps by exactly 1.0f, the float counterpart of the fixed-point unit 0x1000.
	 */
	public final void decrement() throws ScriptException { value -= 1.0f; }

	public final float asFloat() throws ScriptException { return value; }

	/**
	 * Scales by 4096 and truncates toward zero: 1.5f gives 6144 and -0.3f gives -1228 (from about
	 * -1228.8); values beyond the int range saturate at the int bounds.
	 */
	public final int asFixed() throws ScriptException { return (int) (value * 4096f); }

	/**
	 * Truncates toward zero: 2.9f gives 2 and -2.9f gives -2.
	 */
	public final int asInt() throws ScriptException { return (int) value; }

	public final String asString() throws ScriptException { return Float.toString(value); }

	public final void increment() throws ScriptException { value += 1.0f; }

	public final void multiply(ScriptValue left, ScriptValue right) throws ScriptException {
		value = left.asFloat() * right.asFloat();
	}

	public final void divide(ScriptValue left, ScriptValue right) throws ScriptException {
		try { value = left.asFloat() / right.asFloat(); }
		catch(java.lang.ArithmeticException e) {
			if(0.0f == right.asFloat()) throw new ScriptException(5, -1);
		}
	}

	public final void remainder(ScriptValue left, ScriptValue right) throws ScriptException {
		// Java's float remainder keeps the sign of the dividend: -5.5f % 2f gives -1.5f.
		try { value = left.asFloat() % right.asFloat(); }
		catch(java.lang.ArithmeticException e) {
			if(0.0f == right.asFloat()) throw new ScriptException(5, -1);
		}
	}

	public final void negate(ScriptValue operand) throws ScriptException {
		value = -operand.asFloat();
	}

	public final void subtract(ScriptValue left, ScriptValue right) throws ScriptException {
		value = left.asFloat() - right.asFloat();
	}

	public final ScriptValue copy() throws ScriptException { return new FloatValue(value); }

	public final FloatValue ofFloat(float value) {
		// Writes in place only for state 0; a variable registered through ValueRegistry.setValue
		// has state -1 and gets a new FloatValue instead.
		if(0 == state) {
			this.value = value;
			return this;
		}
		else return new FloatValue(value);
	}

	/**
	 * Double dispatch: the operand's equalsFloat picks the comparison for its own type, with this
	 * value as the argument.
	 */
	public final boolean equalTo(ScriptValue operand) throws ScriptException { return operand.equalsFloat(this); }

	public final boolean equalsInt(IntValue operand) throws ScriptException {
		return (value == operand.asFloat());
	}

	public final boolean equalsChar(CharValue operand) throws ScriptException {
		return (value == operand.asFloat());
	}

	public final boolean equalsFixed(FixedValue operand) throws ScriptException {
		// Compares at the fixed-point scale after truncation, so 1.0001f (about 4096.4 once
		// scaled) equals a fixed 0x1000.
		return (asFixed() == operand.cell.value);
	}

	public final boolean equalsFloat(FloatValue operand) throws ScriptException {
		return (value == operand.value);
	}

	/**
	 * operand.lessOrEqualFloat(this) tests operand <= this, so its negation is this < operand;
	 * lessOrEqual below uses lessThanFloat the same way.
	 */
	public final boolean lessThan(ScriptValue operand) throws ScriptException { return(!operand.lessOrEqualFloat(this)); }

	public final boolean lessThanInt(IntValue operand) throws ScriptException {
		return(value < operand.asFloat());
	}

	public final boolean lessThanChar(CharValue operand) throws ScriptException {
		return(value < operand.asFloat());
	}

	public final boolean lessThanFixed(FixedValue operand) throws ScriptException {
		return(asFixed() < operand.cell.value);
	}

	public final boolean lessThanFloat(FloatValue operand) throws ScriptException {
		return(value < operand.value);
	}

	public final boolean lessOrEqual(ScriptValue operand) throws ScriptException { return(!operand.lessThanFloat(this)); }

	public final boolean lessOrEqualInt(IntValue operand) throws ScriptException {
		return(value <= operand.asFloat());
	}

	public final boolean lessOrEqualChar(CharValue operand) throws ScriptException {
		return(value <= operand.asFloat());
	}

	public final boolean lessOrEqualFixed(FixedValue operand) throws ScriptException {
		return(asFixed() <= operand.cell.value);
	}

	public final boolean lessOrEqualFloat(FloatValue operand) throws ScriptException {
		return(value <= operand.value);
	}


	/**
	 * Returns a tmp variable suitable for use as the result of a binary op
	 **/
	public final ScriptValue allocResult(ScriptValue right, ScriptValue result) throws ScriptException {
		// The overload is picked by this value's FloatValue type and dispatched on the right
		// operand's class.
		return right.resultFor(this, result);
	}

	/**
	 * Returns a tmp variable suitable for use as the result of a binary op
	 **/
	public final ScriptValue resultFor(IntValue left, ScriptValue result) throws ScriptException {
		// Every resultFor here yields a FloatValue, reusing the caller's result only when it is a
		// FloatValue with state 0, so any binary op with a float right operand produces a float.
		if(null != result && 0 == result.state && result instanceof FloatValue) return result;
		else return new FloatValue(0.0f);
	}

	/**
	 * Returns a tmp variable suitable for use as the result of a binary op
	 **/
	public final ScriptValue resultFor(CharValue left, ScriptValue result) throws ScriptException {
		if(null != result && 0 == result.state && result instanceof FloatValue) return result;
		else return new FloatValue(0.0f);
	}

	/**
	 * Returns a tmp variable suitable for use as the result of a binary op
	 **/
	public final ScriptValue resultFor(FixedValue left, ScriptValue result) throws ScriptException {
		if(null != result && 0 == result.state && result instanceof FloatValue) return result;
		else return new FloatValue(0.0f);
	}

	/**
	 * Returns a tmp variable suitable for use as the result of a binary op
	 **/
	public final ScriptValue resultFor(FloatValue left, ScriptValue result) throws ScriptException {
		if(null != result && 0 == result.state && result instanceof FloatValue) return result;
		else return new FloatValue(0.0f);
	}

	/**
	 * Converts the value to the specified type and optionally
	 * stores the result in the operand
	 */
	public final ScriptValue convertTo(ScriptValue result, int type) throws ScriptException {
		// Codes 1, 4, 2 and 5 select char, fixed point, int and string; 3 and any other code throw
		// ScriptException 22.
		switch(type) {
			case 1: // char
				// The float-to-char cast truncates toward zero, so 65.7f becomes char 65.
				if(null != result) return result.ofChar((char) value);
				else return new CharValue((char) value);
			case 4: // fixed point
				if(null != result) return result.ofFixed(asFixed()); 
				else return new FixedValue(asFixed());
			case 2: // int
				if(null != result) return result.ofInt(asInt()); 
				else return new IntValue(asInt());
			case 5: // string
				// Float.toString switches to scientific notation from 10^7 up, so 1.0E7 rather
				// than 10000000.
				if(null != result) return result.ofString(Float.toString(value)); 
				else return new StringValue(Float.toString(value));
			default: throw new ScriptException(22, -1);
		}
	}

}
