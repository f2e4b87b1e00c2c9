/*
 * Plain JUnit tests, without Robolectric, of three text helpers. XML is parsed and written back
 * unchanged, a UTF-8 stream is read whole, and the default time zone becomes an offset code.
 */
package com.lanmetra.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.junit.Test;

/** Text through the utilities: XML written back, a stream read whole, the time zone code. */
public class UtilitiesTest {

    @Test
    public void xmlWrittenBackKeepsEscapesAndComments() throws Exception {
        String xml = "<p>a &amp; b &lt; c<!-- note --></p>";
        // The output must equal the input, so &amp; and &lt; stay escaped and the comment node
        // survives.
        assertEquals(xml, XmlParser.nodeToString(XmlParser.parseXml(xml).getDocumentElement()));
    }

    @Test
    public void aCharacterAcrossTheBufferEdgeStaysWhole() throws Exception {
        // 4095 one-byte characters put the two UTF-8 bytes of é at offsets 4095 and 4096, on
        // either side of a 4096-byte boundary.
        String text = "x".repeat(4095) + "é";
        assertEquals(text, FileUtil.readStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void aZoneAheadOfUtcGetsAPlusAndFourDigits() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
            assertEquals("+0500", DeviceUtils.getTimezoneOffsetCode());
        } finally {
            // The default zone is JVM-wide. Restoring it in finally keeps later tests unaffected
            // even when the assertion fails.
            TimeZone.setDefault(zone);
        }
    }
}
