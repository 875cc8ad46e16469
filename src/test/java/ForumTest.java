/*
 * Browses the forum from the game against the local server that GameHarness starts and names in
 * the JAD. Tests run in name order on one session: the board opens, a topic is read, the post form
 * is filled, a dead link fails, and then home, refresh and back lead out. Page loads are awaited
 * through loads, which waits for a fresh, complete form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ForumTest extends GameHarness {

	@Test
	public void a_theExtraMenuOpensBoardNineAtTheBbsUrl() throws Exception {
		newGame("fay");
		// SOFT_RIGHT opens the extra menu, whose third row opens the forum.
		press(SOFT_RIGHT);
		press(DOWN);
		press(DOWN);
		loads(() -> press(FIRE));
		assertEquals(forumUrl, WineBarCanvas.bbsPage.baseUrl);
		waitFor("the page shown", () -> GameMidlet.display.getCurrent() == BbsPage.pageForm);
		assertEquals("1.欢迎来到论坛\n", text(0));
		assertEquals("2.发表新帖\n", text(1));
	}

	@Test
	public void b_aTopicOpens() throws Exception {
		loads(() -> enter(0));
		assertTrue(text(0).contains("请文明发言。"));
		loads(() -> enter(1));
	}

	@Test
	public void c_thePostFormRefusesBlankFieldsAndAPostedTopicIsListed() throws Exception {
		loads(() -> enter(1));
		Form form = BbsPage.pageForm;
		assertEquals(TextField.NUMERIC, ((TextField) form.get(2)).getConstraints());
		assertEquals("9", ((TextField) form.get(2)).getString());
		// Submitting with the two text fields blank keeps the same form and only sets a warning
		// ticker.
		enter(3);
		assertSame(form, BbsPage.pageForm);
		assertTrue(form.getTicker().getString().contains("各项不能为空"));
		((TextField) form.get(0)).setString("fish & chips");
		((TextField) form.get(1)).setString("world");
		loads(() -> enter(3));
		// The new topic is listed first, above the welcome topic.
		assertEquals("1.fish & chips\n", text(0));
		assertEquals("2.欢迎来到论坛\n", text(1));
	}

	@Test
	public void d_aDeadLinkShowsTheFailureTicker() throws Exception {
		WineBarCanvas.bbsPage.loadPath("gone.asp");
		waitFor("the failure ticker", () -> BbsPage.pageForm.getTicker() != null
				&& "页面加载失败！".equals(BbsPage.pageForm.getTicker().getString()));
	}

	@Test
	public void e_homeAndRefreshReloadAndBackReturnsToTheGame() throws Exception {
		loads(() -> command(BbsPage.cmdHome));
		assertEquals("1.玩家交流\n", text(0));
		assertEquals("2.手机游戏\n", text(1));
		loads(() -> command(BbsPage.cmdRefresh));
		assertEquals("2.手机游戏\n", text(1));
		command(BbsPage.cmdBack);
		assertNull(WineBarCanvas.bbsPage);
		waitFor("the game", () -> GameMidlet.display.getCurrent() == canvas);
	}

	@Test(timeout = 5000)
	public void f_aPageCutInsideACharacterStillDecodes() throws Exception {
		// Encodes a byte-order mark and text, then cuts the last byte of the final character's
		// three-byte sequence; the timeout fails a decoder that never returns.
		byte[] page = "\uFEFF1|论坛".getBytes("UTF-8");
		page = java.util.Arrays.copyOf(page, page.length - 1);
		assertTrue(BbsUtil.decodeUtf8(page, 0, page.length).startsWith("1|论"));
	}

	static void loads(Runnable action) throws InterruptedException {
		Form old = BbsPage.pageForm;
		action.run();
		// A new Form object alone is not enough: the ticker must be gone and the form must hold
		// one item per parsed field.
		waitFor("a forum page", () -> BbsPage.pageForm != old && BbsPage.pageForm.getTicker() == null
				&& WineBarCanvas.bbsPage.fieldTypes != null && BbsPage.pageForm.size() == WineBarCanvas.bbsPage.fieldTypes.length);
	}

	static void enter(int item) {
		// Fires the enter command as if that item were selected.
		WineBarCanvas.bbsPage.commandAction(BbsPage.cmdEnter, BbsPage.pageForm.get(item));
	}

	static void command(javax.microedition.lcdui.Command c) {
		WineBarCanvas.bbsPage.commandAction(c, BbsPage.pageForm);
	}

	static String text(int item) {
		return ((StringItem) BbsPage.pageForm.get(item)).getText();
	}
}
