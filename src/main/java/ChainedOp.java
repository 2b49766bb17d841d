/**
 * An operation of a library: its index in the library's names, which the library's invoke switches on
 **/
public final class ChainedOp extends ScriptValue {
	public int index;

	public ChainedOp(int index) {
		this.index = index;
	}

	public final void execute(ScriptContext context, ScriptValue operands[], int receiver, int next) throws ScriptException {
		try {
			// The receiver index is advanced before the call, so invoke gets the slot just after
			// the receiver. A null operand becomes code 8 and a bad index code 4.
			operands[receiver].invoke(context, this, operands, ++receiver);
		}
		catch(NullPointerException e) { throw new ScriptException(8, -1); }
		catch(java.lang.IndexOutOfBoundsException e) {
			throw new ScriptException(4, -1);
		}
	}

}
