/*
 * Plays one street session in method order: leaving the venue, picking venues by cursor point,
 * paying per-entry and one-time fees, and being refused a fee. Methods b_ to e_ start no game of
 * their own and go on from where the previous method left the player, so the NAME_ASCENDING order
 * is needed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StreetTest extends GameHarness {

	@Test
	public void a_theExitLeadsToTheStreet() throws Exception {
		newGame("sam");
		leaveVenue();
		waitFor("leaving's toll on stamina", () -> player().stamina == 95);
		assertFalse(playing(canvas.musicOne));
		waitFor("the street music", () -> playing(canvas.streetMusic));
	}

	@Test
	public void b_theFirstBarIsFreeAndTheStreetPicksAmongSixVenues() throws Exception {
		// Row venue-1 holds the cursor point of that venue. The loop ends on venue 1 at (15, 100),
		// which FIRE then enters.
		int[][] points = { { 15, 100 }, { 60, 103 }, { 113, 99 }, { 20, 50 }, { 53, 63 }, { 110, 50 } };
		for (int venue = 6; venue >= 1; venue--) {
			int[] p = points[venue - 1];
			moveCursorTo(p[0], p[1]);
			assertEquals(venue, canvas.currentVenue);
		}
		long money = player().money;
		press(FIRE);
		awaitPlayIn(1);
		assertEquals(money, player().money);
		leaveVenue();
	}

	@Test
	public void c_paidBarsChargeOnEveryEntry() throws Exception {
		long money = player().money;
		for (int visit = 1; visit <= 2; visit++) {
			pickVenue(60, 103);
			assertEquals(116, WineBarCanvas.screenState);
			press(FIRE);
			awaitPlayIn(2);
			// Each entry costs 20, so after visits 1 and 2 the cash is 20 and then 40 below the
			// start.
			assertEquals(money - 20 * visit, player().money);
			leaveVenue();
		}
	}

	@Test
	public void d_membershipIsPaidOnce() throws Exception {
		player().money = 5000;
		pickVenue(53, 63);
		press(FIRE);
		awaitPlayIn(5);
		// From 5000 the membership takes 3000. The second entry presses no FIRE and charges
		// nothing.
		assertEquals(2000, player().money);
		assertTrue(canvas.vaultMember);
		leaveVenue();
		pickVenue(53, 63);
		awaitPlayIn(5);
		assertEquals(2000, player().money);
		leaveVenue();
		// a new role made after this one quits pays the membership again
		saveAndQuit();
		newGame("kim");
		leaveVenue();
		pickVenue(53, 63);
		assertEquals(116, WineBarCanvas.screenState);
		press(SOFT_RIGHT);
	}

	@Test
	public void e_aFeeBeyondTheCashIsRefused() throws Exception {
		player().money = 10;
		pickVenue(113, 99);
		press(FIRE);
		assertEquals(12, WineBarCanvas.screenState);
		assertEquals("您的现金不够!", WineBarCanvas.messageLines[0]);
		press(FIRE);
		assertEquals(105, WineBarCanvas.screenState);
		assertEquals(10, player().money);
	}
}
