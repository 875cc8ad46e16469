/*
 * Puts another Form in place of the canvas and checks that the bar's track stops. It then checks
 * that returning opens the pause menu with play as the return state and restarts the track, and
 * that pauseApp and destroyApp each stop it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptTest extends GameHarness {

	@Test
	public void leavingTheCanvasStopsTheTrackAndComingBackResumesItInThePauseMenu() throws Exception {
		newGame("ned");
		waitFor("the bar's music", () -> playing(canvas.musicOne));
		GameMidlet.display.setCurrent(new Form("call"));
		waitFor("the track stopped", () -> !playing(canvas.musicOne));
		GameMidlet.display.setCurrent(canvas);
		waitForState(18);
		assertEquals(11, canvas.returnState);
		waitFor("the bar's music", () -> playing(canvas.musicOne));
		GameMidlet.instance.pauseApp();
		assertFalse(playing(canvas.musicOne));
		canvas.musicOne.play(true);
		waitFor("the bar's music", () -> playing(canvas.musicOne));
		GameMidlet.instance.destroyApp(true);
		assertFalse(playing(canvas.musicOne));
	}
}
