/*
 * Checks that ResourceLoader finds entries of "/1.pak" by path, and that each call answers a
 * missing entry in its own way: a negative index, null for an image, or an IOException for a
 * stream.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class ResourceLoaderTest extends GameHarness {

	@Test
	public void entriesAreFoundByPathAndMissingOnesAnswerAsTheCallersExpect() throws Exception {
		ResourceLoader pack = new ResourceLoader("/1.pak", true);
		assertTrue(pack.findEntry("/1.s") >= 0);
		// The text keeps its CRLF line ends, so the 14 characters stop just after the second
		// "\r\n".
		assertEquals("H\r\n31,/t.png\r\n", pack.readText("/1.s").substring(0, 14));
		assertEquals(8, pack.loadBytes("/1.m")[0]);
		assertEquals(64, pack.loadImage("/t.png").getWidth());
		// A prefix of non-ASCII characters checks that readText decodes more than ASCII.
		assertTrue(pack.readText("/spr4.s").startsWith("h白领,"));
		assertTrue(pack.findEntry("/nothing.s") < 0);
		assertNull(pack.loadImage("/nothing.png"));
		try {
			pack.openStream("/nothing.mid");
			fail("a missing track must throw");
		} catch (IOException expected) {
		}
	}
}
