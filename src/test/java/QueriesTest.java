import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Files, contacts and agenda (J12-J14): cmd:// commands run by a SceneRunner on a scene, results read from its text nodes. */
public class QueriesTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static SceneRunner r;

    @BeforeClass public static void scene() throws Exception {
        File root = tmp.newFolder("fs");
        new File(root, "c/Images/sub").mkdirs();
        // 200 and 50 bytes: these sizes are sorted and read below.
        write(new File(root, "c/Images/a.png"), 200);
        File b = write(new File(root, "c/Images/b.jpg"), 50);
        Calendar c = Calendar.getInstance();
        c.set(2021, Calendar.MARCH, 4, 12, 0, 0);
        // Sets 2021-03-04 in local time, which reads back as 20210304.
        b.setLastModified(c.getTime().getTime());
        new File(root, "c/Big").mkdirs();
        write(new File(root, "c/Big/a.bin"), 10);
        RandomAccessFile big = new RandomAccessFile(new File(root, "c/Big/big.bin"), "rw");
        big.setLength(3000000000L); // past 2 GB (sparse)
        big.close();
        Map<String, String> fs = new HashMap<String, String>();
        fs.put("fsRoot", root.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(fs); // what --impl does in the start command

        SceneWriter w = new SceneWriter(176, 220, 0);
        for (String id : new String[] {"t0", "t1", "t2", "src"}) w.text(id, "-", 1);
        // Commands start these on success, on error or on no result; started() tells which one
        // ran.
        for (String id : new String[] {"ok", "err", "empty"}) w.action(id, -1, new int[] {250}, null, null, null);
        File stz = new File(new File(QueriesTest.class.getResource("/").toURI()), "queries.stz");
        Files.write(stz.toPath(), w.toBytes());
        stz.deleteOnExit();

        r = SceneWriter.engine(176, 220);  // the scene loads as the program loads it
        SceneWriter.load(r, "lres://queries.stz");
        // i is the index that loadid reads ids from.
        cmd("pk_varset?name=i&value=0");
    }

    static File write(File f, int size) throws Exception {
        FileOutputStream o = new FileOutputStream(f);
        o.write(new byte[size]);
        o.close();
        return f;
    }

    static void cmd(String c) { r.dispatchCommand("cmd://" + c); }
    static String text(String id) throws Exception { return r.getTextContent(id); }
    /**
     * True if the action's startTime was set to -17 since the last check. It is reset to -1, so
     * each check sees one command only.
     */
    static boolean started(String id) { Node n = r.findNode(id); boolean s = n.startTime == -17; n.startTime = -1; return s; }

    @Test public void contactsAreAddedListedByLastNameChangedAndDeleted() throws Exception {
        cmd("pk_addentry?firstname=Cleo&lastname=Zed&mainpn=111&mobilepn=222");
        cmd("pk_addentry?firstname=Dan&lastname=Adams&mainpn=333");
        // EQ ignores case, so 'cleo' matches Cleo. Sorted by last name, Adams (Dan) comes before
        // Zed (Cleo).
        cmd("pk_setfilter?name=c1&expr=(FIRSTNAME EQ 'cleo' OR FIRSTNAME EQ 'Dan') BY_ASC LASTNAME");
        cmd("pk_loadid?filter=c1&index=i&idT=t0,t1");
        String dan = text("t0"), cleo = text("t1");
        cmd("pk_getattr?name=LASTNAME&target=t2&id=" + dan);
        assertEquals("Adams", text("t2"));
        r.setTextContent("src", "999");
        // Updating one number keeps the others: MAINPN stays 111.
        cmd("pk_updateattr?name=MOBILEPN&source=src&id=" + cleo);
        cmd("pk_getattr?name=MOBILEPN&target=t2&id=" + cleo);
        cmd("pk_getattr?name=MAINPN&target=t1&id=" + cleo);
        assertEquals("999 111", text("t2") + " " + text("t1"));
        r.setTextContent("src", "555");
        cmd("pk_updateattr?name=WORKPN&source=src&id=" + cleo);
        cmd("pk_getattr?name=WORKPN&target=t2&id=" + cleo);
        cmd("pk_getattr?name=MAINPN&target=t1&id=" + cleo);
        assertEquals("555 111", text("t2") + " " + text("t1"));
        Contact jo = ((ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE)).createContact();
        // This contact is made through JSR-75, not pk_addentry, and the MOBILEPN filter still
        // finds it.
        jo.addString(Contact.TEL, Contact.ATTR_MOBILE | 128, "777"); // a preferred mobile number (JSR-75 ATTR_PREFERRED)
        jo.commit();
        cmd("pk_setfilter?name=m1&expr=MOBILEPN EQ '777'");
        cmd("pk_loadid?filter=m1&index=i&idT=t2&idS=ok");
        assertTrue(started("ok"));
        String joId = jo.getString(Contact.UID, 0);
        r.setTextContent("src", "Lou"); // fields the contacts lack: a second name, a name
        cmd("pk_updateattr?name=SECONDNAME&source=src&id=" + cleo);
        cmd("pk_updateattr?name=FIRSTNAME&source=src&id=" + joId);
        cmd("pk_getattr?name=SECONDNAME&target=t1&id=" + cleo);
        cmd("pk_getattr?name=FIRSTNAME&target=t2&id=" + joId);
        assertEquals("Lou Lou", text("t1") + " " + text("t2"));
        r.setTextContent("src", "Zorro");
        // Dan becomes Zorro, so Zed (Cleo) now comes first.
        cmd("pk_updateattr?name=LASTNAME&source=src&success=ok&error=err&id=" + dan);
        assertTrue(started("ok"));
        cmd("pk_loadid?filter=c1&index=i&idT=t0,t1");
        assertEquals(cleo + " " + dan, text("t0") + " " + text("t1"));
        cmd("pk_delentry?success=ok&error=err&id=" + cleo);
        assertTrue(started("ok"));
        cmd("pk_loadid?filter=c1&index=i&idT=t0,t1");
        // Only Dan is left, so t1 is empty.
        assertEquals(dan + " ", text("t0") + " " + text("t1"));
        cmd("pk_freefilter?name=c1");
        cmd("pk_addentry?firstname=Cleo&lastname=Zed&mainpn=111");
        // c1 was freed, so nothing loads even though a new Cleo matches it.
        cmd("pk_loadid?filter=c1&index=i&idT=t0&idS=ok&empty=empty");
        assertTrue(started("empty"));
    }

    @Test public void eventsAreListedByADateQueryChangedAndDeleted() throws Exception {
        // start is in epoch seconds: 1600000000 is 2020-09-13 and 1500000000 is 2017-07-14.
        cmd("addagendaevent?summary=Dentist&start=1600000000");
        cmd("addagendaevent?summary=Review&start=1500000000");
        cmd("ag_setfilter?name=a1&expr=(START AFTER '20100101' AND START BEFORE '20210101') BY_ASC START");
        // Ascending order gives Review (2017), then Dentist (2020).
        cmd("ag_loadid?filter=a1&index=i&idT=t0,t1");
        String review = text("t0"), dentist = text("t1");
        cmd("ag_getattr?name=SUMMARY&target=t2&id=" + review);
        assertEquals("Review", text("t2"));
        cmd("ag_getattr?name=START&target=t2&dateformat=yyyy-MM-dd&id=" + dentist);
        assertEquals("2020-09-13", text("t2"));
        // NE on a yyyyMMdd value excludes the whole day. Dentist starts on 2020-09-13, so nothing
        // matches.
        cmd("ag_setfilter?name=a2&expr=(SUMMARY EQ 'Dentist' AND (START NE '20200913' AND START NE '20000101'))");
        cmd("ag_loadid?filter=a2&index=i&idT=t2&idS=ok&empty=empty");
        assertTrue(started("empty"));
        r.setTextContent("src", "20201231");
        // A date without a time sets START to midnight, which is after Dentist, so the order
        // flips.
        cmd("ag_updateattr?name=START&source=src&success=ok&error=err&id=" + review);
        assertTrue(started("ok"));
        cmd("ag_getattr?name=START&target=t2&dateformat=HHmmss&id=" + review);
        assertEquals("000000", text("t2"));
        cmd("ag_loadid?filter=a1&index=i&idT=t0,t1");
        assertEquals(dentist + " " + review, text("t0") + " " + text("t1"));
        cmd("ag_delentry?success=ok&error=err&id=" + dentist);
        assertTrue(started("ok"));
        cmd("ag_loadid?filter=a1&index=i&idT=t0,t1");
        assertEquals(review + " ", text("t0") + " " + text("t1"));
    }

    @Test public void filesOfAFolderAreListedWithTheirAttributes() throws Exception {
        cmd("fs_setfilter?name=f1&expr=PATH EQ 'c/Images' BY_ASC FULLNAME");
        cmd("fs_loadid?filter=f1&index=i&idT=t0,t1,t2");
        // The folder sub is listed along with the files.
        assertEquals("c/Images/a.png c/Images/b.jpg c/Images/sub", text("t0") + " " + text("t1") + " " + text("t2"));
        cmd("fs_getattrs?names=SIZE,MODIFICATIONDATE&targets=t0,t1&dateformat=yyyyMMdd&id=c/Images/b.jpg");
        assertEquals("50 20210304", text("t0") + " " + text("t1"));
        cmd("fs_getattrs?names=SIZE&targets=t0&id=c/Big/big.bin");
        // A size past the int range comes out whole.
        assertEquals("3000000000", text("t0"));
        cmd("fs_setfilter?name=f2&expr=PATH EQ 'c/Big' BY_ASC SIZE");
        cmd("fs_setfilter?name=f3&expr=PATH EQ 'c/Big' BY_DESC SIZE");
        cmd("fs_loadid?filter=f2&index=i&idT=t0");
        cmd("fs_loadid?filter=f3&index=i&idT=t1");
        // f2 and f3 read the same folder in opposite orders: smallest first, then largest first.
        assertEquals("c/Big/a.bin c/Big/big.bin", text("t0") + " " + text("t1"));
        // EQ ignores case here too, so 'JPG' matches b.jpg.
        cmd("fs_testattr?expr=(EXTENSION EQ 'JPG' AND ISFILE EQ 'TRUE')&yes=ok&no=err&id=c/Images/b.jpg");
        assertTrue(started("ok"));
        // The alias is resolved within memory c.
        cmd("fs_getfullpath?alias=Images/b.jpg&target=t0&memory=c");
        assertEquals("c/Images/b.jpg", text("t0"));
    }

    @Test public void anUnknownOperatorOrColumnLeavesTheFilterEmpty() {
        // LIKE is not an operator, and PLACE and COLOUR are not columns, so each filter loads
        // nothing.
        cmd("pk_setfilter?name=bad1&expr=FIRSTNAME LIKE 'x'");
        cmd("pk_loadid?filter=bad1&index=i&idT=t0&idS=ok&empty=empty");
        assertTrue(started("empty"));
        cmd("ag_setfilter?name=bad2&expr=PLACE EQ 'x'");
        cmd("ag_loadid?filter=bad2&index=i&idT=t0&idS=ok&empty=empty");
        assertTrue(started("empty"));
        // One bad operand empties the whole AND.
        cmd("fs_setfilter?name=bad3&expr=(SIZE MORE '1' AND COLOUR EQ 'x')");
        cmd("fs_loadid?filter=bad3&index=i&idT=t0&idS=ok&empty=empty");
        assertTrue(started("empty"));
    }

    @Test public void andKeepsTheStricterOperandAndCaseMattersOnlyForCaseOperators() throws Exception {
        cmd("pk_addentry?firstname=Eve&lastname=Ray&mainpn=1");
        cmd("pk_addentry?firstname=Evan&lastname=Ray&mainpn=2");
        // Both BEGINS ignore case, and AND keeps the stricter 'eva'. Only Evan matches, so t1 is
        // empty.
        cmd("pk_setfilter?name=r1&expr=(FIRSTNAME BEGINS 'EV' AND FIRSTNAME BEGINS 'eva')");
        cmd("pk_loadid?filter=r1&index=i&idT=t0,t1");
        cmd("pk_getattr?name=FIRSTNAME&target=t2&id=" + text("t0"));
        assertEquals("Evan", text("t2") + text("t1"));
        // EQ_CASE 'eve' does not match Eve.
        cmd("pk_setfilter?name=r2&expr=FIRSTNAME EQ_CASE 'eve'");
        cmd("pk_loadid?filter=r2&index=i&idT=t0&idS=ok&empty=empty");
        assertTrue(started("empty"));
    }

    @Test public void aQuotedValueEndsAtItsClosingQuote() throws Exception {
        cmd("pk_addentry?firstname=Gus&lastname=Hale&mainpn=1");
        // Nested parentheses, with LIMIT after the closing one.
        cmd("pk_setfilter?name=p1&expr=(LASTNAME EQ 'x' OR (FIRSTNAME EQ 'Gus' AND LASTNAME EQ 'Hale')) LIMIT 1");
        cmd("pk_loadid?filter=p1&index=i&idT=t0");
        cmd("pk_getattr?name=LASTNAME&target=t2&id=" + text("t0"));
        assertEquals("Hale", text("t2"));
        cmd("pk_addentry?firstname=Pat&lastname=O'Brien&mainpn=1");
        // The quote before "Brien" is followed by a letter, so it does not close the value.
        cmd("pk_setfilter?name=p2&expr=LASTNAME EQ 'O'Brien' LIMIT 3");
        cmd("pk_loadid?filter=p2&index=i&idT=t0");
        cmd("pk_getattr?name=LASTNAME&target=t2&id=" + text("t0"));
        assertEquals("O'Brien", text("t2"));
        cmd("pk_setfilter?name=p3&expr=LASTNAME EQ 'Hale"); // no closing quote: no filter
        cmd("pk_loadid?filter=p3&index=i&idT=t0&idS=ok&empty=empty");
        assertTrue(started("empty"));
    }

    @Test public void aRequeryKeepsEachFiltersSortAndLimit() throws Exception {
        for (String n : new String[] {"Ann", "Bea"}) cmd("pk_addentry?firstname=" + n + "&lastname=Quill&mainpn=1");
        cmd("pk_setfilter?name=q1&expr=LASTNAME EQ 'Quill' BY_ASC FIRSTNAME");
        cmd("pk_setfilter?name=q2&expr=LASTNAME EQ 'Quill' BY_DESC FIRSTNAME LIMIT 1");
        // q1 and q2 were set before Cid is added. loadid runs the query again and finds Cid.
        cmd("pk_addentry?firstname=Cid&lastname=Quill&mainpn=1");
        cmd("pk_loadid?filter=q1&index=i&idT=t0,t1,t2");
        cmd("pk_getattr?name=FIRSTNAME&target=t0&id=" + text("t0"));
        cmd("pk_getattr?name=FIRSTNAME&target=t2&id=" + text("t2"));
        assertEquals("Ann Cid", text("t0") + " " + text("t2"));
        cmd("addagendaevent?summary=Yoga&start=1210680000"); // 2008-05-13 12:00 UTC
        cmd("addagendaevent?summary=Yoga&start=1110628800"); // 2005-03-12 12:00 UTC
        cmd("ag_setfilter?name=y1&expr=SUMMARY EQ 'Yoga' BY_ASC START");
        // y2 keeps only the latest Yoga, the 2008 one.
        cmd("ag_setfilter?name=y2&expr=SUMMARY EQ 'Yoga' BY_DESC START LIMIT 1");
        cmd("ag_loadid?filter=y2&index=i&idT=t0");
        r.setTextContent("src", "Yoga");
        cmd("ag_updateattr?name=SUMMARY&source=src&id=" + text("t0"));
        // y2's load and update came in between, yet y1 still sorts ascending with no limit.
        cmd("ag_loadid?filter=y1&index=i&idT=t0,t1");
        cmd("ag_getattr?name=START&target=t0&dateformat=yyyy&id=" + text("t0"));
        cmd("ag_getattr?name=START&target=t1&dateformat=yyyy&id=" + text("t1"));
        assertEquals("2005 2008", text("t0") + " " + text("t1"));
    }
}
