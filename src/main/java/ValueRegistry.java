/**
 * An indexed collection of variables.
 */
public final class ValueRegistry {

	/** Flags and internal variables */
	public ScriptValue [] values = new ScriptValue[32];
	public Handler [] handlers = new Handler[32];

	public final void setValue(ScriptValue v, int ID) {
		v.state = -1;
		int newsize = values.length;
		if(ID >= newsize) {
			while(ID >= newsize) newsize += 32;
			ScriptValue [] resized = values;
			values = new ScriptValue[newsize];
			System.arraycopy(resized, 0, values, 0, resized.length);
		}
		values[ID] = v;
	}

	public final void setHandler(Handler fn, int ID) throws ScriptException {
		int newsize = handlers.length;
		if(ID >= newsize) {
			while(ID >= newsize) newsize += 32;
			Handler [] resized = handlers;
			handlers = new Handler[newsize];
			System.arraycopy(resized, 0, handlers, 0, resized.length);
		}
		if(null == handlers[ID]) handlers[ID] = fn;
		else throw new ScriptException(13, -1);
	}

	public final void clearValues() { values = new ScriptValue[32]; }

	public final void clearHandlers() { handlers = new Handler[32]; }

}
