/**
 * A registered library as a value: its operations are looked up and run on it, and it is the type
 * the library's values are matched against.
 */
public final class Handler extends ScriptValue {
	public ResourceCodec op;

	public Handler(ResourceCodec op) {
		this.op = op;
	}

	public final ScriptValue load(int hash, byte[] key, int offset, int length) throws ScriptException {
		return op.readBlock(hash, key, offset, length);
	}

	public final void invoke(ScriptContext context, ChainedOp chained, ScriptValue[] operands, int next) throws ScriptException {
		op.writeBlock(context, chained, operands, next);
	}
}
