/*
 * Drives the new-role form and the delete path of canvas.roleList, then checks the resulting list
 * and record stores. A refused name leaves a Form showing, which the back command then closes. An
 * accepted name goes in right after the fixed first item, so the newest role comes first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RoleTest extends GameHarness {

	@Test
	public void newRoleFormRefusesBlankAndListedNamesAndListsNewestFirst() throws Exception {
		addRole("  ");
		Displayable form = GameMidlet.display.getCurrent();
		assertSame("a blank name keeps the form", form.getClass(), javax.microedition.lcdui.Form.class);
		canvas.commandAction(canvas.backCommand, form);
		assertArrayEquals(new String[] { "新建角色" }, canvas.roleList.items);
		addRole("ann");
		addRole("bob");
		assertArrayEquals(new String[] { "新建角色", "bob", "ann" }, canvas.roleList.items);
		addRole("ann");
		assertSame("a listed name keeps the form", javax.microedition.lcdui.Form.class,
				GameMidlet.display.getCurrent().getClass());
		canvas.commandAction(canvas.backCommand, GameMidlet.display.getCurrent());
		assertArrayEquals(new String[] { "新建角色", "bob", "ann" }, canvas.roleList.items);
		// the first word is the role's name and its save's key
		addRole("li lei");
		addRole("li ming");
		assertSame("a listed first word keeps the form", javax.microedition.lcdui.Form.class,
				GameMidlet.display.getCurrent().getClass());
		canvas.commandAction(canvas.backCommand, GameMidlet.display.getCurrent());
		assertArrayEquals(new String[] { "新建角色", "li lei", "bob", "ann" }, canvas.roleList.items);
	}

	@Test
	public void deleteRoleRemovesItFromTheListAndItsSave() throws Exception {
		addRole("cat");
		addRole("dan");
		// The list is now the first item, "dan", "cat", so cursor 2 selects "cat". States 39 and
		// 38 are awaited as the two steps of the delete, with DOWN and FIRE between them.
		canvas.roleList.cursor = 2;
		press(FIRE);
		waitForState(39);
		press(DOWN);
		press(FIRE);
		waitForState(38);
		for (String item : canvas.roleList.items)
			assertFalse("cat".equals(item));
		// A role's save is the record store named "ROLE" plus its name, so "ROLEcat" must be gone
		// as well.
		for (String store : RecordStore.listRecordStores())
			assertFalse(store.equals("ROLEcat"));
	}
}
