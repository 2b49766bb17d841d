/**
 * The Error library: an error raised by a script (its code, message and detail value) and its operations.
 */
public final class ErrorValue extends ResourceCodec {

	/**
	 * Cases in invoke follow the order of these names: code, message, detail.
	 */
	public static final String[] names = { "code\0\1", "message\0\1", "detail\0\1" };
	public static final ObjectHashtable operations = new ObjectHashtable();

	public int code;
	public ScriptValue message;
	public ScriptValue detail;

	public ErrorValue() {}

	/** A block value holding the error: the exception's code with message and detail. */
	public static ScriptValue create(ScriptException error, ScriptValue message, ScriptValue detail) {
		ErrorValue e = new ErrorValue();
		e.code = error.code;
		e.message = message;
		e.detail = detail;
		// The error is handed out wrapped in a block value; ScriptContext.describe unwraps it
		// again with getTarget.
		return new BlockValue(e);
	}

	public final boolean matches(ScriptValue candidate) throws ScriptException {
		return candidate instanceof Handler && ((Handler) candidate).library instanceof ErrorValue;
	}

	public final ChainedOp load(int hash, byte[] key, int offset, int length) throws ScriptException {
		return (ChainedOp) operations.get(hash, key, offset, length);
	}

	public final void invoke(ScriptContext ctx, ChainedOp op, ScriptValue[] args, int pos) throws ScriptException {
		switch (op.index) {
			case 0: ctx.result = new IntValue(code); break;
			case 1: ctx.result = message; break;
			case 2: ctx.result = detail; break;
			// An operation index with no case here throws error 20.
			default: throw new ScriptException(20, -1);
		}
	}

	public final String getName() {
		// Drops the two trailing characters, leaving the bare library name.
		return "Error\0\0".substring(0, "Error\0\0".length() - 2);
	}

	public final ObjectHashtable getOperations() {
		return operations;
	}
}
