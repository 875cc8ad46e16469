/*
 * Walks the player in venue 2 to the stage and runs the show once, which raises mood by one. It
 * then runs the show again in the same visit and checks that mood does not rise again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShowTest extends GameHarness {

	@Test
	public void theStageShowRaisesMoodOnceAVisit() throws Exception {
		newGame("liz");
		leaveVenue();
		pickVenue(60, 103);
		press(FIRE);
		awaitPlayIn(2);
		// Only actors[0] stays active.
		for (int i = 1; i < WineBarCanvas.actorCount; i++)
			WineBarCanvas.actors[i].active = false;
		holdUntil(RIGHT, "below the stage", () -> player().posX >= 50);
		holdUntil(UP, "the stage", () -> player().posY <= 2);
		int mood = player().mood;
		press(FIRE);
		waitForState(126);
		press(FIRE);
		// The 3600 ms pause comes before the press that ends the first show.
		Thread.sleep(3600);
		press(FIRE);
		assertEquals(11, WineBarCanvas.screenState);
		assertEquals(mood + 1, player().mood);
		press(UP);
		press(FIRE);
		waitForState(126);
		press(FIRE);
		assertEquals(11, WineBarCanvas.screenState);
		assertEquals(mood + 1, player().mood);
	}
}
