/*
 * Drives each job through the emulator's screens: eval, step-by-step, options, store, load,
 * delete, plot and help. The MIDlet starts once and its store lasts across tests, so each test
 * returns to the main form with default options. plot fills the Plot form, waits for the canvas to
 * pass its last step, copies the display into a pixel grid and backs out. count tallies a colour
 * in that grid.
 */
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One test a job, through InfixCalc as MicroEmulator starts it. */
public class InfixCalcTest {
	static InfixCalc midlet;

	@BeforeClass
	public static void start() {
		midlet = Phone.start();
	}

	@After
	public void defaultOptions() throws Exception {
		Phone.options(0, false, 2, 2);
	}

	@Test
	public void startShowsTheFormulaFormAndOpensTheStore() throws Exception {
		Form form = (Form) Phone.screen("InfixCalc");
		assertEquals("Enter Formula", form.get(0).getLabel());
		Vector labels = new Vector();
		for (Object c : Phone.commands(form))
			labels.addElement(((Command) c).getLabel());
		assertTrue(labels.contains("Eval") && labels.contains("Menu"));
		// Start must have opened the store named test_db.
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("test_db"));
	}

	@Test
	public void evalFollowsPrecedence() throws Exception {
		assertEquals(" = 7 ", Phone.eval("1+2*3"));
	}

	@Test
	public void stepByStepAppliesOneOperatorAnEvalAndRestartsOnANewFormula() throws Exception {
		Phone.options(0, true, 2, 2);
		// The first Eval stops after the *; a second Eval finishes, and a new formula starts over.
		assertEquals(" = 6 + 4 ", Phone.eval("2*3+4"));
		assertEquals(" = 10 ", Phone.eval("2*3+4"));
		assertEquals(" = 3 / 2 ", Phone.eval("6/4"));
		assertEquals(" = 1.5 ", Phone.eval("6/4"));
	}

	@Test
	public void optionsTakeEffectOnBack() throws Exception {
		Phone.options(1, false, 3, 0);
		// Input index 3 reads hex, output index 0 writes binary: 0F+1 = 16 = 10000; angle index 1
		// makes sin(pi/2) about 1.
		assertEquals("number system:16 -> 2 \n = 10000 ", Phone.eval("0F+1"));
		Phone.options(1, false, 2, 2);
		Phone.assertStartsWith(" = 1", "sin(pi/2)");
	}

	@Test
	public void storeSavesTheFormulaAndStaysOnTheMenu() throws Exception {
		Phone.store("2p5");
		// Waits before reading the store back, then leaves the Menu that Store keeps shown.
		Phone.sleep(100);
		Phone.screen("Menu");
		assertTrue(midlet.loadFormulas().contains("2p5"));
		Phone.press("Menu", "Back");
	}

	/** stores the formulas, then opens Menu, Load */
	static List load(String[] formulas) throws Exception {
		for (int i = 0; i < formulas.length; i++) {
			Phone.store(formulas[i]);
			// Store leaves the Menu on show, so Back is needed before the next Store can find the
			// main form.
			Phone.press("Menu", "Back");
		}
		Phone.press("InfixCalc", "Menu");
		// Menu entry 1 is Load.
		Phone.select("Menu", 1);
		return (List) Phone.screen("Load");
	}

	static int indexOf(List list, String formula) {
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(formula))
				return i;
		return -1;
	}

	@Test
	public void loadPutsTheChosenFormulaIntoTheField() throws Exception {
		List list = load(new String[] { "3p2", "4p2" });
		// Formulas from earlier tests are still stored, so the entry is found by its text, not a
		// fixed position.
		Phone.select("Load", indexOf(list, "3p2"));
		assertEquals("3p2", Phone.formula().getString());
	}

	@Test
	public void deleteRemovesTheChosenFormula() throws Exception {
		List list = load(new String[] { "11", "22", "33" });
		list.setSelectedIndex(indexOf(list, "22"), true);
		Phone.press("Load", "Delete");
		// Delete replaces the list; waits up to 5 s for a new screen before reading it again.
		for (int i = 0; i < 500 && Phone.current() == list; i++)
			Phone.sleep(10);
		list = (List) Phone.screen("Load");
		assertEquals(-1, indexOf(list, "22"));
		assertTrue(indexOf(list, "11") >= 0 && indexOf(list, "33") >= 0);
		Phone.press("Load", "Back");
		Phone.press("Menu", "Back");
	}

	/**
	 * Last PlotCanvas seen by plot, read by the tests for its width, steps and frame.
	 */
	static PlotCanvas canvas;

	/** plots the formula with the plot form's default limits -2..2; returns the screen's pixels */
	static int[][] plot(String formula, boolean onlyDots, String points) throws Exception {
		Phone.formula().setString(formula);
		Phone.press("InfixCalc", "Menu");
		Phone.select("Menu", 3);
		Form form = (Form) Phone.screen("Plot");
		((TextField) form.get(5)).setString(points);
		((ChoiceGroup) form.get(6)).setSelectedIndex(0, onlyDots);
		Phone.press("Plot", "Eval");
		canvas = null;
		// Polls up to 5 s until a canvas is shown and its frame count has passed its step count.
		for (int i = 0; i < 500 && (canvas == null || canvas.frame <= canvas.steps); i++) {
			Phone.sleep(10);
			if (Phone.current() instanceof PlotCanvas)
				canvas = (PlotCanvas) Phone.current();
		}
		// Lets the last paint reach the display image before it is read.
		Phone.sleep(300);
		Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
		int w = screen.getWidth(), h = screen.getHeight();
		int[] rgb = new int[w * h];
		screen.getRGB(rgb, 0, w, 0, 0, w, h);
		int[][] pixels = new int[w][h];
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				pixels[x][y] = rgb[y * w + x] & 0xFFFFFF;
		// Back from the canvas (no title), the Plot form and the Menu returns to the main form.
		Phone.press(null, "Back");
		Phone.press("Plot", "Back");
		Phone.press("Menu", "Back");
		return pixels;
	}

	/** how many pixels of this colour lie in the columns from x0 to x1 */
	static int count(int[][] pixels, int colour, int x0, int x1) {
		int n = 0;
		for (int x = x0; x < x1; x++)
			for (int y = 0; y < pixels[x].length; y++)
				if (pixels[x][y] == colour)
					n++;
		return n;
	}

	@Test
	public void plotDrawsAxesAndEachValueInItsNumberedColourThenBackReturnsToThePlotForm()
			throws Exception {
		// value 1, z, in red rises to the right; value 2, 1, in green is level; labels left of x 15
		int[][] pixels = plot("z 1", false, "10");
		int w = pixels.length, redLeft = -1, redRight = 0, redLeftY = 0, redRightY = 0, greenY = -1;
		for (int x = 15; x < w; x++)
			for (int y = 0; y < pixels[x].length; y++)
				if (pixels[x][y] == 0xFF0000) {
					if (redLeft < 0) {
						redLeft = x;
						redLeftY = y;
					}
					redRight = x;
					redRightY = y;
				} else if (pixels[x][y] == 0x00FF00) {
					// Every green pixel must lie on the row of the first one found.
					assertTrue(greenY < 0 || greenY == y);
					greenY = y;
				}
		// Screen y grows downward, so rising red has its right end over half the width higher and
		// further across.
		assertTrue(redRight - redLeft > w / 2 && redLeftY - redRightY > w / 2);
		assertTrue(count(pixels, 0x00FF00, 15, w) > w / 2);
		assertTrue(count(pixels, 0x000000, w / 2, w / 2 + 1) > w / 2); // the axis z = 0
		assertTrue(count(pixels, 0xFF0000, 0, 15) > 0 && count(pixels, 0x00FF00, 0, 15) > 0);
	}

	@Test
	public void plotOnlyDotsDrawsOneDotAPoint() throws Exception {
		int[][] pixels = plot("z", true, "10");
		int red = count(pixels, 0xFF0000, 15, pixels.length);
		// Ten points as single dots leave some red but at most 4*12 = 48 pixels.
		assertTrue(red > 0 && red <= 4 * 12);
		plot("z", true, "1000"); // more points than pixel columns: one frame a column, then it stops
		// With 1000 points, more than the width, steps is held to one per pixel column.
		assertEquals(canvas.getWidth(), canvas.steps);
		assertTrue(canvas.frame <= canvas.steps + 2); // the paint on show is a frame too
	}

	@Test
	public void helpShowsTheOperatorsAndBackReturnsToTheMenu() throws Exception {
		Phone.press("InfixCalc", "Menu");
		Phone.select("Menu", 4);
		Form help = (Form) Phone.screen("Help Screen");
		assertTrue(((StringItem) help.get(1)).getText().indexOf("Operators by precedence") >= 0);
		Phone.press("Help Screen", "Back");
		Phone.press("Menu", "Back");
	}
}
