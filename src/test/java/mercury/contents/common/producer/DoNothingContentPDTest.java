/*
 * Checks that a run with send type O and state NONE finishes without throwing and yields null,
 * once the shared test environment has been set up.
 */
package mercury.contents.common.producer;

import static mercury.contents.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DoNothingContentPDTest {

    @BeforeAll
    static void start() throws Exception {
        init();
    }

    /** The no-op producer runs and gives no content. */
    @Test
    void runsAndGivesNoContent() throws Exception {
        assertNull(produce(props("SEND_TYPE", "O", "SEND_STATE", "NONE", "POST_ID", "NOTHING01")));
    }
}
