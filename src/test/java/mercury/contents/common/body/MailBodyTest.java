/*
 * Renders whole mails from MailBody objects got from InstanceFactory with kind 3 and checks the
 * text getMailBody returns. body() puts ${...} recipient tokens and @{...} tokens into every
 * header; the @{...} tokens are filled from the second getMailBody argument. html() adds one part
 * per template. The schedule Properties' POST_ID, LIST_TABLE and HEADER_ENCODE shape the tracking
 * headers and header encoding. Further tests cover multipart layout, previews, recipient file
 * attachments behind the static ATTACH_USE switch, and SMS/MMS bodies that return only the text.
 */
package mercury.contents.common.body;

import static mercury.contents.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import mercury.contents.common.basic.InstanceFactory;
import mercury.contents.common.message.Message;
import mercury.contents.common.message.SimpleMessage;
import mercury.contents.common.parser.BodyParser;
import mercury.contents.common.parser.FreemarkerBodyParser;
import mercury.contents.common.util.TrackingInfoConvertor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pluto.util.convert.BASE64;

class MailBodyTest {

    /**
     * Passed as the second getMailBody argument, so "@{BRAND}" becomes "ACME".
     */
    static final Map<String, String> BRAND = Map.of("BRAND", "ACME");

    @BeforeAll
    static void start() throws Exception {
        init();
    }

    /**
     * Builds an HTML part directly, without the factory. Type 2 with encoding 4 gives the
     * "text/html" and "8bit" header lines that rendersPersonalisedMail expects.
     */
    static Message html(String template) throws Exception {
        FreemarkerBodyParser parser = new FreemarkerBodyParser();
        parser.setContents("orig", template, "body.html");
        SimpleMessage m = new SimpleMessage();
        m.setContent(parser);
        m.setCharSet("UTF-8");
        m.setContentType((short) 2);
        m.setContentEncoding((short) 4);
        return m;
    }

    /** The mail body that type/00 maps to, with tokens in every header and one HTML message. */
    static MailBody body(String type, Properties etc, String... templates) throws Exception {
        MailBody body = (MailBody) InstanceFactory.getInstance(type, "00", (short) 3);
        // A null etc leaves the extra headers as the factory made them. twoMessagesGiveMultipart
        // passes null this way.
        if (etc != null) body.setEtcHeader(etc);
        body.setFromName("Shop @{BRAND}");
        body.setFromEmail("shop@example.com");
        body.setToName("${NAME}");
        body.setToEmail("${EMAIL}");
        body.setSubject("Hi ${NAME} from @{BRAND}");
        // Each template adds one message; two or more make the mail multipart/mixed.
        for (String t : templates) body.setMessage(html(t));
        return body;
    }

    /** Headers filled from both infos, X- extra headers first, tracking headers, a one-part body. */
    @Test
    void rendersPersonalisedMail() throws Exception {
        // The extra headers carry tokens too: "@{BRAND}" in Organization and "${NAME}" in
        // X-Campaign.
        MailBody body = body("MASS", props("Organization", "@{BRAND} Ltd", "X-Campaign", "c-${NAME}"), "<p>Hello ${NAME}</p>");
        // enc_mid and enc_s_type show up verbatim as X-MEMBER_ID and X-SEND_TYPE. POST_ID and
        // LIST_TABLE are expected through TrackingInfoConvertor's encoders, and HEADER_ENCODE
        // "false" keeps the headers unencoded.
        String mail = body.getMailBody(recipient("NAME", "Kim", "EMAIL", "kim@example.com", "enc_mid", "MID9",
                "enc_s_type", "ST9"), BRAND, props("POST_ID", "MBTEST0001", "LIST_TABLE", "TL1", "HEADER_ENCODE", "false"));
        // The mail starts with From, To, Reply-to (taken from the sender address), Subject and
        // then Date, in that order.
        assertTrue(mail.startsWith("From: \"Shop ACME\" <shop@example.com>\r\nTo: \"Kim\" <kim@example.com>\r\n"
                + "Reply-to: <shop@example.com>\r\nSubject: Hi Kim from ACME\r\nDate: "), mail);
        assertTrue(mail.contains("X-MAIL_ID: <" + TrackingInfoConvertor.enc_MAIL_ID("MBTEST0001") + ">\r\n"));
        assertTrue(mail.contains("X-LIST_TABLE: <" + TrackingInfoConvertor.enc_LIST_TABLE("TL1") + ">\r\n"));
        assertTrue(mail.contains("X-MEMBER_ID: <MID9>\r\nX-SEND_TYPE: <ST9>\r\n"));
        // X-Campaign comes right before Organization, so X- headers are written ahead of the other
        // extra headers, with tokens filled in both.
        assertTrue(mail.contains("X-Campaign: c-Kim\r\nOrganization: ACME Ltd\r\n"), mail);
        assertTrue(mail.contains("Content-Type: text/html;\r\n\tcharset=\"UTF-8\"\r\nContent-Transfer-Encoding: 8bit\r\n"));
        // With a single message there is no multipart wrapper: the rendered HTML follows the blank
        // line and ends with CRLF.
        assertTrue(mail.endsWith("\r\n\r\n<p>Hello Kim</p>\r\n"), mail);
        assertFalse(mail.contains("multipart"));
    }

    /** A value holding CR/LF stays on its header line; without a first info no tracking header. */
    @Test
    void headerInjectionAndNoFirstInfo() throws Exception {
        MailBody body = body("O", props("X-Name", "${NAME}"), "x");
        // NAME holds CRLF and EMAIL holds LF, each followed by text shaped like a header line.
        String mail = body.getMailBody(recipient("NAME", "Kim\r\nBcc: evil@example.com", "EMAIL", "k@e.com\nCc: x@e.com"),
                null, props("POST_ID", "MBTEST0002", "HEADER_ENCODE", "false"));
        // Neither value starts a new header line: the CR and LF are removed and the text stays
        // joined, as the next two asserts spell out for To and the X-Name extra header.
        assertFalse(mail.contains("\nBcc:") || mail.contains("\nCc:"), mail);
        assertTrue(mail.contains("To: \"KimBcc: evil@example.com\" <k@e.comCc: x@e.com>\r\n"));
        assertTrue(mail.contains("X-Name: KimBcc: evil@example.com\r\n"));
        // With a recipient present, POST_ID alone is enough for X-MAIL_ID.
        assertTrue(mail.contains("X-MAIL_ID"));

        // With a null recipient, @{BRAND} is still filled, but neither X-MAIL_ID nor X-LIST_TABLE
        // is written, even though POST_ID and LIST_TABLE are set.
        mail = body.getMailBody(null, BRAND, props("POST_ID", "MBTEST0002", "LIST_TABLE", "TL1", "HEADER_ENCODE", "false"));
        assertTrue(mail.contains("From: \"Shop ACME\""));
        assertFalse(mail.contains("X-MAIL_ID") || mail.contains("X-LIST_TABLE"), mail);
    }

    /** HEADER_ENCODE "true" writes From, To and Subject as encoded words. */
    @Test
    void headerEncodeGivesEncodedWords() throws Exception {
        // Tokens are filled before encoding, so the expected words wrap the rendered text "Hi 김
        // from ACME", not the template.
        String mail = body("O", new Properties(), "x").getMailBody(recipient("NAME", "김", "EMAIL", "k@e.com"), BRAND,
                props("HEADER_ENCODE", "true"));
        assertTrue(mail.contains("From: \"" + word("Shop ACME") + "\" <shop@example.com>\r\n"), mail);
        assertTrue(mail.contains("To: \"" + word("김") + "\" <k@e.com>\r\n"));
        assertTrue(mail.contains("Subject: " + word("Hi 김 from ACME") + "\r\n"));
    }

    /**
     * Builds the encoded-word form "=?UTF-8?B?...?=" with pluto's BASE64, as the header and
     * filename asserts expect it.
     */
    static String word(String s) {
        return "=?UTF-8?B?" + BASE64.encode(s) + "?=";
    }

    /** Two messages give multipart/mixed with each part after its boundary and the closing one; no extra headers set. */
    @Test
    void twoMessagesGiveMultipart() throws Exception {
        // A null etc and an empty schedule, so no extra or tracking headers take part in the
        // layout.
        String mail = body("O", null, "<p>one ${NAME}</p>", "<p>two</p>")
                .getMailBody(recipient("NAME", "Kim", "EMAIL", "k@e.com"), null, new Properties());
        // Adding 10 skips the ten characters of boundary=" so that at points at the boundary's
        // first character. at > 10 proves the marker was found, since a missing marker gives -1 +
        // 10 = 9.
        int at = mail.indexOf("boundary=\"") + 10;
        assertTrue(at > 10 && mail.contains("Content-Type: multipart/mixed;"), mail);
        String boundary = mail.substring(at, mail.indexOf('"', at));
        // The first delimiter line comes before part one. The last delimiter line comes after part
        // one and before part two, so each part follows its own delimiter.
        assertTrue(mail.indexOf("--" + boundary + "\r\n") < mail.indexOf("<p>one Kim</p>"));
        assertTrue(mail.indexOf("<p>one Kim</p>") < mail.lastIndexOf("--" + boundary + "\r\n"));
        assertTrue(mail.lastIndexOf("--" + boundary + "\r\n") < mail.indexOf("<p>two</p>"));
        // The mail ends with the closing delimiter, the boundary between "--" and "--".
        assertTrue(mail.trim().endsWith("--" + boundary + "--"));
    }

    /** The preview is the first message's rendered body in Base64, the spool preview the same text. */
    @Test
    void previewAndSpoolPreview() throws Exception {
        MailBody body = body("O", new Properties(), "<p>Hello ${NAME}</p>", "<p>two</p>");
        // getSpoolPrev returns the first message rendered as plain text; the second part
        // "<p>two</p>" is not included.
        assertEquals("<p>Hello Kim</p>", body.getSpoolPrev(recipient("NAME", "Kim"), null, null));
        // getPreViewMailBody returns the same rendered text in Base64, so decoding it gives the
        // spool preview.
        assertEquals("<p>Hello Kim</p>", BASE64.decode(body.getPreViewMailBody(recipient("NAME", "Kim"), null, null)));
    }

    /** With ATTACH_USE the recipient's ATTACH1..n files become named Base64 parts; none gives the plain mail. */
    @Test
    void recipientAttachmentsBecomeBase64Parts() throws Exception {
        String a = file("mbtest/a.txt", "first attachment"), b = file("mbtest/second.txt", "second one");
        // ATTACH_USE is static and shared, so its old value is saved here and put back in finally,
        // even if an assert fails.
        boolean use = AttachableMailBody.ATTACH_USE;
        AttachableMailBody.ATTACH_USE = true;
        try {
            // REAL/00 maps to AttachableMailBody, which reads the recipient's ATTACH fields.
            MailBody body = body("REAL", new Properties(), "<p>Hi ${NAME}</p>");
            assertInstanceOf(AttachableMailBody.class, body);
            // ATTACH2 is absent, yet ATTACH3 is still attached, so a gap in the numbering does not
            // end the list.
            String mail = body.getMailBody(recipient("NAME", "Kim", "EMAIL", "k@e.com", "ATTACH1", a,
                    "ATTACH1_NAME", "report.txt", "ATTACH3", b), null, new Properties());
            assertTrue(mail.contains("<p>Hi Kim</p>") && mail.contains("multipart/mixed"), mail);
            assertTrue(mail.contains(b64("first attachment")) && mail.contains(b64("second one")));
            // ATTACH1_NAME replaces the file name of ATTACH1. ATTACH3 has no name field, so its
            // own file name "second.txt" is used.
            assertTrue(mail.contains("filename=\"" + word("report.txt") + "\""));
            assertTrue(mail.contains("filename=\"" + word("second.txt") + "\""));
            // Without ATTACH fields the same body gives the plain single-part mail.
            mail = body.getMailBody(recipient("NAME", "Kim", "EMAIL", "k@e.com"), null, new Properties());
            assertTrue(mail.endsWith("\r\n\r\n<p>Hi Kim</p>\r\n") && !mail.contains("multipart"), mail);
        } finally {
            AttachableMailBody.ATTACH_USE = use;
        }
    }

    static String b64(String s) {
        // Uses the platform default charset, which is enough for the ASCII attachment texts here.
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    /** The SSLIFE list gives one AttachBean per non-blank entry. */
    @Test
    void sslifeListGivesOneBeanPerEntry() {
        // The middle entry is blank, so three comma-separated entries give two beans, in list
        // order.
        ArrayList list = AttachableMailBody.getAttachFilePathFromMapping_SSLIFE("a.txt, ,b.txt");
        assertEquals(2, list.size());
        assertEquals("a.txt", ((AttachBean) list.get(0)).getFile_path());
        assertEquals("b.txt", ((AttachBean) list.get(1)).getFile_path());
    }

    /** SMS bodies give only the text, ${} filled from the recipient. */
    @Test
    void smsBodiesGiveOnlyTheText() throws Exception {
        // The key here is type 00 with state SMS, the reverse of the MMS lookups below, which use
        // type MMS with state 00.
        BodyParser parser = (BodyParser) InstanceFactory.getInstance("00", "SMS", (short) 1);
        parser.setContents("Hi ${NAME}, code ${CODE}");
        Message message = (Message) InstanceFactory.getInstance("00", "SMS", (short) 2);
        message.setContent(parser);
        MailBody sms = (MailBody) InstanceFactory.getInstance("00", "SMS", (short) 3);
        sms.setMessage(message);
        // Only the rendered text comes back, with no header lines.
        assertEquals("Hi Kim, code 42", sms.getMailBody(recipient("NAME", "Kim", "CODE", "42"), null, new Properties()));

        MailBody mms = (MailBody) InstanceFactory.getInstance("MMS", "00", (short) 3);
        assertInstanceOf(SmsSimpleMailBody.class, mms);
        // An extra header and a subject are set, yet the result is still only the message text.
        mms.setEtcHeader(props("X-A", "b"));
        mms.setSubject("S ${NAME}");
        parser = (BodyParser) InstanceFactory.getInstance("MMS", "00", (short) 1);
        parser.setContents("o", "Hello ${NAME}", "mms");
        message = (Message) InstanceFactory.getInstance("MMS", "00", (short) 2);
        message.setContent(parser);
        mms.setMessage(message);
        assertEquals("Hello Kim", mms.getMailBody(recipient("NAME", "Kim"), null, new Properties()));
    }
}
