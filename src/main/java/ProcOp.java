/**
 * The Process library: the memory of the running VM and pausing the script's thread.
 */
public final class ProcOp extends ResourceCodec {

	public static final String[] names = { "freeMemory\0\1", "totalMemory\0\1", "sleep\1\0" };
	public static final ObjectHashtable operations = new ObjectHashtable();

	public ProcOp() {}

	public final boolean matches(ScriptValue candidate) throws ScriptException {
		return candidate instanceof Handler && ((Handler) candidate).library instanceof ProcOp;
	}

	public final ChainedOp load(int hash, byte[] key, int offset, int length) throws ScriptException {
		return (ChainedOp) operations.get(hash, key, offset, length);
	}

	public final void invoke(ScriptContext ctx, ChainedOp op, ScriptValue[] args, int pos) throws ScriptException {
		switch (op.index) {
			// The byte counts are narrowed to int.
			case 0: ctx.result = new IntValue((int) Runtime.getRuntime().freeMemory()); break;
			case 1: ctx.result = new IntValue((int) Runtime.getRuntime().totalMemory()); break;
			case 2:
				// Blocks the calling script's thread. A negative time throws
				// IllegalArgumentException (error 4), and an interrupt becomes error 24.
				try { Thread.sleep(args[pos].asInt()); }
				catch (IllegalArgumentException e) { throw new ScriptException(4, -1); }
				catch (InterruptedException e) { throw new ScriptException(24, -1); }
				break;
			default: throw new ScriptException(20, -1);
		}
	}

	public final String getName() {
		return "Process\0\0".substring(0, "Process\0\0".length() - 2);
	}

	public final ObjectHashtable getOperations() {
		return operations;
	}
}
