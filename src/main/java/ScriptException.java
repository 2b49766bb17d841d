/**
 * An error raised by a script operation: a numeric code and the position it happened at (-1 if unknown).
 */
public final class ScriptException extends Exception {
	public int code;
	public int pos;

	public ScriptException(int code, int pos) {
		this(code, pos, null);
	}

	public ScriptException(int code, int pos, String message) {
		super(message);
		this.code = code;
		this.pos = pos;
	}
}
