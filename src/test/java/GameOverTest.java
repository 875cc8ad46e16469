import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest extends GameHarness {

	@Test
	public void noStaminaAndNoMoodEndTheGameAndAKeyReturnsToTheTitle() throws Exception {
		newGame("max", 3);
		player().stamina = 0;
		player().mood = 1;
		waitForState(102);
		assertEquals(0, player().mood);
		waitFor("the game over screen", () -> canvas.gameOverTimer > 5);
		press(FIRE);
		waitForState(101);
	}
}
