package mercury.contents.common.parser;

import static mercury.contents.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import mercury.contents.common.basic.InstanceFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BodyParserTest {

    @BeforeAll
    static void start() throws Exception {
        init();
    }

    /** Base64 as the parsers write it: 76-character CRLF lines, ending with CRLF. */
    static String b64(byte[] b) {
        return Base64.getMimeEncoder().encodeToString(b) + "\r\n";
    }

    static BodyParser parser(String type, String state) throws Exception {
        return (BodyParser) InstanceFactory.getInstance(type, state, (short) 1);
    }

    /** The mapped template parser loads its file URL and renders each recipient, missing values empty. */
    @Test
    void rendersTemplateFilePerRecipient() throws Exception {
        BodyParser p = parser("AUTO", "00");
        p.setContents("file://" + file("bodyparser/t.html", "Hi ${NAME}!${NOPE}"));
        assertEquals("Hi Kim!", p.convert(recipient("NAME", "Kim"), null, null));
        assertEquals("Hi Lee!", p.convert(Map.of("NAME", "Lee"), null, null));
    }

    /** The attachment named by a recipient field is that file's Base64, each convert its own. */
    @Test
    void dynamicAttachFollowsRecipientField() throws Exception {
        String a = "A".repeat(100) + "\u00e9", b = "bb";
        BodyParser p = parser("ATTACH", "D");
        p.setContents("FILE_AT");
        assertEquals(b64(a.getBytes("UTF-8")), p.convert(recipient("FILE_AT", file("bodyparser/a.txt", a)), null, null));
        assertEquals(b64(b.getBytes()), p.convert(Map.of("FILE_AT", file("bodyparser/b.txt", b)), null, null));
        assertThrows(RuntimeException.class, () -> p.convert(recipient("OTHER", "x"), null, null));
    }

    /** A fixed file attachment is read once as Base64 under its file name; a missing file throws. */
    @Test
    void binaryAttachReadsFile() throws Exception {
        byte[] bytes = new byte[200];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        String path = DIR.resolve("bodyparser/pic.bin").toString();
        Files.createDirectories(DIR.resolve("bodyparser"));
        Files.write(DIR.resolve("bodyparser/pic.bin"), bytes);
        BodyParser p = parser("ATTACH", "O");
        p.setContents(path);
        assertEquals(b64(bytes), p.getContents());
        assertEquals(b64(bytes), p.convert(recipient(), null, null));
        assertEquals("pic.bin", p.getName());
        assertThrows(Exception.class, () -> new BinaryAttachBodyParser().setContentsAttach(path + ".missing"));
    }

    /** The string parser gives its fixed text to anyone; the null parser refuses to convert. */
    @Test
    void fixedAndNullParsers() throws Exception {
        StringBodyParser s = new StringBodyParser();
        s.setContents("fixed ${NAME}");
        assertEquals("fixed ${NAME}", s.convert(recipient("NAME", "Kim"), null, null));
        assertThrows(RuntimeException.class, () -> new NullBodyParser().convert(recipient(), null, null));
    }
}
