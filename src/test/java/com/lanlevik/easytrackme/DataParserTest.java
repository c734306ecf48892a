/*
 * Checks DataParser's frame format on a JSON message whose text has a two-byte UTF-8 character. It
 * encodes and decodes the frame, reads the length from the header, and covers the two failure
 * answers of the length parser.
 */
package com.lanlevik.easytrackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataParserTest {

	@Test
	public void framesCarryTheUtf8LengthAndParseBack() throws Exception {
		byte[] frame = DataParser.Encode(new JSONObject().put("data", "Zoë")).getBytes(StandardCharsets.UTF_8);
		int length = DataParser.ParserPacketLength(frame, frame.length);
		// The parsed length leaves out 11 bytes of framing, so the rest of the frame is measured
		// in UTF-8 bytes, not characters.
		assertEquals(frame.length, length + 11);
		assertEquals("Zoë", DataParser.Decode(frame).getString("data"));
		// A header still arriving asks for more bytes; a broken one ends the connection.
		assertEquals(0, DataParser.ParserPacketLength(frame, 9));
		// Byte 8 lies inside the header, since nine bytes still count as incomplete. Changing it
		// makes both the length parser and Decode reject the frame.
		frame[8] = 'x';
		assertEquals(-1, DataParser.ParserPacketLength(frame, frame.length));
		assertNull(DataParser.Decode(frame));
	}
}
