/**
 * An operation that can be linked to another through an immediate next field
 **/
public final class ChainedOp extends ScriptValue {
	public int value;

	public ChainedOp(int value) {
		this.value = value;
	}

	public final void execute(ScriptContext context, ScriptValue operands[], int operator, int next) throws ScriptException {
		try {
			operands[operator].invoke(context, this, operands, ++operator);
		}
		catch(NullPointerException e) { throw new ScriptException(8, -1); }
		catch(java.lang.IndexOutOfBoundsException e) {
			throw new ScriptException(4, -1);
		}
	}

}
