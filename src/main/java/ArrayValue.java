/**
 * An array of script values; kind is the element type (0 boolean, 1 char, 2 int, 3 float, 4 fixed, 5 string).
 */
public final class ArrayValue extends ScriptValue {
	public ScriptValue[] elements;
	public int kind;

	public final ScriptValue[] getElements() throws ScriptException { return elements; }

	public final boolean equalTo(ScriptValue r) throws ScriptException { return r.equalsArray(this); }

	public final boolean equalsArray(ArrayValue r) throws ScriptException { return elements == r.elements; }
}
