/**
 * The Trig library: sin, cos, tan and their inverses on radians (CLDC's Math has no inverse functions).
 */
public final class Trig extends ResourceCodec {

	public static final String[] names = { "sin\1\1", "cos\1\1", "tan\1\1", "asin\1\1", "acos\1\1", "atan\1\1" };
	public static final ObjectHashtable operations = new ObjectHashtable();

	public Trig() {}

	/** Function fn (the operation index: 0 sin .. 5 atan) of x. */
	public static double apply(double x, int fn) throws ScriptException {
		switch (fn) {
			case 0: return Math.sin(x);
			case 1: return Math.cos(x);
			case 2: return Math.tan(x);
			case 3: return asin(x);
			// acos is derived from asin, so an input outside [-1, 1] throws here too.
			case 4: return Math.PI / 2 - asin(x);
			case 5: return atan(x);
			default: throw new ScriptException(4, -1);
		}
	}

	private static double asin(double x) throws ScriptException {
		if (x > 1 || x < -1) throw new ScriptException(4, -1);
		// The ends are returned directly because 1 - x * x is zero there, which would divide by
		// zero below.
		if (x == 1 || x == -1) return x * Math.PI / 2;
		return atan(x / Math.sqrt(1 - x * x));
	}

	private static double atan(double x) {
		// atan is odd, so only x >= 0 reaches the series.
		if (x < 0) return -atan(-x);
		// Beyond 1 the complement pi/2 - atan(1/x) keeps the series argument within [0, 1].
		if (x > 1) return Math.PI / 2 - atan(1 / x);
		double offset = 0;
		if (x > 0.2679491924311227) { // tan(pi/12): shift by pi/6
			double r3 = Math.sqrt(3);
			// By the tangent subtraction formula this is tan(atan(x) - pi/6), so the series only
			// sees |x| up to about 0.268 and converges fast.
			x = (x * r3 - 1) / (x + r3);
			offset = Math.PI / 6;
		}
		double term = x, sum = 0;
		// Twenty odd terms, n = 1 to 39, with alternating signs.
		for (int n = 1; n < 40; n += 2, term *= -x * x) sum += term / n;
		return offset + sum;
	}

	public final boolean matches(ScriptValue candidate) throws ScriptException {
		return candidate instanceof Handler && ((Handler) candidate).library instanceof Trig;
	}

	public final ChainedOp load(int hash, byte[] key, int offset, int length) throws ScriptException {
		return (ChainedOp) operations.get(hash, key, offset, length);
	}

	public final void invoke(ScriptContext ctx, ChainedOp op, ScriptValue[] args, int pos) throws ScriptException {
		// The double result is narrowed to float.
		ctx.result = new FloatValue((float) apply(args[pos].asFloat(), op.index));
	}

	public final String getName() {
		return "Trig\0\0".substring(0, "Trig\0\0".length() - 2);
	}

	public final ObjectHashtable getOperations() {
		return operations;
	}
}
