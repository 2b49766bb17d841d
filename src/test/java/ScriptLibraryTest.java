import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import javax.tools.ToolProvider;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptLibraryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    ObjectHashtable libs = new ObjectHashtable();
    /**
     * The frame URL carries the query id=7&lang=en that the matchesPage test checks against.
     */
    ScriptContext ctx = new ScriptContext(new ScriptContext.Frame("lres://news.stz?id=7&lang=en"));

    @Before public void register() throws ScriptException { CodecRegistry.registerHandlers(libs); }

    ScriptValue lib(String name) throws ScriptException {
        // Library names are looked up with two NUL characters appended.
        byte[] k = ResourceCodec.encodeName(name + "\0\0");
        return (ScriptValue) libs.get(ResourceCodec.hashName(k), k, 0, k.length);
    }

    ScriptValue run(ScriptValue on, String name, ScriptValue... args) throws ScriptException {
        byte[] k = ResourceCodec.encodeName(name);
        ScriptValue[] operands = new ScriptValue[args.length + 1];
        operands[0] = on;
        System.arraycopy(args, 0, operands, 1, args.length);
        ((ChainedOp) on.load(ResourceCodec.hashName(k), k, 0, k.length)).execute(ctx, operands, 0, 0);
        // The operation leaves its result in ctx.result, and operands[0] is the receiver.
        return ctx.result;
    }

    int code(ScriptValue on, String name, ScriptValue... args) {
        // Returns the ScriptException code, and fails the test if the operation returned normally.
        try { run(on, name, args); } catch (ScriptException e) { return e.code; }
        fail(name + " did not fail");
        return 0;
    }

    static ArrayValue array(ScriptValue... v) { ArrayValue a = new ArrayValue(); a.elements = v; return a; }

    @Test public void readmeExampleRunsTheLibrariesThroughChainedOp() throws Exception {
        // Reads README.md relative to the working directory and compiles the first java block
        // after "## Script library" against target/classes. The build must therefore run from the
        // project root after compiling.
        String md = new String(Files.readAllBytes(new File("README.md").toPath()), "UTF-8");
        String sec = md.substring(md.indexOf("## Script library"));
        int a = sec.indexOf("```java") + 7;
        File src = new File(tmp.newFolder("src"), "ScriptExample.java");
        Files.write(src.toPath(), sec.substring(a, sec.indexOf("```", a)).getBytes("UTF-8"));
        File out = tmp.newFolder("out");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn",
            "-cp", new File("target/classes").getAbsolutePath(), "-d", out.getPath(), src.getPath()));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Captures the example's output. The finally block restores System.out even if main
        // throws.
        System.setOut(new PrintStream(buf, true));
        try (URLClassLoader cl = new URLClassLoader(new URL[] {out.toURI().toURL()}, getClass().getClassLoader())) {
            cl.loadClass("ScriptExample").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally { System.setOut(old); }
        // Each expected line must end in the line separator, so a value with extra digits does not
        // match.
        String o = buf.toString();
        for (String line : new String[] {"sqrt(0.5) = 0.7070", "sin(0.5) = 0.4792", "array = 1,4,9",
                "error 42: disk full", "rgb(255,128,0) = ffff8000", "sqrt(-1) fails with code 5"})
            assertTrue(o, o.contains(line + System.lineSeparator()));
        // The printed time is in seconds and must be within 5 s of now.
        int t = Integer.parseInt(o.replaceAll("(?s).*time = (\\d+).*", "$1"));
        assertEquals(System.currentTimeMillis() / 1000, t, 5);
    }

    @Test public void everyOperationIsFoundByItsNameAndNamedBack() throws ScriptException {
        // Slot 0 is null because handlers are numbered from 1, in the same order as
        // CodecRegistry.handlers.
        String[][] names = {null, PriorityOp.names, Trig.names, ScriptOp.names, MapOp.names, VectorSequence.names,
            ProcOp.names, NumericOp.names, ColorOp.names, Transform.names, ErrorValue.names};
        for (int l = 1; l < names.length; l++) {
            Handler h = CodecRegistry.handlers[l];
            assertSame(h, lib(h.library.getName()));
            for (int i = 0; i < names[l].length; i++) {
                byte[] k = ResourceCodec.encodeName(names[l][i]);
                ChainedOp op = (ChainedOp) h.load(ResourceCodec.hashName(k), k, 0, k.length);
                assertEquals(i, op.index);
                String[] e = CodecRegistry.extractEntry(h.library, op);
                assertEquals(h.library.getName(), e[0]);
                // extractEntry gives the name without its last two characters.
                assertEquals(names[l][i].substring(0, names[l][i].length() - 2), e[1]);
            }
        }
    }

    @Test public void colorBooleansRoundTripAndMatrixSplitsIntoRotationAndScale() throws ScriptException {
        ScriptValue color = lib("Color");
        ScriptValue enc = run(color, "encodeBooleans\1\1", array(ScriptContext.trueValue, ScriptContext.falseValue));
        assertEquals("\2\4true\5false", enc.asString());
        ScriptValue[] dec = run(color, "decodeBooleans\1\1", enc).getElements();
        assertSame(ScriptContext.trueValue, dec[0]);
        assertSame(ScriptContext.falseValue, dec[1]);
        assertSame(ScriptContext.trueValue, run(color, "parseBoolean\1\1", new StringValue("TRUE")));

        ScriptValue m = run(color, "toTransform\1\1", array(new IntValue(1), new IntValue(0), new IntValue(0),
            new IntValue(1), new IntValue(0), new IntValue(0)));
        // A rotation of 4096, which is 1.0 in fixed point, then a scale of (2, 1). The reads below
        // allow about 3% error.
        m = run(color, "rotate\2\1", m, new FixedValue(4096));
        Transform s = new Transform();
        s.target = new int[] {8192, 4096};
        m = run(color, "scale\2\1", m, new BlockValue(s));
        assertEquals(4096, run(color, "getRotation\1\1", m).asFixed(), 120);
        int[] sc = (int[]) run(color, "getScale\1\1", m).getTarget().getValue();
        assertEquals(8192, sc[0], 160);
        assertEquals(4096, sc[1], 80);

        ScriptValue[] argb = run(color, "splitColor\1\1", new IntValue(0xFF804020)).getElements();
        // 0xFF804020 splits as A R G B = 255, 128, 64, 32.
        assertEquals("255 128 64 32", argb[0].asInt() + " " + argb[1].asInt() + " " + argb[2].asInt() + " " + argb[3].asInt());
        ScriptValue id = run(color, "toTransform\1\1", array(new IntValue(1), new IntValue(0), new IntValue(0),
            new IntValue(1), new IntValue(0), new IntValue(0)));
        for (int a : new int[] {4915, 9421, 15974, 23347}) {  // radians 1.2, 2.3, 3.9, 5.7: one in each quadrant
            int[] r = (int[]) run(color, "rotate\2\1", id, new FixedValue(a)).getTarget().getValue();
            // r[0] holds the cosine and r[2] the sine, each within 30/4096.
            assertEquals(Math.cos(a / 4096.0) * 4096, r[0], 30);
            assertEquals(Math.sin(a / 4096.0) * 4096, r[2], 30);
        }
    }

    @Test public void badArgumentsGiveTheLibrarysCode() throws ScriptException {
        // A fresh empty vector, so elementAt(0) and lastElement both fail.
        ScriptValue vec = ((Handler) lib("Vector")).library.createResource();
        assertEquals(27, code(vec, "elementAt\1\1", new IntValue(0)));
        assertEquals(15, code(vec, "nosuch\0\0"));
        assertEquals(4, code(lib("System"), "getProperty\1\1", new IntValue(99)));
        assertEquals(29, code(lib("Color"), "parseInt\1\1", new StringValue("1x")));
        assertEquals(8, code(lib("Color"), "encodeInts\1\1", ScriptContext.EMPTY));
        assertEquals(22, code(lib("Color"), "rgb\3\1", new StringValue("1"), new IntValue(0), new IntValue(0)));
        assertEquals(4, code(lib("Trig"), "asin\1\1", new FloatValue(2f)));
        assertEquals(27, code(vec, "lastElement\0\1"));
    }

    @Test public void fixedAndFloatValuesCompareByOrder() throws ScriptException {
        FixedValue one = new FixedValue(4096), two = new FixedValue(8192);
        FloatValue f1 = new FloatValue(1f), f2 = new FloatValue(2f);
        assertTrue(one.lessThan(two) && !two.lessThan(two) && f1.lessThan(f2) && !f2.lessThan(f2));
        // Fixed 4096 compares as equal to the integer 1.
        assertTrue(two.lessOrEqual(two) && f2.lessOrEqual(f2) && one.lessOrEqual(new IntValue(1)));
    }

    @Test public void flushAndOwnerRemovalDropOnlyTheirEntriesAlongAChain() throws ScriptException {
        ObjectHashtable t = new ObjectHashtable();
        Owner a = new Owner() {}, b = new Owner() {};
        byte[][] k = {{1}, {2}, {3}, {4}};
        t.put(7, k[0], 0, 1, "kept", b);
        t.put(7, k[1], 0, 1, "a", a);
        t.put(7, k[2], 0, 1, "b", b);
        t.put(7, k[3], 0, 1, new TransientValue() {}, a);  // all in one bin, this one first
        t.removeFlushed();
        t.removeByOwner(a);
        // removeFlushed drops the transient value and removeByOwner drops "a". That leaves "kept"
        // and "b" in bin 7, and the table's 127 slots are not resized.
        assertEquals("kept b 2 127", t.get(7, k[0], 0, 1) + " " + t.get(7, k[2], 0, 1) + " " + t.count + " " + t.table.length);
    }

    @Test public void systemOpsReadTheFrameVariablesAndErrors() throws ScriptException {
        ScriptValue sys = lib("System");
        ArrayValue keys = array(new StringValue("id")), seven = array(new IntValue(7)), eight = array(new IntValue(8));
        // The frame matches when its URL without the query equals the given URL and id=7 matches
        // the query.
        assertSame(ScriptContext.trueValue, run(sys, "matchesPage\3\1", new StringValue("lres://news.stz"), keys, seven));
        assertSame(ScriptContext.falseValue, run(sys, "matchesPage\3\1", new StringValue("lres://news.stz"), keys, eight));

        run(sys, "setLogKey\1\0", new StringValue("log"));
        run(sys, "log\1\0", new StringValue("a"));
        run(sys, "log\1\0", ScriptContext.EMPTY);
        // Each log call prefixes a newline, so "a" followed by an empty value gives "\na\n".
        assertEquals("\na\n", ctx.frame.settings.getSetting("log"));

        ctx.scope.variables.local.setValue(new IntValue(5), 0);
        ctx.localStore.saved.setValue(new IntValue(9), 1);
        ctx.scope.variables.global.setValue(new IntValue(3), 0);
        // Afterwards local slot 0 is empty and slot 1 holds the saved 9, while the global slot
        // keeps 3.
        assertSame(ScriptContext.DONE, run(sys, "resetVariables\1\1", new IntValue(3)));
        assertNull(ctx.scope.variables.local.values[0]);
        assertEquals(9, ctx.scope.variables.local.values[1].asInt());
        assertEquals(3, ctx.scope.variables.global.values[0].asInt());

        // Property 11 reads ctx.errorValue, which reads "No Error" while it is unset.
        assertEquals("No Error", run(sys, "getProperty\1\1", new IntValue(11)).asString());
        ctx.errorValue = run(sys, "error\3\1", new IntValue(42), new StringValue("disk full"), new IntValue(0));
        assertEquals("Error 42: disk full", run(sys, "getProperty\1\1", new IntValue(11)).asString());
        run(sys, "clear\0\0");
        assertNull(ctx.errorValue);
    }
}
