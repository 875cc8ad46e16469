/*
 * Plays the bar owner's conversation on the running game: chatting, buying from the price list, a
 * work offer and the bartending game. Tests run in name order on one game. a_ starts a role, and
 * each later test begins where the previous one left play, ending by dismissing its last message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest extends GameHarness {

	@Test
	public void a_theBossChats() throws Exception {
		newGame("ben");
		talkToBoss();
		press(FIRE);
		assertEquals("酒吧老板:", canvas.messageTitle);
		press(FIRE);
	}

	@Test
	public void b_buyingFromTheBarsPriceList() throws Exception {
		player().stamina = 50;
		long money = player().money;
		talkToBoss();
		press(DOWN);
		press(FIRE);
		assertEquals(110, WineBarCanvas.screenState);
		assertSame(WineBarCanvas.drinkPriceA, canvas.buyMenu.items);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		// The third price-list row, two DOWNs down, adds 20 stamina (50 to 70) and costs 30.
		assertEquals(70, player().stamina);
		assertEquals(money - 30, player().money);
		press(FIRE);
	}

	@Test
	public void c_aWorkOfferPaysScaledByMoodAndCharmOncePerVisit() throws Exception {
		// Seed 6 makes the roll on entering give job 3, the paid work offer.
		reenterFirstBar(6);
		assertEquals(3, canvas.jobRoll);
		player().money = 0;
		player().mood = 90;
		player().charm = 32;
		player().stamina = 100;
		talkToBoss();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(117, WineBarCanvas.screenState);
		press(FIRE);
		assertEquals(118, WineBarCanvas.screenState);
		// Money was zeroed, so the whole 240 is this job's pay for mood 90 and charm 32; stamina
		// drops by 30.
		assertEquals(240, player().money);
		assertEquals(70, player().stamina);
		Thread.sleep(3600);
		press(FIRE);
		// A second try in the same visit must be refused with the message checked below.
		talkToBoss();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals("你已经工作过了!", WineBarCanvas.messageLines[0]);
		press(FIRE);
	}

	@Test
	public void d_bartendingPoursToTheRatioAndPaysTheScore() throws Exception {
		reenterFirstBar(1);
		player().money = 0;
		player().mood = 50;
		player().charm = 0;
		talkToBoss();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(113, WineBarCanvas.screenState);
		press(FIRE);
		press(FIRE);
		assertEquals(62, canvas.wineStage);
		// Each target scales its ratio to a 32-unit glass: a ratio of 5 needs 5 * 16 / 5 = 16
		// units.
		int a = canvas.ratioA * 16 / 5, b = canvas.ratioB * 16 / 5;
		holdUntil(FIRE, "bottle one", () -> canvas.pourA >= a);
		press(DOWN);
		// DOWN moves on to the next bottle once the previous one reaches its share.
		holdUntil(FIRE, "bottle two", () -> canvas.pourB >= b);
		press(DOWN);
		holdUntil(FIRE, "the shaker", () -> canvas.wineStage == 64);
		assertEquals(32, canvas.pourA + canvas.pourB + canvas.pourC);
		waitFor("a score of a good cocktail", () -> canvas.wineStage == 63 && canvas.wineScore >= 100);
		press(FIRE);
		assertEquals(11, WineBarCanvas.screenState);
		// Money was zeroed before, so it now equals the score paid.
		assertEquals(canvas.wineScore, player().money);
	}

	static void talkToBoss() throws InterruptedException {
		talkTo(actorOfKind(11));
		waitFor("the boss's menu", () -> canvas.bossMenu != null);
		assertSame(WineBarCanvas.workMenu, canvas.bossMenu.items);
	}

	/** Leaves for the street and comes back in; the job offer is rolled on the way in. */
	static void reenterFirstBar(long seed) throws InterruptedException {
		leaveVenue();
		// The first bar's point on the street, the same one PlayTest picks to reach venue 1.
		moveCursorTo(15, 100);
		seed(seed);
		press(FIRE);
		awaitPlayIn(1);
	}
}
