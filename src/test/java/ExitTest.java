/*
 * Picks the fifth main-menu row on the title and checks that firing it sets screen state -1,
 * clears the MIDlet instance and stops the title music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest extends GameHarness {

	@Test
	public void exitEndsTheMidletAndItsMusic() throws Exception {
		for (int i = 0; i < 4; i++)
			press(DOWN);
		assertEquals(4, canvas.mainMenu.selectedIndex());
		press(FIRE);
		assertEquals(-1, WineBarCanvas.screenState);
		assertNull(GameMidlet.instance);
		assertFalse(playing(canvas.titleMusic));
	}
}
