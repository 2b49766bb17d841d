/**
 * An indexed collection of variables.
 */
public final class ValueRegistry {

	/** Flags and internal variables */
	public ScriptValue [] values = new ScriptValue[32];
	public Handler [] handlers = new Handler[32];

	public final void setValue(ScriptValue v, int id) {
		// State -1 fails the state-0 checks in ofFixed, ofFloat and resultFor, so a registered
		// variable is not reused as a scratch result.
		v.state = -1;
		int newsize = values.length;
		if(id >= newsize) {
			while(id >= newsize) newsize += 32;
			ScriptValue [] old = values;
			values = new ScriptValue[newsize];
			System.arraycopy(old, 0, values, 0, old.length);
		}
		values[id] = v;
	}

	public final void setHandler(Handler handler, int id) throws ScriptException {
		int newsize = handlers.length;
		if(id >= newsize) {
			while(id >= newsize) newsize += 32;
			Handler [] old = handlers;
			handlers = new Handler[newsize];
			System.arraycopy(old, 0, handlers, 0, old.length);
		}
		// Each id can be bound once until clearHandlers runs; a second binding throws
		// ScriptException 13.
		if(null == handlers[id]) handlers[id] = handler;
		else throw new ScriptException(13, -1);
	}

	public final void clearValues() { values = new ScriptValue[32]; }

	public final void clearHandlers() { handlers = new Handler[32]; }

}
