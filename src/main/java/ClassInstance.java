/**
 * An object of a script class: equal only to itself.
 */
public final class ClassInstance extends ScriptValue {

	public final boolean equalTo(ScriptValue r) throws ScriptException { return r.equalsInstance(this); }

	public final boolean equalsInstance(ClassInstance r) throws ScriptException { return this == r; }
}
