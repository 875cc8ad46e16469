/*
 * Plays a whole courtship with the girl actor on one game: meeting, chats, drinks, gifts, dice,
 * invitations and the reward at full fondness. Tests run in name order, and each relies on the
 * fondness and money left by the one before. The asserted fondness climbs 60, 62, 65, 69, 71, 74
 * before it is set to 99.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GirlTest extends GameHarness {

	@Test
	public void a_treatingHerMeetsHerAndHerMenuGrowsWithFondness() throws Exception {
		newGame("gus");
		long money = player().money;
		talkTo(actorOfKind(1));
		waitForState(111);
		press(FIRE);
		assertEquals(112, WineBarCanvas.screenState);
		assertTrue(player().metA);
		// The first treat costs 50 and marks her as met.
		assertEquals(money - 50, player().money);
		press(FIRE);
		assertEquals(2, openHerMenu().length);
		press(SOFT_RIGHT);
		player().fondnessA = 60;
		// At fondness 60 her menu shows five rows instead of two.
		assertEquals(5, openHerMenu().length);
		press(SOFT_RIGHT);
	}

	@Test
	public void b_chatTopicsOncePerVisit() throws Exception {
		openHerMenu();
		press(FIRE);
		assertEquals(119, WineBarCanvas.screenState);
		press(DOWN);
		press(FIRE);
		waitFor("her reply", () -> WineBarCanvas.screenState == 12 && player().fondnessA == 62);
		press(FIRE);
		openHerMenu();
		press(FIRE);
		assertEquals("我们聊了很久了！", WineBarCanvas.messageLines[0]);
		press(FIRE);
	}

	@Test
	public void c_drinksAreChargedWhenDrunkAndGiftsAtTheirPrice() throws Exception {
		player().money = 1000;
		openHerMenu();
		press(DOWN);
		press(FIRE);
		assertEquals(120, WineBarCanvas.screenState);
		canvas.drinkMenu.cursor = 4;
		press(FIRE);
		assertEquals(1000, player().money);
		// The price is taken only once the drink screen ends: row 4 costs 140 (1000 to 860) and
		// adds 3 fondness.
		waitFor("the drink charged", () -> WineBarCanvas.screenState == 12 && player().money == 860);
		assertEquals(65, player().fondnessA);
		press(FIRE);
		giveJewels();
		// Jewels cost 350 (860 to 510) and add 4 fondness.
		assertEquals(510, player().money);
		assertEquals(69, player().fondnessA);
		press(FIRE);
		// One short of the jewels' price, so nothing is charged and fondness stays at 69.
		player().money = 349;
		giveJewels();
		assertEquals("您的现金不够!", WineBarCanvas.messageLines[0]);
		assertEquals(349, player().money);
		assertEquals(69, player().fondnessA);
		press(FIRE);
	}

	@Test
	public void d_diceWithHerSkipsTheStake() throws Exception {
		openHerMenu();
		canvas.girlMenu.cursor = 3;
		press(FIRE);
		press(FIRE);
		assertEquals(108, WineBarCanvas.screenState);
		press(FIRE);
		// With her the dice start at stage 52, skipping stake entry.
		assertEquals(52, canvas.betStage);
		seed(1);
		press(FIRE);
		// Winning the dice with her adds 2 fondness rather than money.
		waitFor("the dice won", () -> canvas.betStage == 54 && player().fondnessA == 71);
		press(FIRE);
		assertEquals(11, WineBarCanvas.screenState);
	}

	@Test
	public void e_invitationsAreRefusedOrNeedMembershipsAndEndAtTheShow() throws Exception {
		player().money = 1000;
		invite(0);
		assertEquals("我不想去那里!", WineBarCanvas.messageLines[0]);
		press(FIRE);
		invite(3);
		assertEquals("我不想去那里!", WineBarCanvas.messageLines[0]);
		press(FIRE);
		invite(4);
		assertEquals("您不是藏库会员!", WineBarCanvas.messageLines[0]);
		press(FIRE);
		openInvitations();
		press(UP);
		// The venue list wraps, so UP from row 0 lands on row 5.
		assertEquals("up from the top row lands on the last venue", 5, canvas.venuePicker.cursor);
		press(FIRE);
		assertEquals("您不是佛头会员!", WineBarCanvas.messageLines[0]);
		press(FIRE);
		int mood = player().mood;
		invite(1);
		waitFor("the show on the date", () -> WineBarCanvas.screenState == 126 && canvas.sceneIndex == 2
				&& !WineBarCanvas.showMenu);
		// The date cost 40, and she comes along as the scene's only type-1 actor.
		assertEquals(960, player().money);
		int girls = 0;
		for (int i = 1; i < WineBarCanvas.actorCount; i++)
			girls += WineBarCanvas.actors[i].type == 1 ? 1 : 0;
		assertEquals("the pool-1 spawn is the girl on the date", 1, girls);
		press(FIRE);
		Thread.sleep(3600);
		press(FIRE);
		// The date adds 3 fondness (71 to 74) and 1 mood.
		assertEquals(74, player().fondnessA);
		assertEquals(mood + 1, player().mood);
		assertEquals(11, WineBarCanvas.screenState);
	}

	@Test
	public void f_fondnessOf100ShowsTheRewardThenContinueOrFinish() throws Exception {
		// 99 plus the jewels' 4 is asserted as 100, so fondness stops there.
		player().fondnessA = 99;
		giveJewelsUntilWon();
		press(SOFT_LEFT);
		// A key pressed right away on the reward screen is ignored; after 3.1 s, SOFT_LEFT goes
		// back to play.
		assertEquals(103, WineBarCanvas.screenState);
		Thread.sleep(3100);
		press(SOFT_LEFT);
		assertEquals(11, WineBarCanvas.screenState);
		player().fondnessA = 99;
		giveJewelsUntilWon();
		Thread.sleep(3100);
		press(SOFT_RIGHT);
		// SOFT_RIGHT instead finishes and rolls the credits, counting this as the second win.
		assertEquals(15, WineBarCanvas.screenState);
		assertEquals(2, canvas.girlsWon);
		waitFor("the credits rolling", () -> canvas.creditsY < 100);
		assertTrue("the date's bar track plays under the credits", playing(canvas.musicTwo));
		press(FIRE);
		waitForState(101);
		assertFalse("the bar's track stops on the title", playing(canvas.musicTwo));
	}

	/** Jewels please her most; the message of the win is read, then the reward follows. */
	static void giveJewelsUntilWon() throws InterruptedException {
		giveJewels();
		assertEquals(100, player().fondnessA);
		press(FIRE);
		assertEquals(103, WineBarCanvas.screenState);
	}

	static void giveJewels() throws InterruptedException {
		openHerMenu();
		canvas.girlMenu.cursor = 2;
		press(FIRE);
		canvas.giftMenu.cursor = 4;
		press(FIRE);
	}

	static void invite(int place) throws InterruptedException {
		openInvitations();
		canvas.venuePicker.cursor = place;
		press(FIRE);
	}

	static void openInvitations() throws InterruptedException {
		openHerMenu();
		canvas.girlMenu.cursor = 4;
		press(FIRE);
		assertEquals(123, WineBarCanvas.screenState);
	}

	static String[] openHerMenu() throws InterruptedException {
		Sprite2 girl = actorOfKind(1);
		talkTo(girl);
		waitFor("her menu", () -> canvas.girlMenu != null);
		return canvas.girlMenu.items;
	}
}
