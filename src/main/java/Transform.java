/**
 * The Transform library: a fixed point matrix (a, b, c, d, tx, ty) or a 2-vector (x, y) held in target.
 */
public final class Transform extends ResourceCodec {

	/**
	 * Every operation named here resolves through the shared operations table, which load() reads
	 * by hash and key bytes.
	 */
	public static final String[] names = { "get\1\1", "length\0\1" };
	public static final ObjectHashtable operations = new ObjectHashtable();

	public int[] target;

	public Transform() {}

	public final Object getValue() throws ScriptException {
		return target;
	}

	public final boolean matches(ScriptValue candidate) throws ScriptException {
		return candidate instanceof Handler && ((Handler) candidate).library instanceof Transform;
	}

	public final ChainedOp load(int hash, byte[] key, int offset, int length) throws ScriptException {
		return (ChainedOp) operations.get(hash, key, offset, length);
	}

	public final void invoke(ScriptContext ctx, ChainedOp op, ScriptValue[] args, int pos) throws ScriptException {
		switch (op.index) {
			case 0:
				// Any index outside target, negative ones included, becomes ScriptException 27
				// rather than an array exception.
				try { ctx.result = new FixedValue(target[args[pos].asInt()]); }
				catch (ArrayIndexOutOfBoundsException e) { throw new ScriptException(27, -1); }
				break;
			// Six for a matrix, two for a vector.
			case 1: ctx.result = new IntValue(target.length); break;
			default: throw new ScriptException(20, -1);
		}
	}

	public final String getName() {
		// Drops the two trailing characters, leaving "Transform".
		return "Transform\0\0".substring(0, "Transform\0\0".length() - 2);
	}

	public final ObjectHashtable getOperations() {
		return operations;
	}
}
