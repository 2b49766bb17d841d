/**
 * A value backed by a library object (a vector, a transform, an error): its operations run in that library.
 */
public final class BlockValue extends ScriptValue {
	public ResourceCodec target;

	public BlockValue(ResourceCodec target) {
		this.target = target;
	}

	public final ResourceCodec getTarget() throws ScriptException { return target; }

	/**
	 * Hands the comparison to r, so r's own equalsBlock decides whether this block equals it.
	 */
	public final boolean equalTo(ScriptValue r) throws ScriptException { return r.equalsBlock(this); }

	/**
	 * Equal only when both wrap the very same library object, not merely an equal one.
	 */
	public final boolean equalsBlock(BlockValue r) throws ScriptException { return target == r.target; }

	public final boolean contains(ScriptValue type) throws ScriptException { return target.matches(type); }

	public final ScriptValue load(int hash, byte[] key, int offset, int length) throws ScriptException {
		return target.load(hash, key, offset, length);
	}

	public final void invoke(ScriptContext context, ChainedOp op, ScriptValue[] operands, int next) throws ScriptException {
		target.invoke(context, op, operands, next);
	}
}
