/*
 * Sets stamina 0 and mood 1. It then checks that mood runs out, that the game-over screen 102
 * keeps the bar's track playing, and that fire returns to the title with the track stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest extends GameHarness {

	@Test
	public void noStaminaAndNoMoodEndTheGameAndAKeyReturnsToTheTitle() throws Exception {
		newGame("max");
		player().stamina = 0;
		player().mood = 1;
		waitForState(102);
		assertEquals(0, player().mood);
		waitFor("the game over screen", () -> canvas.gameOverTimer > 5);
		assertTrue("the bar's track plays on the game over screen", playing(canvas.musicOne));
		press(FIRE);
		waitForState(101);
		assertFalse("the bar's track stops on the title", playing(canvas.musicOne));
	}
}
