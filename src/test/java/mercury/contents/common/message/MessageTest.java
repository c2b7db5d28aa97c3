/*
 * Checks how a single Message part writes its MIME header and body for each content type and
 * transfer encoding. msg() builds parts the way the producers do: a kind-1 parser loaded with the
 * text and a name, a kind-2 message for the send type, and charset UTF-8. getHeader gives the part
 * header, and getStringMessage renders the body for a recipient and encodes it. Under the BULK
 * mapping the message is a SimpleBulkMessage, which keeps its first rendering.
 */
package mercury.contents.common.message;

import static mercury.contents.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Base64;

import mercury.contents.common.basic.InstanceFactory;
import mercury.contents.common.parser.BodyParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MessageTest {

    @BeforeAll
    static void start() throws Exception {
        // Runs TestEnv's init so the AUTO and BULK mappings can be looked up.
        init();
    }

    /** A part as the producers build it: the message and parser classes mapped for sendType. */
    static Message msg(String sendType, int type, int enc, String text, String name) throws Exception {
        BodyParser parser = (BodyParser) InstanceFactory.getInstance(sendType, "00", (short) 1);
        // The name given here is what later appears as the disposition filename or the
        // Content-Type name.
        parser.setContents("orig", text, name);
        Message m = (Message) InstanceFactory.getInstance(sendType, "00", (short) 2);
        m.setContent(parser);
        m.setCharSet("UTF-8");
        m.setContentType((short) type);
        m.setContentEncoding((short) enc);
        return m;
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    /** An html part in base64 renders its header and the recipient's body. */
    @Test
    void rendersHtmlPartInBase64() throws Exception {
        // Type 2 with encoding 1 is HTML in Base64. The é checks that the text is encoded from
        // UTF-8 bytes.
        Message m = msg("AUTO", 2, 1, "<p>Hi ${NAME} é</p>", "body");
        String head = m.getHeader();
        // A Message-ID with a "@localhost" tail is present even though setMessageID was never
        // called.
        assertTrue(head.startsWith("Message-ID: <") && head.contains("@localhost>\r\n"), head);
        assertTrue(head.contains("Content-Type: text/html;\r\n\tcharset=\"UTF-8\"\r\n"), head);
        assertTrue(head.contains("Content-Transfer-Encoding: base64\r\n"), head);
        String body = m.getStringMessage(recipient("NAME", "Kim"), null, null);
        // The MIME decoder accepts the encoder's line breaks; trim drops the trailing CRLF first.
        assertEquals("<p>Hi Kim é</p>", new String(Base64.getMimeDecoder().decode(body.trim()), "UTF-8"));
    }

    /** Content type lines, name words, disposition, Content-ID and encoding labels per type. */
    @Test
    void headerPerTypeAndEncoding() throws Exception {
        // Labels by encoding number: label[enc - 1], so enc 2 gives "quoted-printable" and enc 4
        // gives "8bit".
        String[] label = {"base64", "quoted-printable", "uuencode", "8bit", "7bit"};
        for (int enc = 1; enc <= 5; enc++) {
            for (int type = 1; type <= 4; type++) {
                String head = msg("AUTO", type, enc, "x", "r\u00e9.txt").getHeader();
                // Odd types 1 and 3 give text/plain, even types 2 and 4 give text/html, each with
                // the UTF-8 charset line.
                assertTrue(head.contains("Content-Type: " + (type % 2 == 1 ? "text/plain" : "text/html")
                        + ";\r\n\tcharset=\"UTF-8\"\r\n"), head);
                assertTrue(head.contains("Content-Transfer-Encoding: " + label[enc - 1] + "\r\n"), head);
                // Only type 4 adds an attachment disposition, with the file name written as a
                // UTF-8 Base64 encoded word.
                assertEquals(type == 4, head.contains("Content-Disposition: attachment;\r\n\tfilename=\"=?UTF-8?B?"
                        + b64("r\u00e9.txt") + "?=\""), head);
            }
        }
        // Type 5 is asked for encoding 2, yet the header shows base64 and no charset.
        String att = msg("AUTO", 5, 2, "x", "a.pdf").getHeader();
        assertTrue(att.contains("Content-Type: application/octet-stream;\r\n\tname=\"=?UTF-8?B?" + b64("a.pdf") + "?=\""), att);
        assertTrue(att.contains("Content-Transfer-Encoding: base64\r\nContent-Disposition: attachment;"), att);
        assertFalse(att.contains("charset"), att);
        Message img = msg("AUTO", 6, 4, "x", "p.jpg");
        // setContentName replaces the parser's name p.jpg, so the name parameter shows logo.jpg.
        img.setContentName("logo.jpg");
        img.setMessageID("img1");
        String head = img.getHeader();
        assertTrue(head.contains("Content-Type: image/jpeg;\r\n\tname=\"=?UTF-8?B?" + b64("logo.jpg") + "?=\""), head);
        // Type 6 is an inline image: Content-ID comes from the message id plus "@localhost", and
        // there is no disposition.
        assertTrue(head.contains("Content-Transfer-Encoding: base64\r\nContent-ID: <img1@localhost>\r\n"), head);
        assertFalse(head.contains("Content-Disposition"), head);
    }

    /** The body in each transfer encoding; an octet-stream part writes its text unconverted. */
    @Test
    void bodyPerEncoding() throws Exception {
        Object r = recipient("N", "\u00e9");
        // In UTF-8, é is the two bytes C3 A9, so quoted-printable writes "a" followed by "=C3=A9".
        assertEquals("a=C3=A9", msg("AUTO", 1, 2, "a${N}", "b").getStringMessage(r, null, null));
        assertEquals("a\u00e9", msg("AUTO", 1, 4, "a${N}", "b").getStringMessage(r, null, null));
        assertEquals("ab", msg("AUTO", 1, 5, "ab", "b").getStringMessage(r, null, null));
        // Encoding 3 output starts with the uuencode "begin " line.
        assertTrue(msg("AUTO", 1, 3, "ab", "b").getStringMessage(r, null, null).startsWith("begin "));
        // The octet-stream text is returned exactly as given, with no second Base64 pass.
        assertEquals("QUJD\r\n", msg("AUTO", 5, 1, "QUJD\r\n", "f").getStringMessage(r, null, null));
    }

    /** setMessageID appends the host tail only once. */
    @Test
    void messageIdTailOnce() throws Exception {
        Message m = msg("AUTO", 2, 4, "x", "b");
        m.setMessageID("id7");
        assertEquals("id7@localhost", m.getMessageID());
        // Passing the id that already ends in "@localhost" leaves it unchanged instead of adding a
        // second tail.
        m.setMessageID(m.getMessageID());
        assertEquals("id7@localhost", m.getMessageID());
    }

    /** The bulk message renders once and gives that text (and header) to every recipient. */
    @Test
    void bulkMessageCachesFirstRendering() throws Exception {
        // BULK/00 yields a SimpleBulkMessage.
        Message m = msg("BULK", 2, 4, "Hi ${NAME}", "b");
        assertTrue(m instanceof SimpleBulkMessage);
        assertEquals("Hi A", m.getStringMessage(recipient("NAME", "A"), null, null));
        // Recipient B still gets "Hi A": the first rendering is kept and reused.
        assertEquals("Hi A", m.getStringMessage(recipient("NAME", "B"), null, null));
        // The header is kept as well, so both calls return the identical String object.
        assertSame(m.getHeader(), m.getHeader());
    }
}
