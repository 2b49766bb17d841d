import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Execution context of the script library: the result of the last operation, the frame the script runs in,
 * its variables and their saved stores, the last error and the current position.
 */
public final class ScriptContext {

	/**
	 * Shared constants are marked stored, so no operation overwrites them as temporaries.
	 */
	public static final ScriptValue trueValue = hold(new IntValue(1));
	public static final ScriptValue falseValue = hold(new IntValue(0));
	/** the null value: it refers to no object */
	public static final ScriptValue EMPTY = hold(new BlockValue(null));
	public static final ScriptValue BLANK = hold(new StringValue(""));
	/**
	 * DONE is the same object as trueValue.
	 */
	public static final ScriptValue DONE = trueValue;

	public ScriptValue result;
	public Frame frame;
	public final Scope scope = new Scope();
	public final Store localStore = new Store(false);
	public final Store globalStore = new Store(true);
	/** the last error, an ErrorValue block */
	public ScriptValue errorValue;
	public int position;

	public ScriptContext(Frame frame) {
		this.frame = frame;
	}

	private static ScriptValue hold(ScriptValue v) {
		v.state = -1;
		return v;
	}

	/** Forgets the last result and the last error. */
	public final void clear() {
		result = null;
		errorValue = null;
	}

	public final int currentPosition() {
		return position;
	}

	public final String describe(ScriptValue error) throws ScriptException {
		// error must be a block holding an ErrorValue, as ErrorValue.create makes; anything else
		// fails the cast.
		ErrorValue e = (ErrorValue) error.getTarget();
		return "Error " + e.code + ": " + e.message.asString();
	}

	/** The page a script runs in: its content URL and its settings. */
	public static final class Frame {
		public final Settings settings = new Settings();
		public String url;

		public Frame(String url) {
			this.url = url;
		}

		public final String getContentUrl() {
			return url;
		}

		/** True when the content URL is page with a query holding every name=value of params. */
		public final boolean matchesTable(String page, Hashtable params) {
			int q = url.indexOf('?');
			// The page part must match exactly.
			if (!(q < 0 ? url : url.substring(0, q)).equals(page)) return false;
			// The query is wrapped in '&' so each pair matches only whole: "a=1" does not match
			// "ba=1" or "a=12".
			String query = "&" + (q < 0 ? "" : url.substring(q + 1)) + "&";
			for (Enumeration e = params.keys(); e.hasMoreElements(); ) {
				Object k = e.nextElement();
				// Values compare as written, with no decoding. An empty params table matches any
				// query of the page.
				if (query.indexOf("&" + k + "=" + params.get(k) + "&") < 0) return false;
			}
			return true;
		}
	}

	/** Named string settings of a frame; an unset one is empty. */
	public static final class Settings extends Hashtable {
		public final String getSetting(String key) {
			Object v = get(key);
			// Settings are stored as strings, and a missing key reads as empty.
			return (v == null) ? "" : (String) v;
		}

		public final void putSetting(String key, String value) {
			put(key, value);
		}
	}

	public static final class Scope {
		public final Variables variables = new Variables();
	}

	/** Variables by id: the local ones of the running script and the global ones. */
	public static final class Variables {
		public final ValueRegistry local = new ValueRegistry();
		public final ValueRegistry global = new ValueRegistry();

		public final void clearLocal() {
			local.clearValues();
		}

		public final void clearGlobal() {
			global.clearValues();
		}
	}

	/** Saved variable values that apply() copies back into the local or global variables. */
	public static final class Store {
		public final ValueRegistry saved = new ValueRegistry();
		private final boolean global;

		Store(boolean global) {
			this.global = global;
		}

		public final void apply(Variables variables) throws ScriptException {
			// A global store writes into the global variables, a local one into the local ones.
			ValueRegistry to = global ? variables.global : variables.local;
			ScriptValue[] v = saved.values;
			for (int i = 0; i < v.length; i++)
				if (v[i] != null) to.setValue(v[i].copy(), i);
		}
	}
}
