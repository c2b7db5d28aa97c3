/*
 * Exercises two kinds of producer run, both chosen by SEND_TYPE and SEND_STATE. SMS sends render
 * their body from SMS_MSG and take their return path from CALLBACK. The O/SEARCH run looks up an
 * info registered under a POST_ID. The search test registers an SMS info first and expects the
 * same instance back on each look-up until ContentInfoManager.destroy(). After that it expects a
 * fresh instance with the same values.
 */
package mercury.contents.common.producer;

import static mercury.contents.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SearchAndSmsProducerTest {

    @BeforeAll
    static void start() throws Exception {
        init();
    }

    /**
     * SMS_MSG holds the placeholders ${NAME} and ${CODE}, which are filled from the recipient
     * values passed when the body is rendered.
     */
    static Properties sms(String state, String id) {
        return props("SEND_TYPE", "SMS", "SEND_STATE", state, "POST_ID", id, "SMS_MSG", "Hi ${NAME}, code ${CODE}",
                "CALLBACK", "0212345678");
    }

    /** The look-up producer finds a registered info by POST_ID, in memory and, after destroy, from XML. */
    @Test
    void searchFindsRegisteredInfo() throws Exception {
        ContentInfoManager.registContentInfo(produce(sms("00", "SRCHTEST01")));
        Properties search = props("SEND_TYPE", "O", "SEND_STATE", "SEARCH", "POST_ID", "SRCHTEST01");

        ContentInfo found = produce(search);
        // A second look-up with the same properties must return the very instance held in memory,
        // not a rebuilt one.
        assertSame(found, produce(search));
        assertEquals("SRCHTEST01", found.getID());

        ContentInfoManager.destroy();
        // Once destroy has dropped the in-memory copy, the look-up must produce a different
        // instance that still carries the stored callback number and message.
        ContentInfo read = produce(search);
        assertNotSame(found, read);
        assertEquals("0212345678", read.getReturnPath());
        String mail = read.getMailBody().getMailBody(recipient("NAME", "Kim", "CODE", "42"), null, search);
        assertTrue(mail.contains("Hi Kim, code 42"), mail);
    }

    /** A POST_ID with no registered info fails the run. */
    @Test
    void searchWithoutInfoFails() {
        Exception e = assertThrows(Exception.class,
                () -> produce(props("SEND_TYPE", "O", "SEND_STATE", "SEARCH", "POST_ID", "SRCHTEST99")));
        assertTrue(e.getMessage().contains("CONTENT INFO IS NOT REGIST"), e.getMessage());
    }

    /** SMS and SMS test sends: the body renders SMS_MSG with the recipient's values; return path CALLBACK. */
    @Test
    void smsContent() throws Exception {
        for (String state : new String[] {"00", "TEST"}) {
            Properties s = sms(state, "SRCHTEST_" + state);
            ContentInfo info = produce(s);

            assertEquals("SRCHTEST_" + state, info.getID());
            assertEquals("0212345678", info.getReturnPath());
            assertEquals("Hi Kim, code 42",
                    info.getMailBody().getMailBody(recipient("NAME", "Kim", "CODE", "42"), null, s));
        }
    }
}
