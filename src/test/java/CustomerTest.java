/*
 * Covers a customer's chat and the two betting games: dice paying double, cards paying four times
 * the stake, and refused stakes. Tests run in name order on one game that a_ starts, and each one
 * returns to play at its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CustomerTest extends GameHarness {

	@Test
	public void a_aCustomerChats() throws Exception {
		newGame("cal");
		talkTo(actorOfKind(22));
		waitFor("the customer's menu", () -> canvas.customerMenu != null);
		assertSame(WineBarCanvas.chatMenu, canvas.customerMenu.items);
		press(FIRE);
		assertEquals(12, WineBarCanvas.screenState);
		assertEquals("歌迷", canvas.messageTitle);
		press(FIRE);
		assertEquals(11, WineBarCanvas.screenState);
	}

	@Test
	public void b_diceWinPaysTwiceTheStake() throws Exception {
		player().money = 1000;
		openBet(22);
		// From the units digit, two LEFTs reach the hundreds and UP makes it 1: a stake of 100,
		// taken at once (1000 to 900).
		stake(LEFT, LEFT, UP);
		assertEquals(900, player().money);
		assertEquals(52, canvas.betStage);
		seed(1);
		press(FIRE);
		// A win returns twice the stake: 900 + 200 = 1100.
		waitFor("the payout of a win", () -> canvas.betStage == 54 && player().money == 1100);
		assertEquals(0, canvas.betResult);
		press(SOFT_RIGHT);
		assertEquals(11, WineBarCanvas.screenState);
	}

	@Test
	public void c_aZeroOrTooLargeStakeShowsItsErrorAndTakesNothing() throws Exception {
		player().money = 1000;
		openBet(22);
		// No keys leaves 00000, a zero stake.
		stake();
		assertEquals(55, canvas.betStage);
		waitFor("stake entry again", () -> canvas.betStage == 51);
		// Four LEFTs and UP give 10000, more than the 1000 held.
		stake(LEFT, LEFT, LEFT, LEFT, UP);
		assertEquals(55, canvas.betStage);
		assertEquals(1000, player().money);
		waitFor("stake entry again", () -> canvas.betStage == 51);
		press(SOFT_RIGHT);
	}

	@Test
	public void d_aCardWinPaysFourTimesTheStake() throws Exception {
		player().money = 1000;
		openBet(6);
		assertEquals(2, canvas.betGame);
		stake(LEFT, LEFT, UP);
		seed(1);
		press(FIRE);
		assertEquals(54, canvas.betStage);
		// The card win pays four times the stake: 900 + 400 = 1300.
		assertEquals(1300, player().money);
		press(SOFT_RIGHT);
	}

	static void openBet(int kind) throws InterruptedException {
		talkTo(actorOfKind(kind));
		waitFor("the customer's menu", () -> canvas.customerMenu != null);
		press(DOWN);
		press(FIRE);
		assertEquals(108, WineBarCanvas.screenState);
		press(FIRE);
		assertEquals(51, canvas.betStage);
	}

	/** Enters a stake with the given key presses from 00000 with the units digit picked, then fire. */
	static void stake(int... keys) {
		// Index 4 of the five digits is the units digit.
		canvas.digitCursor = 4;
		for (int key : keys)
			press(key);
		press(FIRE);
	}
}
