/**
 * A string value.
 */
public final class StringValue extends ScriptValue {
	public String value;

	public StringValue(String value) {
		this.value = value;
	}

	public final String asString() throws ScriptException { return value; }

	public final ScriptValue copy() throws ScriptException { return new StringValue(value); }

	/**
	 * When state is 0, this object is reused and its value is overwritten in place, so every
	 * holder of it sees the new text; otherwise a fresh StringValue is returned.
	 */
	public final StringValue ofString(String value) {
		if (0 == state) {
			this.value = value;
			return this;
		}
		return new StringValue(value);
	}

	public final boolean equalTo(ScriptValue r) throws ScriptException { return r.equalsString(this); }

	public final boolean equalsString(StringValue r) throws ScriptException { return value.equals(r.value); }
}
