/*
 * Checks the TrackingInfoConvertor token helpers and LinkContent. Each enc_ helper must give the
 * Base64 of KEY=value in UTF-8, and decode must give the text back. LinkContent must pad its
 * numeric id and rewrite the href of its markup while keeping the markup it was given.
 */
package mercury.contents.common.util;

import static mercury.contents.TestEnv.*;
import static mercury.contents.common.util.TrackingInfoConvertor.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TrackingTokenTest {

    @BeforeAll
    static void start() throws Exception {
        init();
    }

    /** Every enc_ token is the Base64 of KEY=value, and decode gives it back. */
    @Test
    void tokensEncodeKeyAndValue() throws Exception {
        // The accented value checks that non-ASCII text survives the UTF-8 round trip, and encode
        // with no key gives the Base64 of the bare text.
        String[][] cases = {{enc_MAIL_ID("TRACKTOK1"), "POST_ID=TRACKTOK1"}, {enc_MEMBER_ID("m\u00e9"), "M_ID=m\u00e9"},
            {enc_CLOSE("20991231"), "TC=20991231"}, {enc_CID("C1"), "CID=C1"}, {enc_KIND("C"), "KIND=C"},
            {enc_SEND_TYPE("MASS"), "STYPE=MASS"}, {enc_LIST_TABLE("T_LOG"), "LIST_TABLE=T_LOG"},
            {enc_SERVER_ID("7"), "SERVER_ID=7"}, {encode("plain"), "plain"}};
        for (String[] c : cases) {
            assertEquals(c[1], new String(Base64.getDecoder().decode(c[0]), "UTF-8"));
            assertEquals(c[1], decode(c[0]));
        }
    }

    /** Link ids are padded to three digits, and the href switch leaves the rest and the original alone. */
    @Test
    void linkIdAndHrefSwitch() {
        // 7 becomes 007 while 1234 keeps all four digits, so padding only sets a minimum width of
        // three.
        assertEquals("007", new LinkContent(7, null, "Go", "u", "m").getID());
        assertEquals("1234", new LinkContent(1234, null, "Go", "u", "m").getID());
        String markup = "<a class=\"b\" HREF='http://old/x' target=_blank><b>Go</b></a>";
        LinkContent link = new LinkContent(3, null, "Go", "http://old/x", markup);
        // The single-quoted uppercase HREF turns into a double-quoted one, while the class, the
        // unquoted target and the inner markup stay unchanged.
        assertEquals("<a class=\"b\" HREF=\"http://t/1\" target=_blank><b>Go</b></a>", link.getLinkConvert("http://t/1"));
        // A second call with another URL must start from the untouched markup, not from the result
        // of the first call.
        assertEquals("<a class=\"b\" HREF=\"http://t/2\" target=_blank><b>Go</b></a>", link.getLinkConvert("http://t/2"));
        assertEquals(markup, link.toString());
    }
}
