/*
 * Exercises the content-info registry through its static API. Each test builds a ContentInfo by
 * hand with info(), registers it, and reads it back through getContentInfo and checkContentInfo.
 * Between steps, destroy() empties the cache, so later lookups must reload from the XML written in
 * a folder named after the id's first eight characters. All methods share the registry and its
 * scan thread. manager() reaches the private INNER_MANAGER so check() can run on demand, and the
 * unload test is ordered last because it stops the scan thread.
 */
package mercury.contents.common.basic;

import static mercury.contents.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;

import mercury.contents.common.body.MailBody;
import mercury.contents.common.message.Message;
import mercury.contents.common.parser.BinaryAttachBodyParser;
import mercury.contents.common.parser.BodyParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pluto.lang.eMsLocale;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContentInfoManagerTest {

    /**
     * The template holds a ${NAME} token and CRLF line ends. registSavesCachesAndReloadsWhole
     * expects it rendered for Kim as "<p>Dear Kim</p>\r\n<p>bye</p>".
     */
    static final String HTML = "<p>Dear ${NAME}</p>\r\n<p>bye</p>\r\n";

    @BeforeAll
    static void start() throws Exception {
        // Runs TestEnv's init once, before any method here calls InstanceFactory or the registry.
        init();
    }

    /** An info built by hand: an HTML message and, with attach, a Base64 attachment. */
    static ContentInfo info(String id, boolean attach) throws Exception {
        ContentInfo info = new ContentInfo();
        info.setID(id);
        // The reload test compares getScheduleInfo as a whole, so both POST_ID and SUBJECT must
        // survive the XML round trip.
        info.setScheduleInfo(props("POST_ID", id, "SUBJECT", "s"));
        // Factory kinds as used in this class: 3 gives the MailBody, 2 a Message and 1 a
        // BodyParser, all looked up under type O, state 00.
        MailBody body = (MailBody) InstanceFactory.getInstance("O", "00", (short) 3);
        body.setEtcHeader(eMsLocale.DEFAULT_HEADER);
        body.setFromName("Shop");
        body.setFromEmail("shop@example.com");
        body.setSubject("Hello ${NAME}");
        body.setToName("${NAME}");
        body.setToEmail("${EMAIL}");
        // Content type 2 with encoding 4 is a text/html part sent as 8bit, so the rendered mail
        // holds the HTML as plain text for render() to find.
        body.setMessage(message("UTF-8", (short) 2, (short) 4, "M1",
                (BodyParser) InstanceFactory.getInstance("O", "00", (short) 1), HTML));
        if (attach) {
            BinaryAttachBodyParser parser = new BinaryAttachBodyParser();
            // The attachment file is named after the id, so each registered info reads its own
            // bytes.
            parser.setContentsAttach(file("cim/" + id + ".bin", "attached bytes 0123456789"));
            // Type 5 with encoding 1 is a Base64 octet-stream part. The text argument is null, so
            // message() leaves the parser's contents as setContentsAttach loaded them.
            body.setMessage(message("UTF-8", (short) 5, (short) 1, "M2", parser, null));
        }
        info.setMailBody(body);
        return info;
    }

    /**
     * Builds a kind-2 Message from the factory with the given charset, type, encoding and id. When
     * text is null, setContents is skipped and the parser is used as already loaded.
     */
    static Message message(String cs, short type, short enc, String id, BodyParser p, String text) throws Exception {
        Message m = (Message) InstanceFactory.getInstance("O", "00", (short) 2);
        if (text != null) p.setContents("orig", text, "body.html");
        m.setCharSet(cs);
        m.setContentType(type);
        m.setContentEncoding(enc);
        m.setMessageID(id);
        m.setContent(p);
        return m;
    }

    /** The mail without the parts that change per call (date, message ids, boundary). */
    static String render(ContentInfo info) throws Exception {
        // The three replaceAll calls blank each Date value, empty each Message-ID, and turn a
        // boundary such as "_nextpart_123.45" into "B". Two renderings of the same info can then
        // be compared with equals.
        return info.getMailBody().getMailBody(recipient("NAME", "Kim", "EMAIL", "kim@example.com"), null,
                info.getScheduleInfo()).replaceAll("Date: [^\r]*", "").replaceAll("Message-ID: <[^>]*>", "")
                .replaceAll("_nextpart_[0-9.]+", "B");
    }

    /** regist writes the XML and the copy_ file with its path, caches the read-back info, reloads it whole. */
    @Test
    void registSavesCachesAndReloadsWhole() throws Exception {
        // The attachment is included so the round trip covers both a template part and a Base64
        // part.
        ContentInfo original = info("CIMTEST0_1", true);
        ContentInfoManager.registContentInfo(original);
        // The folder is the first eight characters of the id: CIMTEST0 for CIMTEST0_1.
        String dir = DIR + "/contentinfo/CIMTEST0/";
        assertTrue(new File(dir + "CIMTEST0_1.xml").isFile());
        // The copy_ XML is read back on its own, and its stored path must name the main XML file,
        // not the copy.
        assertEquals(dir + "CIMTEST0_1.xml", ContentInfo.XmlToContentInfo(dir + "copy_CIMTEST0_1.xml").getContentInfoPath());
        ContentInfo cached = ContentInfoManager.getContentInfo("CIMTEST0_1");
        // The cached entry is the info read back from disk, a different object from the one passed
        // to registContentInfo.
        assertNotSame(original, cached);
        assertEquals(dir + "CIMTEST0_1.xml", cached.getContentInfoPath());

        ContentInfoManager.destroy();
        // The cache was just emptied, so this passes only if checkContentInfo can find the info
        // from the saved files.
        assertTrue(ContentInfoManager.checkContentInfo("CIMTEST0_1"));
        // Emptied again so the next getContentInfo starts from an empty cache and must do a full
        // load.
        ContentInfoManager.destroy();
        ContentInfo back = ContentInfoManager.getContentInfo("CIMTEST0_1");
        assertNotSame(cached, back);
        // A second lookup returns the identical object, so the first load was cached.
        assertSame(back, ContentInfoManager.getContentInfo("CIMTEST0_1"));
        assertEquals(original.getScheduleInfo(), back.getScheduleInfo());
        MailBody b = back.getMailBody();
        assertEquals("Shop|shop@example.com|Hello ${NAME}|${NAME}|${EMAIL}", b.getFromName() + "|" + b.getFromEmail()
                + "|" + b.getSubject() + "|" + b.getToName() + "|" + b.getToEmail());
        // Two parts are expected: the HTML template and the Base64 attachment, in the order they
        // were added.
        assertEquals(2, b.getMessage().size());
        for (int i = 0; i < 2; i++) {
            // For each index, the charset, type, encoding and message id are compared as one
            // concatenated string, then the parser contents.
            Message o = (Message) original.getMailBody().getMessage().get(i), r = (Message) b.getMessage().get(i);
            assertEquals(o.getCharSet() + o.getContentType() + o.getContentEncoding() + o.getMessageID(),
                    r.getCharSet() + r.getContentType() + r.getContentEncoding() + r.getMessageID());
            assertEquals(o.getContent().getContents(), r.getContent().getContents());
        }
        assertTrue(render(back).contains("<p>Dear Kim</p>\r\n<p>bye</p>"));
        // With the changing values blanked, the hand-built info and the reloaded one must render
        // the same mail exactly.
        assertEquals(render(original), render(back));
    }

    /** A key under 8 characters gives null, and the scan needs "_" or "." right after the key. */
    @Test
    void keyRules() throws Exception {
        assertNull(ContentInfoManager.getContentInfo(null));
        assertNull(ContentInfoManager.getContentInfo("C"));
        // "CIMTEST" is seven characters, one short of the eight required, so it gives null.
        assertNull(ContentInfoManager.getContentInfo("CIMTEST"));
        // Only CIMTEST1_10 is saved, and the cache is emptied, so the CIMTEST1_1 lookups go
        // through the scan. There CIMTEST1_1 is a prefix of CIMTEST1_10 but is followed by "0",
        // not "_" or ".", so it is not matched.
        ContentInfoManager.registContentInfo(info("CIMTEST1_10", false));
        ContentInfoManager.destroy();
        assertNull(ContentInfoManager.getContentInfo("CIMTEST1_1"));
        assertFalse(ContentInfoManager.checkContentInfo("CIMTEST1_1"));
        assertEquals("CIMTEST1_10", ContentInfoManager.getContentInfo("CIMTEST1_10").getID());
    }

    /** registTestContentInfo caches without a file; check() drops an expired info, also one cached under a shorter key, and keeps a fresh one. */
    @Test
    void checkRemovesExpiredInfo() throws Exception {
        ContentInfo old = info("CIMTEST2_1", false), fresh = info("CIMTEST2_2", false);
        // registTestContentInfo caches the object passed in, so getContentInfo returns that same
        // object, and no XML file appears.
        ContentInfoManager.registTestContentInfo(old);
        ContentInfoManager.registTestContentInfo(fresh);
        assertSame(old, ContentInfoManager.getContentInfo("CIMTEST2_1"));
        assertFalse(new File(DIR + "/contentinfo/CIMTEST2/CIMTEST2_1.xml").exists());
        // Setting LAST_EXECUTE_TIME one second beyond EXPIRE_INTERVAL in the past makes this info
        // count as expired when check() runs now.
        old.LAST_EXECUTE_TIME = System.currentTimeMillis() - ContentInfo.EXPIRE_INTERVAL - 1000;
        // Calls check() on the singleton directly, so the test does not wait for the scan thread's
        // next pass.
        manager().check();
        assertNull(ContentInfoManager.getContentInfo("CIMTEST2_1"));
        assertSame(fresh, ContentInfoManager.getContentInfo("CIMTEST2_2"));

        ContentInfoManager.registContentInfo(info("CIMTEST4_1", false));
        ContentInfoManager.destroy();
        // The eight-character key CIMTEST4 finds CIMTEST4_1 through the scan, because "_" follows
        // the key. The result is then cached under CIMTEST4.
        ContentInfo byKey = ContentInfoManager.getContentInfo("CIMTEST4");
        byKey.LAST_EXECUTE_TIME = System.currentTimeMillis() - ContentInfo.EXPIRE_INTERVAL - 1000;
        manager().check();
        // check() dropped the expired entry cached under CIMTEST4, so the same key now loads a new
        // object from the file.
        assertNotSame(byKey, ContentInfoManager.getContentInfo("CIMTEST4"));
    }

    /** unload stops the scan thread; the registry still answers. Runs last. */
    @Test
    @Order(Integer.MAX_VALUE)
    void unloadStopsScanThread() throws Exception {
        // Finds the live thread named "ContentInfoManager". orElseThrow fails the test if no such
        // thread is running.
        Thread scan = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("ContentInfoManager")).findFirst().orElseThrow();
        ContentInfoManager.unload();
        // Waits up to five seconds for the thread to end after unload.
        scan.join(5000);
        assertFalse(scan.isAlive());
        // Registering and looking up still work after the scan thread has stopped.
        ContentInfoManager.registTestContentInfo(info("CIMTEST3_1", false));
        assertNotNull(ContentInfoManager.getContentInfo("CIMTEST3_1"));
    }

    static ContentInfoManager manager() throws Exception {
        // INNER_MANAGER is private and static, so it is read by reflection, with f.get(null) since
        // there is no instance.
        Field f = ContentInfoManager.class.getDeclaredField("INNER_MANAGER");
        f.setAccessible(true);
        return (ContentInfoManager) f.get(null);
    }
}
