/*
 * Drives ResearchModifier, WebResearchModifier and WebPollModifier directly, each with properties
 * and a starting click number. The tests then read getModify and the per-answer metadata the
 * modifier holds as a list. process returns false when the page has no form token. When it finds
 * one, the form tag becomes a post to the research, webresearch or webpoll URL. Hidden emsinfo_N
 * fields follow it, numbered from the start value plus one, and a submit button goes before
 * </form>.
 */
package mercury.contents.mass.research;

import static mercury.contents.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import mercury.contents.common.util.TrackingInfoConvertor;
import mercury.contents.mass.webpoll.WebPollMetaData;
import mercury.contents.mass.webpoll.WebPollModifier;
import mercury.contents.mass.webresearch.WebResearchMetaData;
import mercury.contents.mass.webresearch.WebResearchModifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SurveyFormTest {

    @BeforeAll
    static void start() throws Exception {
        init();
    }

    static String hidden(int n, String value) {
        // Each expected hidden field ends with CRLF, matching the line breaks in the rewritten
        // form.
        return "<input type=\"hidden\" name=\"emsinfo_" + n + "\" value=\"" + value + "\">\r\n";
    }

    /** A survey form gets the form tag, the marker, one hidden field and one entry per answer. */
    @Test
    void rewritesSurveyForm() throws Exception {
        ResearchModifier m = new ResearchModifier(props("POST_ID", "SURVEYF01"));
        String html = "<p>Q</p><form action=x><input type=radio name=r value=A><input name=t>"
                + "<input type=hidden name=h value=1><input type=SUBMIT name=s><input type=radio name=r value=B>"
                + "<textarea name=ta></textarea><input type=checkbox name=c value=Y>"
                + "<select name=s1><option value=v1>One<option>Two</select>${map_re}</form><p>end</p>";
        // The start number is 0, so the marker field takes 1 and the answers take 2 onward.
        assertTrue(m.process(html, 0));
        String out = m.getModify();
        // Type codes are 1 for text (including an untyped input), 2 for textarea, 3 for checkbox,
        // 4 for radio and 5 for select options. An option with no value uses its text, so the
        // second option gives Two. The hidden and submit inputs get no field, and radio B still
        // follows A in page order.
        assertTrue(out.startsWith("<p>Q</p><form method=\"post\" action=\"http://localhost:8080/research?p_id=SURVEYF01&m_id=${m_id}\">\r\n"
                + hidden(1, "-1") + hidden(2, "4_r_A") + hidden(3, "4_r_B") + hidden(4, "1_t_") + hidden(5, "2_ta_")
                + hidden(6, "3_c_Y") + hidden(7, "5_s1_v1") + hidden(8, "5_s1_Two") + "<input type=radio"), out);
        // The submit button goes just before </form>, the token is removed, and text after the
        // form is kept.
        assertTrue(out.endsWith("</select><input type=\"submit\" value=\"Send\">\r\n</form><p>end</p>"), out);
        assertFalse(out.contains("action=x"), out);
        List<String> meta = new ArrayList<>();
        for (Object o : m) {
            ResearchMetaData d = (ResearchMetaData) o;
            meta.add(d.getClickId() + ":" + d.getType() + ":" + d.getName() + ":" + d.getValue());
        }
        // Metadata repeats the fields in the same order and click ids, but text and textarea
        // values become ZZZZZ.
        assertEquals(List.of("002:4:r:A", "003:4:r:B", "004:1:t:ZZZZZ", "005:2:ta:ZZZZZ", "006:3:c:Y",
                "007:5:s1:v1", "008:5:s1:Two"), meta);
    }

    /** No token gives false; forms without it are kept, an unclosed one as is; a page without a form gets its body wrapped. */
    @Test
    void surveyTokenFormsAndWrapping() throws Exception {
        ResearchModifier m = new ResearchModifier(props("POST_ID", "SURVEYF02"));
        // Without the token nothing is rewritten, and getModify stays null.
        assertFalse(m.process("<form><input name=a></form>", 0));
        assertNull(m.getModify());
        String keep = "<form action=k><input name=a></form>";
        // Only the form holding the token is rewritten. With a start of 4, the marker takes 5 and
        // the single answer takes 6, so size is 1.
        assertTrue(m.process(keep + "<form action=y>${map_re}<input name=b></form>", 4));
        assertTrue(m.getModify().startsWith(keep + "<form method=\"post\""), m.getModify());
        assertTrue(m.getModify().contains(hidden(5, "-1") + hidden(6, "1_b_")), m.getModify());
        assertEquals(1, m.size());
        // A form with the token but no closing tag is left unchanged, yet process still returns
        // true.
        assertTrue(m.process("<p>a</p><form>${map_re}<input name=x>", 0));
        assertEquals("<p>a</p><form>${map_re}<input name=x>", m.getModify());
        // With no form, the body contents are wrapped in a new form, and a start of 9 puts the
        // marker at 10.
        assertTrue(m.process("<html><body>Q ${map_re}</body></html>", 9));
        assertTrue(m.getModify().startsWith("<html><body><form method=\"post\""), m.getModify());
        assertTrue(m.getModify().endsWith(hidden(10, "-1") + "Q <input type=\"submit\" value=\"Send\">\r\n</form></body></html>"),
                m.getModify());
    }

    /** A web survey gets the script before </head, its form tag and mapped field names. */
    @Test
    void rewritesWebResearchForm() throws Exception {
        WebResearchModifier m = new WebResearchModifier(props("POST_ID", "SURVEYF03"));
        // The uppercase ${MAP_RE} is still found, ${TMS_M_ID} becomes member_id, and the script
        // goes before </head>.
        assertTrue(m.process("<html><head></head><body><form><input name=q value=\"${TMS_M_ID}\">${MAP_RE}</form></body></html>", 0));
        String out = m.getModify();
        assertTrue(out.startsWith("<html><head><script src=\"http://localhost:8080/webresearch.js\"></script></head><body>"
                + "<form method=\"post\" action=\"http://localhost:8080/webresearch?p_id=SURVEYF03\">\r\n" + hidden(1, "-1")
                + hidden(2, "1_q_") + "<input name=q value=\"member_id\"><input type=\"submit\" value=\"Send\">"), out);
        assertEquals("002", ((WebResearchMetaData) m.get(0)).getClickId());
        assertEquals(1, m.size());
        // An unclosed form leaves the whole page unchanged, head script included.
        String open = "<html><head><script></script></head><body><form>${map_re}<input name=q></body></html>";
        assertTrue(m.process(open, 0));
        assertEquals(open, m.getModify());
    }

    /** A web poll form gets the vote button, in any casing and in an unclosed form, and the encoded close date, or the test token. */
    @Test
    void rewritesWebPollForm() throws Exception {
        // The second ${map_link} sits outside the form and must survive the rewrite.
        String html = "<form><input type=radio name=p value=1><input type=radio name=p value=2>${map_link}</form>${map_link}";
        WebPollModifier m = new WebPollModifier(props("POST_ID", "SURVEYF04", "SEND_STATE", "00", "CLOSE_DATE", "20991231"));
        // A start of 2 puts the marker at 3 and the answers at 4 and 5, so get(1) is click id 005.
        assertTrue(m.process(html, 2));
        assertTrue(m.getModify().startsWith("<form method=\"post\" action=\"http://localhost:8080/webpoll?p_id=SURVEYF04&close="
                + TrackingInfoConvertor.enc_CLOSE("20991231") + "\">\r\n" + hidden(3, "-1") + hidden(4, "4_p_1") + hidden(5, "4_p_2")),
                m.getModify());
        assertTrue(m.getModify().endsWith("<input type=\"submit\" value=\"Vote\">\r\n</form>${map_link}"), m.getModify());
        assertEquals("005", ((WebPollMetaData) m.get(1)).getClickId());
        // In the TEST state the close date stays the placeholder ${enc_t_close} and is not
        // encoded.
        WebPollModifier t = new WebPollModifier(props("POST_ID", "SURVEYF05", "SEND_STATE", "TEST", "CLOSE_DATE", "20991231"));
        assertTrue(t.process(html, 0));
        assertTrue(t.getModify().contains("&close=${enc_t_close}\">"), t.getModify());
        assertFalse(t.process("<form>no poll</form>", 0));
        assertTrue(t.process("<p>x</p><form><input type=radio name=p value=1>${MAP_LINK}</form>", 0));
        assertTrue(t.getModify().endsWith("<input type=\"submit\" value=\"Vote\">\r\n</form>"), t.getModify());
        // For an unclosed poll form the button goes right after the form tag, whereas the research
        // modifier leaves such a form as is.
        assertTrue(t.process("<p>x</p><form>${map_link}", 0));
        assertTrue(t.getModify().startsWith("<p>x</p><form><input type=\"submit\" value=\"Vote\">"), t.getModify());
    }
}
