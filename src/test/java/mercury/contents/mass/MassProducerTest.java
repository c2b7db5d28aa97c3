/*
 * Runs MASS and BULK producers on small HTML pages and checks three results: the rows in the
 * tracking and research tables, the work file saved under CONTENT, and the mail body rendered for
 * a recipient. run writes the page, builds schedule properties with tracking and click tracking
 * on, merges any extra pairs and produces. The expected URLs are built from the same enc_ helpers
 * and token order the producer must follow. Any change to a key, to the order or to a separator
 * therefore fails a contains check.
 */
package mercury.contents.mass;

import static mercury.contents.TestEnv.*;
import static mercury.contents.common.util.TrackingInfoConvertor.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MassProducerTest {

    /**
     * Every expected tracking link starts with this base, so it has to match the tracking URL in
     * the settings that init loads.
     */
    static final String TRACKING = "http://localhost:8080/tracking?";
    /**
     * This is the form the tracking URL takes in the saved file, before per-recipient placeholders
     * are filled. In mail() output they come out empty, which gives TRACKING +
     * "&&p_id=&m_id=&s_tp=&".
     */
    static final String RAW = TRACKING + "${enc_mid}&${enc_s_type}&p_id=${real_p_id}&m_id=${m_id}&s_tp=${s_type}&";

    @BeforeAll
    static void start() throws Exception {
        init();
    }

    /** Runs the producer of type/state for POST_ID id on content html, with extra key, value pairs. */
    static ContentInfo run(String type, String state, String id, String html, String... kv) throws Exception {
        // The page is written under mass/ so the CONTENT property can point at it by that relative
        // path.
        file("mass/" + id + ".html", html);
        Properties p = props("SEND_TYPE", type, "SEND_STATE", state, "POST_ID", id, "CHANNEL_TYPE", "EM",
                "CONTENT", "mass/" + id + ".html", "CONTENT_TYPE", "H", "SUBJECT", "S",
                "FROM_EMAIL", "f@x.y", "FROM_NAME", "F", "LIST_TABLE", "LTM", "CLOSE_DATE", "20991231",
                "TRACKING_YN", "Y", "CLICK_YN", "Y");
        // The extra pairs go in after the defaults, so a pair can override a default as well as
        // add a key.
        p.putAll(props(kv));
        return produce(p);
    }

    /** The encoded part of the mass tracking URL of POST_ID id, as it ends before the kind. */
    static String url(String id) {
        // In a mass URL the encoded part holds the LIST_TABLE, POST_ID and CLOSE tokens, each
        // followed by &. Callers then append the KIND token and, for clicks, the CID token. Bulk
        // URLs use a different order.
        return enc_LIST_TABLE("LTM") + "&" + enc_MAIL_ID(id) + "&" + enc_CLOSE("20991231") + "&";
    }

    static String saved(ContentInfo info) throws Exception {
        // After a run, CONTENT names the saved work file behind a seven-character prefix, which
        // substring(7) drops before the file is read.
        return Files.readString(Path.of(info.getScheduleInfo().getProperty("CONTENT").substring(7)));
    }

    static String mail(ContentInfo info, String... kv) throws Exception {
        // Renders the body with the recipients' kv values and the run's own schedule properties,
        // passing null as the middle argument.
        return info.getMailBody().getMailBody(recipient(kv), null, info.getScheduleInfo());
    }

    /** Links tracked with WEBTRACK, old rows replaced, id summary stored, iframe and open image before </body. */
    @Test
    void massTracking() throws Exception {
        // A stale row with CLICK_ID 999 is seeded first; the expected rows lack it, so the run
        // must replace existing link rows for the POST_ID.
        sql("INSERT INTO TMS_TRACKING_LINK (POST_ID, CLICK_ID) VALUES ('MASSTEST01', '999')");
        ContentInfo info = run("MASS", "00", "MASSTEST01", "<html><body><a href=\"http://s.example/n\">N</a>"
                + "<a href=\"http://s.example/p?ecpid=111\">A</a><a href=\"http://s.example/q?hi_prdid=222&x=1\">B</a>"
                + "<a href=\"http://s.example/r?planseq=333\">C</a><a href=\"http://s.example/d?src=mail&ecpid=444&u=1\">D</a>"
                + "<a href=\"mailto:m@x.y\">M</a></body></html>",
                "WEB_TRACKING_FLAG", "Y", "DUR_YN", "Y", "OPEN_YN", "Y");

        // Click ids run 001 to 005 in page order, and the mailto link gets no row. The last column
        // is true when the URL carries ecpid or hi_prdid, planseq when it carries planseq, and
        // false otherwise. For example, ecpid=444 counts even though it is not the first
        // parameter.
        assertEquals(List.of("001|LTM|N|http://s.example/n|false", "002|LTM|A|http://s.example/p?ecpid=111|true",
                "003|LTM|B|http://s.example/q?hi_prdid=222&x=1|true", "004|LTM|C|http://s.example/r?planseq=333|planseq",
                "005|LTM|D|http://s.example/d?src=mail&ecpid=444&u=1|true"),
                rows("SELECT CLICK_ID, LIST_TABLE, CLICK_DESC, LINK_URL, LINK_URL_GUME_YN FROM TMS_TRACKING_LINK"
                        + " WHERE POST_ID = 'MASSTEST01' ORDER BY CLICK_ID"));
        // Each id sits between bars, and the three columns are joined with #. So ecpid 111 and 444
        // give |111||444|, and the single hi_prdid and planseq give |222| and |333|.
        assertEquals(List.of("|111||444|#|222|#|333|"), rows("SELECT GUME_ID_ECPID || '#' || GUME_ID_HI_PRDID || '#' ||"
                + " GUME_ID_PLANSEQ FROM TMS_TRACKING_SUMMARY WHERE POST_ID = 'MASSTEST01'"));

        // No m_id or similar values are given here, so the placeholders render empty.
        String url = TRACKING + "&&p_id=&m_id=&s_tp=&" + url("MASSTEST01");
        String mail = mail(info, "FIELD1", "ab", "FIELD2", "cd");
        // WEB_TRACKING_FLAG Y makes WEBTRACK the recipient's FIELD1 and FIELD2 joined, so ab and
        // cd give abcd. It is followed by c_id and the original URL, which is not encoded.
        assertTrue(mail.contains("<a href=\"" + url + enc_KIND("C") + "&" + enc_CID("002")
                + "&WEBTRACK=abcd&c_id=002&URL=http://s.example/p?ecpid=111\">A</a>"), mail);
        assertTrue(mail.contains("<a href=\"mailto:m@x.y\">M</a>"));
        int end = mail.indexOf("</body>");
        int open = mail.indexOf("<img src=\"" + url + enc_KIND("O") + "\" width=1 height=1>");
        int dur = mail.indexOf("<iframe src=\"" + url + enc_KIND("D") + "\"");
        // The open image and the duration iframe must both land before </body>, not after it.
        assertTrue(open > 0 && dur > 0 && open < end && dur < end, mail);
    }

    /** A research form is rewritten and stored; a web poll is rewritten and not stored. */
    @Test
    void researchAndWebPoll() throws Exception {
        // ${map_re} inside the form marks a research form. The link takes click id 001 and the
        // form's marker field 002, so the answers start at 003.
        ContentInfo info = run("MASS", "00", "MASSTEST02", "<html><body><a href=\"http://s.example/\">L</a><form>"
                + "<input type=radio name=q1 value=A><input type=radio name=q1 value=B><input type=text name=q2>"
                + "${map_re}</form></body></html>");

        // Q_TYPE is 4 for radio and 1 for text, and a text answer is stored as ZZZZZ because it
        // has no fixed value.
        assertEquals(List.of("003|q1(A) : RADIO BOX|q1|A|4", "004|q1(B) : RADIO BOX|q1|B|4", "005|q2() : TEXT|q2|ZZZZZ|1"),
                rows("SELECT CLICK_ID, CLICK_DESC, Q_NO, ANSWER_B, Q_TYPE FROM TMS_RESEARCH_INFO"
                        + " WHERE POST_ID = 'MASSTEST02' ORDER BY CLICK_ID"));
        assertEquals(List.of("Y"), rows("SELECT RESEARCH_YN FROM TMS_RESEARCH_CONTENT WHERE POST_ID = 'MASSTEST02'"));
        String mail = mail(info, "m_id", "M7");
        // The original form tag is replaced by one that posts to the research URL, with m_id
        // filled from the recipient's M7.
        assertTrue(mail.contains("<form method=\"post\" action=\"http://localhost:8080/research?p_id=MASSTEST02&m_id=M7\">"
                + "\r\n<input type=\"hidden\" name=\"emsinfo_2\" value=\"-1\">"), mail);
        assertTrue(mail.contains("name=\"emsinfo_4\" value=\"4_q1_B\""), mail);
        assertTrue(mail.contains("<input type=\"submit\" value=\"Send\">\r\n</form>"), mail);

        // ${map_link} marks a web poll instead. Its form posts to webpoll with the encoded close
        // date, and neither research table may get rows.
        info = run("MASS", "00", "MASSTEST03", "<html><body><form><input type=radio name=p value=X>${map_link}"
                + "</form></body></html>");

        String poll = saved(info);
        assertTrue(poll.contains("webpoll?p_id=MASSTEST03&close=" + enc_CLOSE("20991231") + "\">"), poll);
        assertTrue(poll.contains("name=\"emsinfo_2\" value=\"4_p_X\""), poll);
        assertTrue(poll.contains("<input type=\"submit\" value=\"Vote\">") && !poll.contains("${map_link}"), poll);
        assertTrue(rows("SELECT * FROM TMS_RESEARCH_INFO WHERE POST_ID = 'MASSTEST03'").isEmpty());
        assertTrue(rows("SELECT * FROM TMS_RESEARCH_CONTENT WHERE POST_ID = 'MASSTEST03'").isEmpty());
    }

    /** WEB_TRACKING_INCLUDE goes first; iframe and open image before </body, else at the very end. */
    @Test
    void webTrackingInclude() throws Exception {
        // The include itself contains a literal </body> inside a script, so the tracking tags must
        // go before the page's own </body> and not before this one.
        String inc = "<script>inc('</body>')</script>";
        String end = "\" width=1 height=1></div>";
        String text = saved(run("MASS", "00", "MASSTEST04", "Hi <a href=\"http://s.example/\">x</a>",
                "WEB_TRACKING_INCLUDE", inc, "DUR_YN", "Y", "OPEN_YN", "Y"));
        assertTrue(text.startsWith(inc + "Hi <a href=\"" + RAW + url("MASSTEST04") + enc_KIND("C")), text);
        // This page has no </body>, so the iframe and then the hidden open image are appended at
        // the very end, with the placeholders still unfilled.
        assertTrue(text.endsWith("</iframe>\r\n<div style=\"display:none\"><img src=\"" + RAW + url("MASSTEST04")
                + enc_KIND("O") + end), text);

        text = saved(run("MASS", "00", "MASSTEST05", "<body>Hi</body>", "WEB_TRACKING_INCLUDE", inc,
                "DUR_YN", "Y", "OPEN_YN", "Y"));
        // When </body> exists, the hidden image comes before the iframe and both precede the
        // closing tag.
        assertTrue(text.startsWith(inc + "<body>Hi<div style=\"display:none\"><img src=\""), text);
        assertTrue(text.endsWith(end + "\r\n<iframe src=\"" + RAW + url("MASSTEST05") + enc_KIND("D")
                + "\" frameborder=\"0\" width=\"1\" height=\"1\"></iframe>\r\n</body>"), text);
    }

    /** Resends rewrite links but keep old link rows and write no link or research rows. */
    @Test
    void resendWritesNoRows() throws Exception {
        for (String type : new String[] {"MASS", "BULK"}) {
            // MASS uses POST_ID MASSTEST06 and BULK uses MASSTEST07, so their rows stay apart.
            String id = "MASSTEST0" + (type.equals("MASS") ? "6" : "7");
            // The stale 999 row must be the only link row after the resend, which shows the resend
            // neither deletes nor inserts rows.
            sql("INSERT INTO TMS_TRACKING_LINK (POST_ID, CLICK_ID) VALUES ('" + id + "', '999')");
            String text = saved(run(type, "RESEND", id, "<html><body><a href=\"http://s.example/\">L</a>"
                    + "<form><input type=text name=q>${map_re}</form></body></html>"));

            // The resend still rewrites the link into a tracking URL that ends with the original
            // address.
            assertTrue(text.contains(enc_MAIL_ID(id) + "&") && text.contains("&URL=http://s.example/\">L</a>"), text);
            assertEquals(List.of("999"), rows("SELECT CLICK_ID FROM TMS_TRACKING_LINK WHERE POST_ID = '" + id + "'"));
            assertTrue(rows("SELECT * FROM TMS_TRACKING_SUMMARY WHERE POST_ID = '" + id + "'").isEmpty());
            assertTrue(rows("SELECT * FROM TMS_RESEARCH_INFO WHERE POST_ID = '" + id + "'").isEmpty());
        }
    }

    /** Test sends use the test tracking URL and the test work file id. */
    @Test
    void testSends() throws Exception {
        String html = "<html><body><a href=\"http://s.example/\">L</a></body></html>";
        ContentInfo info = run("MASS", "TEST", "MASSTEST08", html);
        // Test sends write to POST_ID_o_test.contents for MASS and POST_ID_b_test.contents for
        // BULK.
        assertTrue(info.getScheduleInfo().getProperty("CONTENT").endsWith("/MASSTEST08_o_test.contents"));
        assertTrue(saved(info).contains(url("MASSTEST08") + enc_KIND("C")));

        info = run("BULK", "TEST", "MASSTEST09", html);
        assertTrue(info.getScheduleInfo().getProperty("CONTENT").endsWith("/MASSTEST09_b_test.contents"));
        // For a bulk test, MAIL_ID carries POST_ID, list table and T joined by _. The URL has no
        // LIST_TABLE token, and the send type is BULK_TEST.
        assertTrue(saved(info).contains(TRACKING + enc_MAIL_ID("MASSTEST09_LTM_T") + "&"
                + enc_CLOSE("20991231") + "&" + enc_SEND_TYPE("BULK_TEST") + "&" + enc_KIND("C")), saved(info));
    }

    /** Bulk tracking URL with send type BULK, link rows stored, duration and open tracking before </body>. */
    @Test
    void bulkTracking() throws Exception {
        ContentInfo info = run("BULK", "00", "MASSTEST10", "<html><body>Hi ${NAME} <a href=\"http://b.example/\">B</a>"
                + "<a href=\"mailto:m@x.y\">M</a></body></html>", "DUR_YN", "Y", "OPEN_YN", "Y");

        assertEquals(List.of("001|LTM|B|http://b.example/|false"), rows("SELECT CLICK_ID, LIST_TABLE, CLICK_DESC,"
                + " LINK_URL, LINK_URL_GUME_YN FROM TMS_TRACKING_LINK WHERE POST_ID = 'MASSTEST10'"));
        // Unlike mass, the bulk URL holds MAIL_ID, CLOSE and SEND_TYPE with no LIST_TABLE token.
        String url = TRACKING + enc_MAIL_ID("MASSTEST10") + "&" + enc_CLOSE("20991231") + "&"
                + enc_SEND_TYPE("BULK") + "&";
        String mail = mail(info, "NAME", "Kim");
        assertTrue(mail.contains("Hi Kim <a href=\"" + url + enc_KIND("C") + "&" + enc_CID("001")
                + "&URL=http://b.example/\">B</a><a href=\"mailto:m@x.y\">M</a>"), mail);
        int end = mail.indexOf("</body>");
        int open = mail.indexOf("<img src=\"" + url);
        int dur = mail.indexOf("<iframe src=\"" + url);
        // Here the expected order is open image, then iframe, then </body>.
        assertTrue(open > 0 && dur > open && end > dur, mail);
        // Both tags share the same URL prefix, so the KIND token is looked for within each tag's
        // span to tell them apart.
        assertTrue(mail.substring(open, end).contains(enc_KIND("O"))
                && mail.substring(dur, end).contains(enc_KIND("D")), mail);
    }
}
