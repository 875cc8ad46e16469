/*
 * Takes a new role through its first bar and the street on one game, in name order. It covers
 * loading into play, the room's walls, saving and continuing, the pause menu's sound setting, and
 * the fondness and help screens. Later tests start where the earlier ones left the player, which
 * is on the street from b_ on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.function.IntSupplier;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarness {

	@Test
	public void a_newGameLoadsWithThePlayerThenTheFirstBarIsPlayable() throws Exception {
		newGame("eve");
		waitFor("play recorded", () -> states.contains(11));
		int play = 0;
		// Finds the first play or tip state recorded; the state just before it must be the loading
		// screen.
		while (states.get(play) != 11 && states.get(play) != 12)
			play++;
		assertEquals("the loading screen leads to play", 13, (int) states.get(play - 1));
		assertEquals("提示:", canvas.messageTitle);
		waitFor("the tip counted", () -> canvas.tipCounter == 1);
		// The ints go to the double overload, so the tolerance applies to the packed 0xRRGGBB
		// value as one number.
		assertEquals(0x303848, hudPixel() & 0xffffff, 0x0a0c10);
		int x = player().posX;
		holdUntil(RIGHT, "walking", () -> player().posX > x);
		int[] before = positions();
		waitFor("an actor wandering", () -> !java.util.Arrays.equals(before, positions()));
		// Emptying the room keeps actors from stopping the walk before the walls.
		WineBarCanvas.actorCount = 1;
		// the room is the view: the box stops at the drawn walls, 16 px in from the sides, below
		// the two top rows and above the bottom row that shows over the HUD
		walkToWall(RIGHT, () -> player().posX + player().boxWidth + 1, 112);
		// The top and bottom edges add the box's offset boxY to posY.
		walkToWall(UP, () -> player().posY + player().boxY, 32);
		walkToWall(LEFT, () -> player().posX, 16);
		walkToWall(DOWN, () -> player().posY + player().boxY + player().boxHeight + 1, 96);
		assertEquals(0, WineBarCanvas.scrollX);
		assertEquals(0, WineBarCanvas.scrollY);
	}

	@Test
	public void b_savedRoleContinuesOnTheStreetWithMoneyStatsAndCursor() throws Exception {
		player().money = 1234;
		player().stamina = 80;
		player().charm = 7;
		player().mood = 33;
		canvas.cursorX = 60;
		canvas.cursorY = 100;
		press(SOFT_LEFT);
		waitForState(18);
		press(DOWN);
		press(FIRE);
		// The pause menu's second row shows screen 107 before play resumes.
		assertEquals(107, WineBarCanvas.screenState);
		waitForState(11);
		saveAndQuit();
		press(FIRE);
		waitForState(38);
		enterRole(1, 1);
		waitFor("the street", () -> WineBarCanvas.screenState == 105 && !WineBarCanvas.showMenu);
		assertEquals(1234, player().money);
		// Stamina comes back 5 below what was set, while the other values and the cursor come back
		// exactly.
		assertEquals(75, player().stamina);
		assertEquals(7, player().charm);
		assertEquals(33, player().mood);
		assertEquals(60, canvas.cursorX);
		assertEquals(100, canvas.cursorY);
		waitFor("the street music", () -> playing(canvas.streetMusic));
	}

	@Test
	public void c_pauseMenuResumesAndCyclesTheSound() throws Exception {
		press(SOFT_LEFT);
		waitForState(18);
		press(FIRE);
		assertEquals(105, WineBarCanvas.screenState);
		press(SOFT_LEFT);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		// The third row starts at level 3, shown as high; each fire steps it, and off stops the
		// street music.
		assertEquals(3, WineBarCanvas.soundLevel);
		assertEquals("声音: 高", canvas.pauseMenu.items[2]);
		press(FIRE);
		assertEquals("声音: 关", canvas.pauseMenu.items[2]);
		assertFalse(playing(canvas.streetMusic));
		press(FIRE);
		waitFor("the street music", () -> playing(canvas.streetMusic));
		press(SOFT_RIGHT);
		assertEquals(105, WineBarCanvas.screenState);
	}

	@Test
	public void d_fondnessScreenAndExtraMenuHelpReturnToPlay() throws Exception {
		pickVenue(15, 100);
		awaitPlayIn(1);
		press(STAR);
		assertEquals(115, WineBarCanvas.screenState);
		press(FIRE);
		assertEquals(11, WineBarCanvas.screenState);
		press(SOFT_RIGHT);
		assertEquals(19, WineBarCanvas.screenState);
		press(FIRE);
		assertEquals(115, WineBarCanvas.screenState);
		press(FIRE);
		assertEquals(11, WineBarCanvas.screenState);
		press(SOFT_RIGHT);
		press(DOWN);
		press(FIRE);
		// The extra menu's second row is screen 14.
		assertEquals(14, WineBarCanvas.screenState);
		press(FIRE);
		assertEquals(11, WineBarCanvas.screenState);
	}

	/** Walks until the box's edge reaches the wall, then pushes on and checks it stays there. */
	static void walkToWall(int key, IntSupplier edge, int wall) throws InterruptedException {
		holdUntil(key, "the wall at " + wall, () -> edge.getAsInt() == wall);
		hold(key, 300);
		assertEquals(wall, edge.getAsInt());
	}

	static int hudPixel() {
		Image image = Image.createImage(128, 128);
		canvas.paint(image.getGraphics());
		int[] rgb = new int[1];
		// Reads the single pixel at (50, 125), in the bottom rows where the HUD is drawn.
		image.getRGB(rgb, 0, 1, 50, 125, 1, 1);
		return rgb[0];
	}

	static int[] positions() {
		// Slots 0 and 1 stay zero for index 0, so only the actors' moves change the array.
		int[] p = new int[2 * WineBarCanvas.actorCount];
		for (int i = 1; i < WineBarCanvas.actorCount; i++) {
			p[2 * i] = WineBarCanvas.actors[i].posX;
			p[2 * i + 1] = WineBarCanvas.actors[i].posY;
		}
		return p;
	}
}
