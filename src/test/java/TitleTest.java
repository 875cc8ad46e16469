/*
 * Checks the title screen in method order: the splash and then the title with music, the help and
 * about forms, and the sound setting. Each FIRE on the second menu item steps the sound level and
 * stores it in record 1 of the "ST" store. A new WineBarCanvas must read that level back and
 * become ListMenu.listener.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends GameHarness {

	@Test
	public void a_startShowsSplashThenTitleMenuWithMusic() throws Exception {
		waitFor("the title recorded", () -> states.contains(101));
		assertEquals(100, (int) states.get(0));
		assertEquals(101, (int) states.get(1));
		assertEquals(9, WineBarCanvas.frameTiles.length);
		assertArrayEquals(WineBarCanvas.mainMenuItems, canvas.mainMenu.items);
		assertTrue(playing(canvas.titleMusic));
	}

	@Test
	public void b_helpAndAboutOpenTheirFormsAndBackReturns() throws Exception {
		String[] titles = { "游戏帮助", "关于游戏" };
		for (int i = 0; i < 2; i++) {
			// Items 2 and 3 open the forms titled titles[0] and titles[1]. A null command on the
			// form returns to the canvas in state 101.
			canvas.mainMenu.cursor = 2 + i;
			press(FIRE);
			waitFor("form", () -> GameMidlet.display.getCurrent() instanceof HelpForm);
			Form form = (Form) GameMidlet.display.getCurrent();
			assertEquals(titles[i], form.getTitle());
			((HelpForm) form).commandAction(null, form);
			waitFor("the canvas", () -> GameMidlet.display.getCurrent() == canvas);
			assertEquals(101, WineBarCanvas.screenState);
		}
	}

	@Test
	public void c_soundCyclesAndIsKeptInRmsAcrossStarts() throws Exception {
		canvas.mainMenu.cursor = 0;
		press(DOWN);
		press(FIRE);
		// The three presses step the level through 3, 0 and 1. At 0 the title music stops, and at
		// 1 it starts again.
		assertEquals(3, WineBarCanvas.soundLevel);
		assertEquals(3, storedLevel());
		press(FIRE);
		assertEquals(0, WineBarCanvas.soundLevel);
		assertFalse(playing(canvas.titleMusic));
		press(FIRE);
		assertEquals(1, storedLevel());
		waitFor("the title music", () -> playing(canvas.titleMusic));
		// a new start reads the level back from "ST"
		WineBarCanvas.soundLevel = 3;
		WineBarCanvas restarted = new WineBarCanvas();
		restarted.threadRunning = false;
		assertEquals(1, WineBarCanvas.soundLevel);
		assertSame(restarted, ListMenu.listener);
	}

	static int storedLevel() throws Exception {
		// With false the store is not created, so a missing "ST" throws instead of giving a level.
		RecordStore st = RecordStore.openRecordStore("ST", false);
		try {
			return st.getRecord(1)[0];
		} finally {
			st.closeRecordStore();
		}
	}
}
