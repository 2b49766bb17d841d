/**
 * A 32 bit integer value.
 */
public final class IntValue extends ScriptValue {
	public int value;

	public IntValue(int value) {
		this.value = value;
	}

	public final int asInt() throws ScriptException { return value; }

	/**
	 * Converts to the fixed point form, so comparisons with FixedValue happen in that form.
	 */
	public final int asFixed() throws ScriptException { return FixedMath.toFixed(value); }

	public final float asFloat() throws ScriptException { return (float) value; }

	public final String asString() throws ScriptException { return String.valueOf(value); }

	public final ScriptValue copy() throws ScriptException { return new IntValue(value); }

	public final IntValue ofInt(int value) {
		// A temporary (state 0) is overwritten and returned; a stored value is left untouched and
		// a new one is made.
		if (0 == state) {
			this.value = value;
			return this;
		}
		return new IntValue(value);
	}

	/**
	 * These use Java int arithmetic, so overflow wraps: 2147483647 + 1 gives -2147483648.
	 */
	public final void add(ScriptValue left, ScriptValue right) throws ScriptException { value = left.asInt() + right.asInt(); }

	public final void subtract(ScriptValue left, ScriptValue right) throws ScriptException { value = left.asInt() - right.asInt(); }

	public final void multiply(ScriptValue left, ScriptValue right) throws ScriptException { value = left.asInt() * right.asInt(); }

	public final void divide(ScriptValue left, ScriptValue right) throws ScriptException {
		// The quotient truncates toward zero (-7 / 2 = -3), and division by zero becomes error 5.
		try { value = left.asInt() / right.asInt(); }
		catch (ArithmeticException e) { throw new ScriptException(5, -1); }
	}

	public final void negate(ScriptValue operand) throws ScriptException { value = -operand.asInt(); }

	/**
	 * Double dispatch: r compares itself with this int through its own equalsInt.
	 */
	public final boolean equalTo(ScriptValue r) throws ScriptException { return r.equalsInt(this); }

	public final boolean equalsInt(IntValue r) throws ScriptException { return value == r.value; }

	public final boolean equalsChar(CharValue r) throws ScriptException { return value == r.value; }

	public final boolean equalsFixed(FixedValue r) throws ScriptException { return asFixed() == r.cell.value; }

	/**
	 * Compared as float, so 16777217 equals the float 16777216.
	 */
	public final boolean equalsFloat(FloatValue r) throws ScriptException { return value == r.value; }

	/**
	 * this < r is the negation of r <= this, asked of r through lessOrEqualInt.
	 */
	public final boolean lessThan(ScriptValue r) throws ScriptException { return !r.lessOrEqualInt(this); }

	public final boolean lessThanInt(IntValue r) throws ScriptException { return value < r.value; }

	public final boolean lessThanChar(CharValue r) throws ScriptException { return value < r.value; }

	public final boolean lessThanFixed(FixedValue r) throws ScriptException { return asFixed() < r.cell.value; }

	public final boolean lessThanFloat(FloatValue r) throws ScriptException { return value < r.value; }

	public final boolean lessOrEqualInt(IntValue r) throws ScriptException { return value <= r.value; }

	public final boolean lessOrEqualChar(CharValue r) throws ScriptException { return value <= r.value; }

	public final boolean lessOrEqualFixed(FixedValue r) throws ScriptException { return asFixed() <= r.cell.value; }

	public final boolean lessOrEqualFloat(FloatValue r) throws ScriptException { return value <= r.value; }

	/**
	 * Called on the right operand: the result takes the wider type of the two, and the given
	 * result is reused only when it is a temporary of that type.
	 */
	public final ScriptValue resultFor(IntValue left, ScriptValue result) throws ScriptException {
		if (result != null && result.state == 0 && result instanceof IntValue) return result;
		return new IntValue(0);
	}

	public final ScriptValue resultFor(CharValue left, ScriptValue result) throws ScriptException {
		if (result != null && result.state == 0 && result instanceof IntValue) return result;
		return new IntValue(0);
	}

	public final ScriptValue resultFor(FixedValue left, ScriptValue result) throws ScriptException {
		if (result != null && result.state == 0 && result instanceof FixedValue) return result;
		return new FixedValue(0);
	}

	public final ScriptValue resultFor(FloatValue left, ScriptValue result) throws ScriptException {
		if (result != null && result.state == 0 && result instanceof FloatValue) return result;
		return new FloatValue(0.0f);
	}
}
