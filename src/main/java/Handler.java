/**
 * A registered library as a value: its operations are looked up and run on it, and it is the type
 * the library's values are matched against.
 */
public final class Handler extends ScriptValue {
	/**
	 * This is the library whose operations run on this value; a library's matches() tests this
	 * field's type.
	 */
	public ResourceCodec library;

	public Handler(ResourceCodec library) {
		this.library = library;
	}

	public final ScriptValue load(int hash, byte[] key, int offset, int length) throws ScriptException {
		return library.load(hash, key, offset, length);
	}

	public final void invoke(ScriptContext context, ChainedOp op, ScriptValue[] operands, int next) throws ScriptException {
		library.invoke(context, op, operands, next);
	}
}
