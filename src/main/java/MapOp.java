import java.util.Hashtable;

/**
 * The Map library: a table of values by their string keys.
 */
public final class MapOp extends ResourceCodec {

	public static final String[] names = { "put\2\0", "get\1\1", "remove\1\0", "size\0\1" };
	public static final ObjectHashtable operations = new ObjectHashtable();

	public Hashtable table;

	public MapOp() {}

	public MapOp(Hashtable table) {
		this.table = table;
	}

	public final ScriptValue createResource() throws ScriptException {
		return new BlockValue(new MapOp(new Hashtable()));
	}

	public final Object getValue() throws ScriptException {
		return table;
	}

	public final boolean matches(ScriptValue candidate) throws ScriptException {
		return candidate instanceof Handler && ((Handler) candidate).library instanceof MapOp;
	}

	public final ChainedOp load(int hash, byte[] key, int offset, int length) throws ScriptException {
		return (ChainedOp) operations.get(hash, key, offset, length);
	}

	public final void invoke(ScriptContext ctx, ChainedOp op, ScriptValue[] args, int pos) throws ScriptException {
		switch (op.index) {
			case 0:
				// The value is marked stored, so no later operation reuses it as a temporary
				// result.
				args[pos + 1].state = -1;
				// Keys are the asString form of the operand.
				table.put(args[pos].asString(), args[pos + 1]);
				break;
			case 1: {
				ScriptValue v = (ScriptValue) table.get(args[pos].asString());
				// A missing key gives the null value EMPTY, never a Java null.
				ctx.result = (v == null) ? ScriptContext.EMPTY : v;
				break;
			}
			// Removing an absent key does nothing.
			case 2: table.remove(args[pos].asString()); break;
			case 3: ctx.result = new IntValue(table.size()); break;
			default: throw new ScriptException(20, -1);
		}
	}

	public final String getName() {
		return "Map\0\0".substring(0, "Map\0\0".length() - 2);
	}

	public final ObjectHashtable getOperations() {
		return operations;
	}
}
