/**
 * The Priority library: the priority of the script's thread (1 lowest .. 10 highest).
 */
public final class PriorityOp extends ResourceCodec {

	public static final String[] names = { "getPriority\0\1", "setPriority\1\0" };
	public static final ObjectHashtable operations = new ObjectHashtable();

	public PriorityOp() {}

	public final boolean matches(ScriptValue candidate) throws ScriptException {
		return candidate instanceof Handler && ((Handler) candidate).library instanceof PriorityOp;
	}

	public final ChainedOp load(int hash, byte[] key, int offset, int length) throws ScriptException {
		return (ChainedOp) operations.get(hash, key, offset, length);
	}

	public final void invoke(ScriptContext ctx, ChainedOp op, ScriptValue[] args, int pos) throws ScriptException {
		switch (op.index) {
			// Acts on whichever thread runs the script call.
			case 0: ctx.result = new IntValue(Thread.currentThread().getPriority()); break;
			case 1:
				// Thread.setPriority rejects values outside 1..10 with IllegalArgumentException,
				// reported as error 4.
				try { Thread.currentThread().setPriority(args[pos].asInt()); }
				catch (IllegalArgumentException e) { throw new ScriptException(4, -1); }
				break;
			default: throw new ScriptException(20, -1);
		}
	}

	public final String getName() {
		return "Priority\0\0".substring(0, "Priority\0\0".length() - 2);
	}

	public final ObjectHashtable getOperations() {
		return operations;
	}
}
