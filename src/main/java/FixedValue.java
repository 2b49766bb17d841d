/**
 * A fixed point value with 12 fractional bits
 **/
public final class FixedValue extends ScriptValue {
	/**
	 * Holds the raw fixed-point integer in its value field, where 0x1000 (4096) stands for 1.0;
	 * arithmetic, comparisons and the delegated invoke, load and contains calls all go through it.
	 */
	public NumericOp cell;

	public FixedValue() {
		cell = new NumericOp(0);
	}

	public FixedValue(int value) {
		cell = new NumericOp(value);
	}

	public final void add(ScriptValue left, ScriptValue right) throws ScriptException {
		// Two raw values at the same 12-bit scale add directly: 0x1000 (1.0) plus 0x800 (0.5)
		// stores 0x1800 (1.5).
		cell.value = left.asFixed() + right.asFixed();
	}

	public final void decrement() throws ScriptException {
		// Steps by one whole unit, so 0x2800 (2.5) becomes 0x1800 (1.5); increment adds the same
		// 0x1000.
		cell.value -= 0x1000;
	}

	public final int asFixed() throws ScriptException {
		return cell.value;
	}

	public final float asFloat() throws ScriptException {
		// Divides the raw value by 4096 in double precision before narrowing, so 6144 yields 1.5f.
		return (float) (cell.value / 4096d);
	}
	
	public final int asInt() throws ScriptException {
		return FixedMath.round(cell.value);
	}

	public final String asString() throws ScriptException {
		return FixedMath.toDecimalString(cell.value);
	}

	public final void increment() throws ScriptException {
		cell.value += 0x1000;
	}

	public final void multiply(ScriptValue left, ScriptValue right) throws ScriptException {
		// The raw product of two 12-bit values carries 24 fractional bits, so multiplication and
		// division go through FixedMath instead of plain integer operators.
		cell.value = FixedMath.multiply(left.asFixed(), right.asFixed());
	}

	public final void divide(ScriptValue left, ScriptValue right) throws ScriptException {
		try { cell.value = FixedMath.divide(left.asFixed(), right.asFixed()); }
		catch(java.lang.ArithmeticException e) {
			// An ArithmeticException with a zero divisor becomes ScriptException 5; with a nonzero
			// divisor it is absorbed and the cell keeps its previous value.
			if(0 == right.asFixed()) throw new ScriptException(5, -1);
		}
	}

	public final void negate(ScriptValue operand) throws ScriptException {
		cell.value = -operand.asFixed();
	}

	public final void subtract(ScriptValue left, ScriptValue right) throws ScriptException {
		cell.value = FixedMath.subtract(left.asFixed(), right.asFixed());
	}

	/**
	 * The copy gets its own NumericOp, so later in-place writes to either object do not reach the
	 * other.
	 */
	public final ScriptValue copy() throws ScriptException { return new FixedValue(cell.value); }

	public final FixedValue ofFixed(int value) {
		// Overwrites in place only when state is 0; ValueRegistry.setValue marks registered
		// variables with state -1, so those get a new FixedValue instead.
		if(0 == state) {
			cell.value = value;
			return this;
		}
		else return new FixedValue(value);
	}

	/**
	 * Double dispatch: the operand's own equalsFixed chooses the comparison for its type and
	 * receives this value as the argument.
	 */
	public final boolean equalTo(ScriptValue operand) throws ScriptException { return operand.equalsFixed(this); }

	public final boolean equalsInt(IntValue operand) throws ScriptException {
		return (cell.value == operand.asFixed());
	}

	public final boolean equalsChar(CharValue operand) throws ScriptException {
		return (cell.value == operand.asFixed());
	}

	public final boolean equalsFixed(FixedValue operand) throws ScriptException {
		return (cell.value == operand.cell.value);
	}

	public final boolean equalsFloat(FloatValue operand) throws ScriptException {
		return (cell.value == operand.asFixed());
	}

	public final boolean equalsInstance(ClassInstance operand) throws ScriptException { return false; }

	/**
	 * operand.lessOrEqualFixed(this) tests operand <= this, so its negation means this < operand;
	 * lessOrEqual below negates lessThanFixed the same way.
	 */
	public final boolean lessThan(ScriptValue operand) throws ScriptException { return(!operand.lessOrEqualFixed(this)); }

	public final boolean lessThanInt(IntValue operand) throws ScriptException {
		return(cell.value < operand.asFixed());
	}

	public final boolean lessThanChar(CharValue operand) throws ScriptException {
		return(cell.value < operand.asFixed());
	}

	public final boolean lessThanFixed(FixedValue operand) throws ScriptException {
		return(cell.value < operand.cell.value);
	}

	public final boolean lessThanFloat(FloatValue operand) throws ScriptException {
		return(cell.value < operand.asFixed());
	}

	public final boolean lessOrEqual(ScriptValue operand) throws ScriptException { return(!operand.lessThanFixed(this)); }

	public final boolean lessOrEqualInt(IntValue operand) throws ScriptException {
		return(cell.value <= operand.asFixed());
	}

	public final boolean lessOrEqualChar(CharValue operand) throws ScriptException {
		return(cell.value <= operand.asFixed());
	}

	public final boolean lessOrEqualFixed(FixedValue operand) throws ScriptException {
		return(cell.value <= operand.cell.value);
	}

	public final boolean lessOrEqualFloat(FloatValue operand) throws ScriptException {
		return(cell.value <= operand.asFixed());
	}

	/**
	 * Returns a tmp variable suitable for use as the result of a binary op
	 **/
	public final ScriptValue allocResult(ScriptValue right, ScriptValue result) throws ScriptException {
		// The call dispatches on the right operand's class with this value as a FixedValue, so the
		// right operand's type decides which result type is allocated.
		return right.resultFor(this, result);
	}

	/**
	 * Returns a tmp variable suitable for use as the result of a binary op
	 **/
	public final ScriptValue resultFor(IntValue left, ScriptValue result) throws ScriptException {
		// Reuses the caller's result only when it is a FixedValue with state 0; an int, char or
		// fixed left operand combined with a fixed right one stays fixed point.
		if(null != result && 0 == result.state && result instanceof FixedValue) return result;
		else return new FixedValue(0);
	}

	/**
	 * Returns a tmp variable suitable for use as the result of a binary op
	 **/
	public final ScriptValue resultFor(CharValue left, ScriptValue result) throws ScriptException {
		if(null != result && 0 == result.state && result instanceof FixedValue) return result;
		else return new FixedValue(0);
	}

	/**
	 * Returns a tmp variable suitable for use as the result of a binary op
	 **/
	public final ScriptValue resultFor(FixedValue left, ScriptValue result) throws ScriptException {
		if(null != result && 0 == result.state && result instanceof FixedValue) return result;
		else return new FixedValue(0);
	}

	/**
	 * Returns a tmp variable suitable for use as the result of a binary op
	 **/
	public final ScriptValue resultFor(FloatValue left, ScriptValue result) throws ScriptException {
		// A float left operand with a fixed right one widens the result to FloatValue.
		if(null != result && 0 == result.state && result instanceof FloatValue) return result;
		else return new FloatValue(0.0f);
	}

	/**
	 * Converts the value to the specified type and optionally
	 * stores the result in the operand
	 */
	public final ScriptValue convertTo(ScriptValue result, int type) throws ScriptException {
		// Codes 5, 2, 1 and 3 select string, int, char and float; any other code, 4 included,
		// throws ScriptException 22. A non-null result goes to its matching of* method, and
		// whatever that returns is used.
		switch(type) {
			case 5: // string
				if(null != result) return result.ofString(FixedMath.toDecimalString(cell.value)); 
				else return new StringValue(FixedMath.toDecimalString(cell.value));
			case 2: // int
				if(null != result) return result.ofInt(asInt()); 
				else return new IntValue(asInt());
			case 1: // char
				if(null != result) return result.ofChar(asChar()); 
				else return new CharValue(asChar());
			case 3: // float
				if(null != result) return result.ofFloat(asFloat()); 
				else return new FloatValue(asFloat());
			default: throw new ScriptException(22, -1);
		}
	}

	public final boolean contains(ScriptValue operand) throws ScriptException {
		return cell.matches(operand);
	}

	public final ScriptValue load(int hash, byte[] key, int offset, int length) throws ScriptException {
		return cell.load(hash, key, offset, length);
	}

	public final void invoke(ScriptContext context, ChainedOp op, ScriptValue[] operands, int next) throws ScriptException {
		// cell performs the library operation picked by op.index; a ClassCastException raised
		// inside it is reported as ScriptException 22.
		try { cell.invoke(context, op, operands, next); }
		catch(java.lang.ClassCastException e) { throw new ScriptException(22, -1); }
	}

}
