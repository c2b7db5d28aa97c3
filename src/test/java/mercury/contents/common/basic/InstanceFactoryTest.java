/*
 * Tests InstanceFactory's mapping from a type, state and kind to a class. init reads a <mapping>
 * element and registers each Instance's class under its type value and state. getInstance then
 * creates a new object on every call, either from three arguments or from a Properties with
 * SEND_TYPE and SEND_STATE. The keys use an IFTEST prefix, apart from the O, 00 and MASS, 00
 * lookups, which use the mapping present after TestEnv's init.
 */
package mercury.contents.common.basic;

import static mercury.contents.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import mercury.contents.common.message.SimpleMessage;
import mercury.contents.common.parser.FreemarkerBodyParser;
import mercury.contents.mass.webproducer.SingleRcptTrackingContentPD;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class InstanceFactoryTest {

    @BeforeAll
    static void start() throws Exception {
        // Runs TestEnv's init first, since the O/00 and MASS/00 lookups below need its mapping.
        init();
    }

    /**
     * Parses the text as UTF-8 bytes and returns the root <mapping> element that
     * InstanceFactory.init takes.
     */
    private static Element xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /** init registers a class under type_state_kind and getInstance makes a fresh one each call. */
    @Test
    void registersAndCreatesFreshInstances() throws Exception {
        // The Instance named "Message" under IFTEST01 and state ZZ is then fetched with kind 2, so
        // in the mapping the name Message corresponds to kind 2.
        InstanceFactory.init(xml("<mapping><type value=\"IFTEST01\" state=\"ZZ\">"
                + "<Instance name=\"Message\" class=\"mercury.contents.common.message.SimpleMessage\"/></type></mapping>"));
        Object first = InstanceFactory.getInstance("IFTEST01", "ZZ", (short) 2);
        assertInstanceOf(SimpleMessage.class, first);
        // A second call with the same key must give a different object, so nothing is shared
        // between callers.
        assertNotSame(first, InstanceFactory.getInstance("IFTEST01", "ZZ", (short) 2));
    }

    /** An unregistered key, or a kind other than 1, 2, 3, 5, is refused. */
    @Test
    void refusesUnknownKeyAndKind() {
        assertThrows(RuntimeException.class, () -> InstanceFactory.getInstance("IFTEST02", "ZZ", (short) 2));
        // O/00 is registered, yet kind 4 is still refused.
        assertThrows(RuntimeException.class, () -> InstanceFactory.getInstance("O", "00", (short) 4));
    }

    /** The Properties form keys SEND_STATE first, as the shipped mapping and the defaults expect. */
    @Test
    void propertiesFormPutsSendStateFirst() throws Exception {
        // MASS/00 with kind 5 yields SingleRcptTrackingContentPD, and O/00 with kind 1 yields
        // FreemarkerBodyParser.
        assertInstanceOf(SingleRcptTrackingContentPD.class,
                InstanceFactory.getInstance(props("SEND_TYPE", "MASS", "SEND_STATE", "00"), (short) 5));
        assertInstanceOf(FreemarkerBodyParser.class,
                InstanceFactory.getInstance(props("SEND_TYPE", "O", "SEND_STATE", "00"), (short) 1));
        // With the two values swapped the key is unmapped and the call throws, so each property is
        // read by its own name.
        assertThrows(RuntimeException.class,
                () -> InstanceFactory.getInstance(props("SEND_TYPE", "00", "SEND_STATE", "MASS"), (short) 5));
    }

    /** A class that fails to load stops init, keeping the entries registered before it. */
    @Test
    void badClassStopsInitKeepingEarlierEntries() {
        // The first type element is registered before the second fails with
        // ClassNotFoundException, and init lets that exception propagate.
        assertThrows(ClassNotFoundException.class, () -> InstanceFactory.init(xml("<mapping>"
                + "<type value=\"IFTEST03\" state=\"A\"><Instance name=\"Message\" class=\"mercury.contents.common.message.SimpleMessage\"/></type>"
                + "<type value=\"IFTEST03\" state=\"B\"><Instance name=\"Message\" class=\"no.such.Klass\"/></type></mapping>")));
        assertDoesNotThrow(() -> InstanceFactory.getInstance("IFTEST03", "A", (short) 2));
        // IFTEST03/B was never registered, because its class failed to load.
        assertThrows(RuntimeException.class, () -> InstanceFactory.getInstance("IFTEST03", "B", (short) 2));
    }
}
