/*
 * Runs producers end to end through TestEnv and checks what they leave behind: the rewritten
 * schedule, the saved content file, rows in TMS_LINK_INFO and the rendered mail. Each test uses
 * its own POST_ID, from AUTOTEST01 to AUTOTEST07, so rows in the shared in-memory database don't
 * mix across tests. The environment is started once for the class.
 */
package mercury.contents.auto.producer;

import static mercury.contents.TestEnv.*;
import static mercury.contents.common.util.TrackingInfoConvertor.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutoProducerTest {

    @BeforeAll
    static void start() throws Exception {
        // init returns at once when DIR is already set, so every test class shares one
        // environment.
        init();
    }

    /** A tracking schedule of the given type for POST_ID id, with extra key, value pairs. */
    static Properties schedule(String type, String id, String... kv) {
        // putAll runs after the base keys, so any extra pair overrides the default of the same
        // name.
        Properties p = props("SEND_TYPE", type, "SEND_STATE", "00", "POST_ID", id, "CHANNEL_TYPE", "EM",
                "CONTENT_TYPE", "H", "SUBJECT", "Hi ${TMS_M_NAME}", "FROM_EMAIL", "news@x.y", "FROM_NAME", "News",
                "LIST_TABLE", "LT1", "SERVER_ID", "S1", "CLOSE_DATE", "20991231", "TRACKING_YN", "Y", "CLICK_YN", "Y");
        p.putAll(props(kv));
        return p;
    }

    static String saved(ContentInfo info) throws Exception {
        return Files.readString(Path.of(info.getScheduleInfo().getProperty("CONTENT").substring(7)));
    }

    /** Content read, safe mail, tokens generalized, image stripped, links tracked and stored, open image, attachment. */
    @Test
    void autoMailContent() throws Exception {
        // The source has a ${NAME} token, a token hidden in an img alt, a tracked http link and an
        // untracked mailto link.
        file("auto/a1.html", "<html><body bgcolor=white>Hello ${NAME} <img src=x.gif alt=\"${CODE}\">"
                + " <a href=\"http://shop.example/a\">Shop</a> <a href=\"mailto:m@x.y\">Mail</a></body></html>");
        String attach = file("auto/a1.bin", "attach-data");
        sql("INSERT INTO TMS_ATTACH_CONTENT VALUES ('AUTOTEST01', 1, 'O', '" + attach + "', 'a1.bin', 'B', 'B')");
        Properties s = schedule("AUTO", "AUTOTEST01", "CONTENT", "auto/a1.html", "SAFEMAIL_YN", "Y",
                "CONTENT_MAPPING_SERIALIZE_FLAG", "Y");

        ContentInfo info = produce(s);

        assertEquals("AUTOTEST01", info.getID());
        String day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        // CONTENT is rewritten to the stored copy, under a folder named for today's date in
        // yyyyMMdd form.
        assertTrue(s.getProperty("CONTENT").startsWith("file://" + DIR + "/contents/" + day + "/AUTOTEST01_real_"));
        // With CONTENT_MAPPING_SERIALIZE_FLAG Y, tokens are saved with a map_ prefix, so the
        // recipient below supplies map_NAME and map_CODE.
        assertTrue(saved(info).contains("${map_NAME}"));
        // Only the http link gets a row, with CLICK_ID 001; the mailto link gets none.
        assertEquals(List.of("001|Shop|http://shop.example/a"),
                rows("SELECT CLICK_ID, CLICK_DESC, LINK_URL FROM TMS_LINK_INFO WHERE POST_ID = 'AUTOTEST01'"));

        String mail = info.getMailBody().getMailBody(recipient("map_NAME", "Kim", "map_CODE", "C42",
                "TMS_M_NAME", "Kim", "TMS_M_TOKEN", "kim@x.y"), null, info.getScheduleInfo());
        assertTrue(mail.contains("Subject: Hi Kim"));
        // The img is gone and its alt token is filled, so "Hello Kim" is followed directly by C42.
        assertTrue(mail.contains("Hello Kim C42 <a"), mail);
        int body = mail.indexOf("<body bgcolor=white>");
        int safe = mail.indexOf("<div class=\"safemail\" data-cid=\"" + encode("CUST_ID=CUST01") + "\" data-pid=\""
                + encode("POST_ID=AUTOTEST01") + "\" style=\"width:800px\">");
        // The safe-mail div must open after the body tag and before the text.
        assertTrue(body >= 0 && safe > body && mail.indexOf("Hello") > safe, mail);
        // The p_id, m_id and s_tp parameters are empty because the recipient has no values for
        // them.
        String url = "http://localhost:8080/tracking?&&p_id=&m_id=&s_tp=&" + enc_LIST_TABLE("LT1") + "&"
                + enc_MAIL_ID("AUTOTEST01") + "&" + enc_SERVER_ID("S1") + "&" + enc_CLOSE("20991231");
        assertTrue(mail.contains("<a href=\"" + url + "&" + enc_KIND("C") + "&" + enc_CID("001")
                + "&c_id=001&URL=http://shop.example/a\">Shop</a>"), mail);
        // The mailto link stays as written; the safe-mail div closes, then a hidden div holds the
        // open image.
        assertTrue(mail.contains("<a href=\"mailto:m@x.y\">Mail</a>\r\n</div><div style=\"display:none\"><IMG"), mail);
        int open = mail.indexOf("<IMG width=0 height=0 src=\"" + url + "&" + enc_KIND("O") + "\">");
        assertTrue(open > safe && open < mail.indexOf("</body>"), mail);
        assertTrue(mail.contains("Content-Type: multipart/mixed"));
        assertTrue(mail.contains("application/octet-stream"));
        assertTrue(mail.contains(Base64.getEncoder().encodeToString("attach-data".getBytes())));
    }

    /** With no body tag the safe-mail tags wrap the whole source and the open image goes at the end; with no closing tag they wrap to the end. */
    @Test
    void noBodyTag() throws Exception {
        String path = file("auto/a2.html", "Plain ${NAME}");
        ContentInfo info = produce(schedule("AUTO", "AUTOTEST02", "CONTENT", "file://" + path, "SAFEMAIL_YN", "Y",
                "CLICK_YN", "N"));

        String text = saved(info);
        // With no body tag, the wrapper starts at the very beginning, after a CRLF.
        assertTrue(text.startsWith("\r\n<div class=\"safemail\""), text);
        assertTrue(text.contains("\">Plain ${NAME}\r\n</div><div style=\"display:none\"><IMG"), text);
        assertTrue(text.endsWith(enc_KIND("O") + "\"></div>"), text);
        // With CLICK_YN N, no link rows are stored.
        assertTrue(rows("SELECT * FROM TMS_LINK_INFO WHERE POST_ID = 'AUTOTEST02'").isEmpty());

        // An opening body tag without a closing one makes the wrapper run to the end of the
        // source.
        text = saved(produce(schedule("AUTO", "AUTOTEST07", "CONTENT", "file://" + file("auto/a7.html", "<body>Open"),
                "SAFEMAIL_YN", "Y", "CLICK_YN", "N")));
        assertTrue(text.startsWith("<body>\r\n<div class=\"safemail\"") && text.contains("\">Open\r\n</div><div"), text);
    }

    /** A CONTENT that can't be read fails the run. */
    @Test
    void unreadableContentFails() {
        Exception e = assertThrows(Exception.class,
                () -> produce(schedule("AUTO", "AUTOTEST05", "CONTENT", "auto/none.html")));
        // The error message must name the unreadable path.
        assertTrue(e.getMessage().contains("auto/none.html"), e.getMessage());
    }

    /** The TMS_SCHEDULE row overrides the schedule, then the content is made as AUTO; no row is an error. */
    @Test
    void realtimeReadsScheduleRow() throws Exception {
        file("auto/r.html", "<html><body>Hi <a href=\"http://r.example/\">R</a></body></html>");
        sql("INSERT INTO TMS_SCHEDULE VALUES ('AUTOTEST03', 'DB subject', 'DB', 'db@x.y', 'auto/r.html', 'H', 'Y',"
                + " 'Y', 'LT3', 'S3')");
        // SUBJECT "old" must be replaced by the row's subject, as the assertion below checks.
        Properties s = props("SEND_TYPE", "REAL", "SEND_STATE", "00", "POST_ID", "AUTOTEST03", "SUBJECT", "old",
                "CHANNEL_TYPE", "EM", "CLOSE_DATE", "20991231");

        ContentInfo info = produce(s);

        String mail = info.getMailBody().getMailBody(recipient("TMS_M_NAME", "Kim", "TMS_M_TOKEN", "kim@x.y"), null, s);
        assertTrue(mail.contains("Subject: DB subject\r\n"), mail);
        assertTrue(mail.contains("From: \"DB\" <db@x.y>"), mail);
        assertTrue(mail.contains(enc_LIST_TABLE("LT3") + "&" + enc_MAIL_ID("AUTOTEST03") + "&" + enc_SERVER_ID("S3")));
        assertEquals(List.of("001|http://r.example/"),
                rows("SELECT CLICK_ID, LINK_URL FROM TMS_LINK_INFO WHERE POST_ID = 'AUTOTEST03'"));

        // AUTOTEST04 has no TMS_SCHEDULE row.
        Exception e = assertThrows(Exception.class, () -> produce(props("SEND_TYPE", "REAL", "SEND_STATE", "00",
                "POST_ID", "AUTOTEST04", "CONTENT", "auto/r.html")));
        assertTrue(e.getMessage().contains("NO SCHEDULE INFO"), e.getMessage());
    }

    /** MMS content with FROM_NUMBER as sender, attachments listed into the schedule, text rendered. */
    @Test
    void smsBasicContent() throws Exception {
        file("auto/m.html", "Hi ${NAME} <a href=\"http://m.example/\">go</a>");
        // The rows are inserted with sequence 2 first; the asserts below expect the attachment
        // paths numbered by the second column, not by insert order.
        sql("INSERT INTO TMS_ATTACH_CONTENT VALUES ('AUTOTEST06', 2, 'O', '/img/b.jpg', 'b.jpg', 'B', 'B'),"
                + " ('AUTOTEST06', 1, 'O', '/img/a.jpg', 'a.jpg', 'B', 'B')");
        Properties s = schedule("MMS", "AUTOTEST06", "CONTENT", "auto/m.html", "FROM_NUMBER", "0101234");

        ContentInfo info = produce(s);

        assertEquals("/img/a.jpg", s.getProperty("MMS_ATTACH_PATH_1"));
        assertEquals("/img/b.jpg", s.getProperty("MMS_ATTACH_PATH_2"));
        assertEquals("2", s.getProperty("MMS_ATTACH_CNT"));
        // For MMS, FROM_NUMBER takes the sender slot that FROM_EMAIL fills for mail.
        assertEquals("0101234", info.getMailBody().getFromEmail());
        // No serialize flag is set here, so the token stays ${NAME} and the recipient key is plain
        // NAME.
        String text = info.getMailBody().getMailBody(recipient("NAME", "Kim"), null, s);
        // The text has no mail headers, and its tracking URL lacks the p_id, m_id and s_tp
        // parameters that the email URL carries.
        assertTrue(text.startsWith("Hi Kim <a href=\"http://localhost:8080/tracking?&&" + enc_LIST_TABLE("LT1")), text);
        assertTrue(text.contains("&URL=http://m.example/\">go</a>"), text);
        assertEquals(List.of("001|http://m.example/"),
                rows("SELECT CLICK_ID, LINK_URL FROM TMS_LINK_INFO WHERE POST_ID = 'AUTOTEST06'"));
    }
}
