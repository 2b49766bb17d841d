/*
 * Exposes a Vector to scripts as a resource library. Script calls are resolved by load to
 * ChainedOp entries in the shared operations table. invoke then dispatches on op.index to the
 * matching Vector call, reading arguments from args starting at pos and writing any result to
 * context.result. Index and empty-vector errors become ScriptException code 27, and an unknown
 * index becomes code 20.
 */
import java.util.Vector;

public final class VectorSequence extends ResourceCodec {

	static final int getValueOpn = 0;
	static final int addToVectorOpn = 1;
	static final int removeAllFromVectorOpn = 2;
	static final int copyVectorToArrayOpn = 3;
	static final int elementAtOpn = 4;
	static final int insertIntoVectorOpn = 5;
	static final int lastElementOpn = 6;
	static final int indexOfOpn = 7;
	static final int removeFromVectorOpn = 8;
	static final int removeAtOpn = 9;
	static final int setAtOpn = 10;
	static final int vectorSizeOpn = 11;

	/**
	 * Entries are in the same order as the operation constants above, so position i pairs with
	 * constant i.
	 */
	public static final String[] names = {"getValue\0\0", "addToVector\1\0", "removeAllFromVector\0\0", "copyVectorToArray\1\0", "elementAt\1\1",
			        "insertIntoVector\2\0", "lastElement\0\1", "indexOf\3\1", "removeFromVector\1\1", "removeAt\1\0", "setAt\2\0", "vectorSize\0\1"};
	public static final ObjectHashtable operations  = new ObjectHashtable();

	public Vector elements;
	public VectorSequence() {
		elements = null;
	}
	public VectorSequence(Vector elements) {
		this.elements = elements;
	}

	/**
	 * Each call wraps a new empty Vector, so resources never share elements.
	 */
	public final ScriptValue createResource() throws ScriptException {
		return new BlockValue(new VectorSequence(new Vector()));
	}


	public final Object getValue() throws ScriptException {
		return elements;
	}

	/**
	 * Returns true only for a Handler whose library is a VectorSequence.
	 */
	public final boolean matches(ScriptValue candidate) throws ScriptException {
		if (candidate instanceof Handler) {
			if (!(((Handler) candidate).library instanceof VectorSequence)) {
				return false;
			} else return true;
		} else return false;
	}

	public final ChainedOp load(int hash, byte[] key, int offset, int length) throws ScriptException {
		return (ChainedOp) operations.get(hash, key, offset, length);
	}

	public final void invoke(ScriptContext context, ChainedOp op, ScriptValue[] args, int pos) throws ScriptException {
		ArrayValue array;
		try {
			switch (op.index) {
			case getValueOpn:
				// no operation for vector
				return;

			case addToVectorOpn:
				// Add, insert and set mark the stored value with state -1. Removals and reads
				// leave state unchanged.
				args[pos].state = -1;
				elements.addElement(args[pos]);
				return;

			case removeAllFromVectorOpn:
				elements.removeAllElements();
				return;

			case copyVectorToArrayOpn:
				array = (ArrayValue) args[pos];
				// The target array must hold at least size elements. Otherwise the copy's index
				// error becomes ScriptException 27.
				elements.copyInto(array.elements);
				return;

			case elementAtOpn:
				context.result = (ScriptValue) elements.elementAt(args[pos].asInt());
				return;

			case insertIntoVectorOpn:
				args[pos].state = -1;
				elements.insertElementAt(args[pos], args[pos+1].asInt());
				return;

			case lastElementOpn:
				context.result = (ScriptValue) elements.lastElement();
				return;

			case indexOfOpn:
				// A zero third argument searches backward from the index in the second argument
				// using lastIndexOf, and any other value searches forward. For example, (x, 4, 0)
				// checks positions 4 down to 0. The result is -1 when the element is absent.
				if (args[pos+2].asInt() == 0) {
					context.result = new IntValue(elements.lastIndexOf(args[pos], args[pos+1].asInt()));
				} else {
					context.result = new IntValue(elements.indexOf(args[pos], args[pos+1].asInt()));
				}
				return;

			case removeFromVectorOpn:
				// Gives the script true or false depending on whether an equal element was found
				// and removed.
				if (elements.removeElement(args[pos])) {
					context.result = ScriptContext.trueValue;
				} else {
					context.result = ScriptContext.falseValue;
				}
				return;

			case removeAtOpn:
				elements.removeElementAt(args[pos].asInt());
				return;

			case setAtOpn:
				args[pos].state = -1;
				elements.setElementAt(args[pos], args[pos+1].asInt());
				return;

			case vectorSizeOpn:
				context.result = new IntValue(elements.size());
				return;
			default:
				break;
			}
		} catch (IndexOutOfBoundsException exc) {
			throw new ScriptException(27, -1);
		} catch (java.util.NoSuchElementException exc) {
			throw new ScriptException(27, -1);
		}

		throw new ScriptException(20, -1);
	}

	public final String getName() {
		// Removes the two trailing characters, leaving "Vector".
		return "Vector\0\0".substring(0, "Vector\0\0".length() - 2);
	}

	public final ObjectHashtable getOperations() {
		return operations;
	}
}
