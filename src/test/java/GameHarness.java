/*
 * Gives the test classes one running game and the means to drive it. startGame boots the emulator
 * once with a JAD naming a local forum server, records every screenState change from a watcher
 * thread and waits for the title. Tests send key codes through press, hold and holdUntil, and poll
 * with waitFor. Higher steps such as newGame, talkTo and leaveVenue chain these and set
 * WineBarCanvas fields directly to reach a scene fast. Any thread's uncaught exception lands in
 * crash and fails the next wait or test.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Starts the real MIDlet once per JVM on MicroEmulator's headless 128 x 128 device, with the forum
 * stand-in behind BBS-URL, and drives GameMidlet.canvas with the phone's key codes. Surefire gives
 * every test class its own JVM.
 */
public abstract class GameHarness {
	/**
	 * The negative codes are the directional, fire and soft keys as the emulated canvas reports
	 * them; 42 is the character code of '*'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

	static volatile Throwable crash;

	static WineBarCanvas canvas;

	static String forumUrl;

	/** Every screenState the game passed through, in order. */
	static final List<Integer> states = new CopyOnWriteArrayList<>();

	interface Condition {
		boolean holds();
	}

	@BeforeClass
	public static void startGame() throws Exception {
		// The game lives in static fields, so a second class in the same JVM reuses it instead of
		// booting again.
		if (canvas != null)
			return;
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
		// Port 0 lets the server take any free port, and the URL is built from the one it got.
		forumUrl = "http://127.0.0.1:" + ForumStub.start(0).getAddress().getPort() + "/";
		File jad = File.createTempFile("winebar", ".jad");
		try (PrintStream out = new PrintStream(new FileOutputStream(jad), true, "UTF-8")) {
			out.print("MIDlet-Name: WineBar\nMIDlet-Vendor: Example\nMIDlet-Version: 1.0.0\n"
					+ "MIDlet-1: WineBar, , GameMidlet\nBBS-URL: " + forumUrl + "\n");
		}
		// Polls screenState in a loop and appends each new value, so a state left again before a
		// poll is not recorded.
		Thread watcher = new Thread(() -> {
			int last = 0;
			while (true) {
				int s = WineBarCanvas.screenState;
				if (s != last)
					states.add(last = s);
				Thread.yield();
			}
		});
		watcher.setDaemon(true);
		watcher.start();
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "128",
				"128", "--propertiesjad", jad.getPath(), "GameMidlet" });
		canvas = GameMidlet.canvas;
		waitFor("title", () -> WineBarCanvas.screenState == 101);
	}

	@After
	public void gameThreadAlive() {
		assertNull("the game thread died", crash);
	}

	static void waitFor(String what, Condition c) throws InterruptedException {
		// Polls every 10 ms for up to 15 seconds, and fails at once if a thread has crashed.
		long end = System.currentTimeMillis() + 15000;
		while (!c.holds()) {
			assertNull("the game thread died", crash);
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	static void waitForState(int state) throws InterruptedException {
		waitFor("screen " + state, () -> WineBarCanvas.screenState == state);
	}

	static void press(int code) {
		// Press and release come back to back, so the game sees a tap, not a held key.
		canvas.keyPressed(code);
		canvas.keyReleased(code);
	}

	/** Holds a direction until the condition holds, as a player walking does. */
	static void holdUntil(int code, String what, Condition c) throws InterruptedException {
		canvas.keyPressed(code);
		try {
			waitFor(what, c);
		} finally {
			// Released even when the wait fails, so a timed-out test leaves no key held for the
			// next.
			canvas.keyReleased(code);
		}
	}

	static void hold(int code, long millis) throws InterruptedException {
		canvas.keyPressed(code);
		Thread.sleep(millis);
		canvas.keyReleased(code);
	}

	static void seed(long seed) {
		// Replaces the game's generator; the following rolls are fixed only if nothing else rolls
		// before the intended action.
		WineBarCanvas.rng = new Random(seed);
	}

	static boolean playing(SoundPlayer music) {
		return music.player.getState() == Player.STARTED;
	}

	/** From the title: opens the role list and adds a role through the new-role form. */
	static void addRole(String name) throws InterruptedException {
		if (WineBarCanvas.screenState == 101) {
			press(FIRE);
			// Fire on the title leads to the role list, screen 38.
			waitForState(38);
		}
		TextField old = canvas.nameField;
		// Row 0 of the role list opens the new-role form.
		canvas.roleList.cursor = 0;
		press(FIRE);
		// Waits for a new name field shown as item 0 of the current form, not one left from an
		// earlier add.
		waitFor("new-role form", () -> canvas.nameField != old && GameMidlet.display.getCurrent() instanceof Form
				&& ((Form) GameMidlet.display.getCurrent()).get(0) == canvas.nameField);
		canvas.nameField.setString(name);
		// Calls the OK command directly, as choosing it on the form would.
		canvas.commandAction(canvas.okCommand, GameMidlet.display.getCurrent());
	}

	/** From the role list: picks the role shown at row and enters the game with it. */
	static void enterRole(int row, long seed) throws InterruptedException {
		for (int i = 0; i < row; i++)
			press(DOWN);
		press(FIRE);
		waitForState(39);
		seed(seed);
		press(FIRE);
	}

	/** From the title: a new role's game, up to play in venue 1 with the first tip read. */
	static void newGame(String name) throws InterruptedException {
		addRole(name);
		enterRole(1, 3);
		waitFor("the first tip", () -> WineBarCanvas.screenState == 12 && canvas.sceneIndex == 1
				&& !WineBarCanvas.showMenu);
		press(FIRE);
		waitFor("play", () -> WineBarCanvas.screenState == 11 && WineBarCanvas.loadState == 5);
	}

	static Sprite2 player() {
		return WineBarCanvas.player;
	}

	static Sprite2 actorOfKind(int type) {
		// Index 0 is skipped; the first actor of the kind wins, and null comes back when there is
		// none.
		for (int i = 1; i < WineBarCanvas.actorCount; i++)
			if (WineBarCanvas.actors[i].type == type)
				return WineBarCanvas.actors[i];
		return null;
	}

	/**
	 * Leaves only the given actor active in the room, standing just above or below the
	 * player, then walks into it and presses fire, as a player talking to it does.
	 */
	static void talkTo(Sprite2 actor) throws InterruptedException {
		for (int i = 1; i < WineBarCanvas.actorCount; i++)
			WineBarCanvas.actors[i].active = WineBarCanvas.actors[i] == actor;
		actor.speed = 0;
		actor.setState((byte) 0);
		// The actor goes 30 px above the player when there is room above, and 30 px below
		// otherwise.
		boolean above = player().posY > 30;
		actor.posX = player().posX;
		actor.posY = player().posY + (above ? -30 : 30);
		// Cleared so that a touch from an earlier walk cannot satisfy the wait.
		WineBarCanvas.touchedId = -1;
		holdUntil(above ? UP : DOWN, "bumping into kind " + actor.type, () -> WineBarCanvas.touchedId == actor.id);
		// the script's command shows the screen before it builds the menu: tests wait for the menu
		canvas.customerMenu = canvas.bossMenu = canvas.girlMenu = null;
		press(FIRE);
	}

	/** Clears the room of actors and walks down, then sideways onto the exit mat. */
	static void leaveVenue() throws InterruptedException {
		// Only slot 0 stays counted, so no actor blocks the way out.
		WineBarCanvas.actorCount = 1;
		holdUntil(DOWN, "the bottom row", () -> player().posY >= 45);
		// Scenes 2 and 5 have their exit on the left; the others have it on the right.
		int side = canvas.sceneIndex == 2 || canvas.sceneIndex == 5 ? LEFT : RIGHT;
		holdUntil(side, "the street", () -> WineBarCanvas.screenState == 105);
	}

	/** From play or the street: 保存退出 in the pause menu, up to the title. */
	static void saveAndQuit() throws InterruptedException {
		press(SOFT_LEFT);
		waitForState(18);
		for (int i = 0; i < 3; i++)
			press(DOWN);
		press(FIRE);
		waitForState(101);
	}

	/** On the street: moves the cursor onto the point. */
	static void moveCursorTo(int x, int y) throws InterruptedException {
		if (canvas.cursorX != x)
			holdUntil(canvas.cursorX < x ? RIGHT : LEFT, "cursor x", () -> Math.abs(canvas.cursorX - x) < 5);
		if (canvas.cursorY != y)
			holdUntil(canvas.cursorY < y ? DOWN : UP, "cursor y", () -> Math.abs(canvas.cursorY - y) < 5);
		Thread.sleep(100);
	}

	/** On the street: moves the cursor onto the point and presses fire. */
	static void pickVenue(int x, int y) throws InterruptedException {
		moveCursorTo(x, y);
		press(FIRE);
	}

	static void awaitPlayIn(int venue) throws InterruptedException {
		// Entering may show a tip (screen 12) first; it is dismissed before waiting for play with
		// loading done.
		waitFor("venue " + venue, () -> canvas.sceneIndex == venue && !WineBarCanvas.showMenu
				&& (WineBarCanvas.screenState == 12 || WineBarCanvas.screenState == 11 && WineBarCanvas.loadState == 5));
		if (WineBarCanvas.screenState == 12)
			press(FIRE);
		waitFor("play in venue " + venue, () -> WineBarCanvas.screenState == 11 && WineBarCanvas.loadState == 5);
	}
}
