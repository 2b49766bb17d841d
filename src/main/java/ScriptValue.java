/**
 * Base of all script values. Every operation a value type does not support throws ScriptException 22.
 * state: 0 = a temporary the next operation may reuse as its result, -1 = stored (never reused).
 */
public abstract class ScriptValue {
	/**
	 * This is 0 by default, so a new value is a temporary until it is marked -1.
	 */
	public int state;

	/**
	 * Each unsupported call throws a new error 22 instead of returning a default.
	 */
	static ScriptException unsupported() { return new ScriptException(22, -1); }

	// conversions
	public int asInt() throws ScriptException { throw unsupported(); }
	public int asFixed() throws ScriptException { throw unsupported(); }
	public float asFloat() throws ScriptException { throw unsupported(); }
	/**
	 * This keeps the low 16 bits of asInt: 65601 gives 'A' (65). Types without asInt throw error
	 * 22.
	 */
	public char asChar() throws ScriptException { return (char) asInt(); }
	public String asString() throws ScriptException { throw unsupported(); }
	public char[] asCharArray() throws ScriptException { throw unsupported(); }
	public ScriptValue[] getElements() throws ScriptException { throw unsupported(); }
	public ResourceCodec getTarget() throws ScriptException { throw unsupported(); }
	public ScriptValue copy() throws ScriptException { throw unsupported(); }

	// result reuse: a temporary takes the new value, a stored value gives a new one
	public IntValue ofInt(int value) throws ScriptException { throw unsupported(); }
	public FixedValue ofFixed(int value) throws ScriptException { throw unsupported(); }
	public FloatValue ofFloat(float value) throws ScriptException { throw unsupported(); }
	public CharValue ofChar(char value) throws ScriptException { throw unsupported(); }
	public StringValue ofString(String value) throws ScriptException { throw unsupported(); }

	// arithmetic: the receiver takes the result of left op right
	public void add(ScriptValue left, ScriptValue right) throws ScriptException { throw unsupported(); }
	public void subtract(ScriptValue left, ScriptValue right) throws ScriptException { throw unsupported(); }
	public void multiply(ScriptValue left, ScriptValue right) throws ScriptException { throw unsupported(); }
	public void divide(ScriptValue left, ScriptValue right) throws ScriptException { throw unsupported(); }
	public void negate(ScriptValue operand) throws ScriptException { throw unsupported(); }
	/**
	 * The right operand is asked with the left one's type, to pick or reuse the result value.
	 */
	public ScriptValue resultFor(IntValue left, ScriptValue result) throws ScriptException { throw unsupported(); }
	public ScriptValue resultFor(CharValue left, ScriptValue result) throws ScriptException { throw unsupported(); }
	public ScriptValue resultFor(FixedValue left, ScriptValue result) throws ScriptException { throw unsupported(); }
	public ScriptValue resultFor(FloatValue left, ScriptValue result) throws ScriptException { throw unsupported(); }

	// comparison, dispatched a second time on the operand's type
	public boolean equalTo(ScriptValue r) throws ScriptException { throw unsupported(); }
	public boolean lessThan(ScriptValue r) throws ScriptException { throw unsupported(); }
	public boolean equalsInt(IntValue r) throws ScriptException { throw unsupported(); }
	public boolean equalsChar(CharValue r) throws ScriptException { throw unsupported(); }
	public boolean equalsFixed(FixedValue r) throws ScriptException { throw unsupported(); }
	public boolean equalsFloat(FloatValue r) throws ScriptException { throw unsupported(); }
	public boolean equalsString(StringValue r) throws ScriptException { throw unsupported(); }
	public boolean equalsArray(ArrayValue r) throws ScriptException { throw unsupported(); }
	public boolean equalsCharArray(CharArray r) throws ScriptException { throw unsupported(); }
	public boolean equalsInstance(ClassInstance r) throws ScriptException { throw unsupported(); }
	public boolean equalsBlock(BlockValue r) throws ScriptException { throw unsupported(); }
	public boolean lessThanInt(IntValue r) throws ScriptException { throw unsupported(); }
	public boolean lessThanChar(CharValue r) throws ScriptException { throw unsupported(); }
	public boolean lessThanFixed(FixedValue r) throws ScriptException { throw unsupported(); }
	public boolean lessThanFloat(FloatValue r) throws ScriptException { throw unsupported(); }
	public boolean lessOrEqualInt(IntValue r) throws ScriptException { throw unsupported(); }
	public boolean lessOrEqualChar(CharValue r) throws ScriptException { throw unsupported(); }
	public boolean lessOrEqualFixed(FixedValue r) throws ScriptException { throw unsupported(); }
	public boolean lessOrEqualFloat(FloatValue r) throws ScriptException { throw unsupported(); }

	// arrays
	public ScriptValue length(ScriptValue result) throws ScriptException { throw unsupported(); }
	public boolean contains(ScriptValue type) throws ScriptException { throw unsupported(); }

	// library calls: load looks up an operation by its encoded name, invoke runs it on operands[next..]
	public ScriptValue load(int hash, byte[] key, int offset, int length) throws ScriptException { throw unsupported(); }
	public void invoke(ScriptContext context, ChainedOp op, ScriptValue[] operands, int next) throws ScriptException { throw unsupported(); }
}
