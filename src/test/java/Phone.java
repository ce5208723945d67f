import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test helper: starts InfixCalc in MicroEmulator, headless, and works its screens as key presses
 * would, by the commands that the current screen shows.
 */
final class Phone {
	static InfixCalc midlet;

	static InfixCalc start() {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "InfixCalc" });
		midlet = (InfixCalc) MIDletBridge.getCurrentMIDlet();
		screen("InfixCalc");
		return midlet;
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** waits until setCurrent has landed the screen with this title (null: a canvas) */
	static Displayable screen(String title) {
		for (int i = 0; i < 500; i++) {
			Displayable d = current();
			if (d != null && String.valueOf(title).equals(String.valueOf(d.getTitle())))
				return d;
			sleep(10);
		}
		fail("screen " + title + " not shown, current: " + current());
		return null;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static Vector commands(Displayable d) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(d);
	}

	/** presses the soft key with this label on the screen with this title */
	static void press(String title, String label) throws Exception {
		Displayable d = screen(title);
		Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		for (Object c : commands(d))
			if (((Command) c).getLabel().equals(label)) {
				((CommandListener) m.invoke(d)).commandAction((Command) c, d);
				return;
			}
		fail("no command " + label + " on " + d.getTitle());
	}

	/** picks an entry of the list with this title */
	static void select(String title, int index) {
		List list = (List) screen(title);
		list.setSelectedIndex(index, true);
		midlet.commandAction(List.SELECT_COMMAND, list);
	}

	/** Menu, Store with this formula in the field; the menu stays */
	static void store(String text) throws Exception {
		formula().setString(text);
		press("InfixCalc", "Menu");
		select("Menu", 2);
	}

	static void assertStartsWith(String expected, String formula) throws Exception {
		String result = eval(formula);
		assertTrue(formula + " gave" + result, result.startsWith(expected));
	}

	static TextField formula() {
		return (TextField) ((Form) screen("InfixCalc")).get(0);
	}

	/** Eval on the main form; returns what the result line shows */
	static String eval(String text) throws Exception {
		formula().setString(text);
		press("InfixCalc", "Eval");
		return ((StringItem) ((Form) current()).get(1)).getText();
	}

	/**
	 * Menu, Options: angle unit, step by step, input and output system as indices of their
	 * choices, then Back to the menu and Back to the main form
	 */
	static void options(int angle, boolean stepByStep, int input, int output) throws Exception {
		press("InfixCalc", "Menu");
		select("Menu", 0);
		Form form = (Form) screen("Options");
		((ChoiceGroup) form.get(0)).setSelectedIndex(angle, true);
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, stepByStep);
		((ChoiceGroup) form.get(2)).setSelectedIndex(input, true);
		((ChoiceGroup) form.get(3)).setSelectedIndex(output, true);
		press("Options", "Back");
		press("Menu", "Back");
		screen("InfixCalc");
	}
}
