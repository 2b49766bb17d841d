import java.util.Hashtable;
import java.util.Vector;

/**
 * The error codes a scene has registered (registererror): a registered code
 * starts its target nodes instead of the error dialog.
 */
public final class ErrorRegistry {

	private static ErrorRegistry instance = null;
	private SceneRunner scene = null;
	private Hashtable targets = new Hashtable();

	/**
	 * There is one shared instance, and each call rebinds it to this scene. The static methods
	 * need a prior call, since before one instance is null.
	 */
	public static synchronized ErrorRegistry forScene(SceneRunner scene) {
		if (instance == null)
			instance = new ErrorRegistry();
		instance.scene = scene;
		return instance;
	}

	public static void register(String code, String target) {
		// Codes are trimmed, so " 404 " counts as 404; a non-numeric code is ignored.
		Integer key = toCode(code);
		if (key == null)
			return;
		synchronized (instance) {
			Vector v = (Vector) instance.targets.get(key);
			if (v == null) {
				v = new Vector();
				instance.targets.put(key, v);
			}
			// Registering the same target twice keeps one entry.
			if (!v.contains(target))
				v.addElement(target);
		}
	}

	public static void unregister(String code, String target) {
		Integer key = toCode(code);
		if (key == null)
			return;
		synchronized (instance) {
			Vector v = (Vector) instance.targets.get(key);
			if (v != null && target != null)
				v.removeElement(target);
			// A null target drops the whole code, as does removing the last target; handleError
			// then returns false for it.
			if (v != null && (target == null || v.isEmpty()))
				instance.targets.remove(key);
		}
	}

	public static void clear() {
		synchronized (instance) {
			instance.targets.clear();
		}
	}

	private static Integer toCode(String code) {
		try {
			return new Integer(Integer.parseInt(code.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public final boolean handleError(int code) {
		Object[] nodes;
		synchronized (this) {
			Vector v = (Vector) this.targets.get(new Integer(code));
			if (v == null)
				return false;
			// Copied under the lock, so startNode runs without holding it, and a node that
			// registers or unregisters cannot disturb the walk.
			v.copyInto(nodes = new Object[v.size()]);
		}
		for (int i = 0; i < nodes.length; i++) {
			try {
				this.scene.startNode((String) nodes[i]);
			} catch (Exception e) {
			}
		}
		// True even when every startNode failed; a failing node does not stop the others.
		return true;
	}
}
