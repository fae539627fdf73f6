/*
 * Checks, with one small document, that each plist element becomes the expected Java type, and
 * that input which is not a property list throws IOException.
 */
package jp.selmetia.app.Selmetia0015;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlistParserTest {
    private static Object parse(String xml) throws IOException {
        return new PlistParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsEachTypeAndRefusesWhatIsNoPropertyList() throws IOException {
        Map<?, ?> dict = (Map<?, ?>)parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>a</key><array><string>x</string><integer>3</integer><real>0.5</real><true/><false/><dict/></array>"
                + "<key>b</key><string></string></dict></plist>");
        // 3L and 0.5 show that integer becomes Long and real Double; the empty dict equals
        // Map.of() because map equality compares entries only.
        assertEquals(Arrays.asList("x", 3L, 0.5, true, false, Map.of()), dict.get("a"));
        assertEquals("", dict.get("b"));

        // "sos" is not XML, so the first nextTag throws and parse wraps the error.
        assertThrows(IOException.class, () -> parse("sos"));
    }
}
