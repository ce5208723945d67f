/*
 * A calculator MIDlet that builds all its screens once in startApp and then routes every command
 * through commandAction, using the currentScreen string to tell which screen is showing. The Eval
 * command either evaluates the formula text with a new ExpressionEvaluator or, on the plot screen,
 * starts a PlotCanvas on its own thread. Angle unit and number bases live in static fields of
 * ExpressionEvaluator, which the options screen writes when it is left with Back. Formulas are
 * kept as records in a RecordStore that startApp opens and destroyApp closes, so storing, loading
 * and deleting only work once openStore has succeeded.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The application main class
 */
public class InfixCalc extends MIDlet implements CommandListener {
	// screen
	private Display display;
	Form mainForm, helpForm, optionsForm, plotForm;
	private ChoiceGroup inputSystemGroup, outputSystemGroup, angleGroup,
			calcModeGroup, plotGroup;
	/**
	 * menuList entries follow menuItems, and the SELECT branch of commandAction dispatches on
	 * those indexes 0 to 5.
	 */
	private List menuList, loadList;

	// commands:
	private Command menuCommand = new Command("Menu", Command.SCREEN, 1),
			evalCommand = new Command("Eval", Command.EXIT, 1);
	public Command backCommand = new Command("Back", Command.BACK, 1);
	// only for the load screen:
	private Command deleteCommand;

	// formula input, output
	private TextField formulaField;
	private TextField fromField, toField, plotFromField, plotToField,
			pointsField;
	private StringItem resultItem, hintItem, zItem;
	/**
	 * Stays null if openStore fails; the store methods then fail inside their try blocks and only
	 * print the exception.
	 */
	private RecordStore recordStore = null;

	static int maxFormulaLength = 200;
	/**
	 * Set from the options screen; when true, repeated Evals keep working on the previous result
	 * instead of the field text.
	 */
	boolean stepByStep = false;
	/**
	 * Guards startApp so the screens and the store are built only once, even if startApp is called
	 * again.
	 */
	boolean needsInit;

	/**
	 * The order must match the index checks in commandAction: 0 Options, 1 Load, 2 Store, 3 Plot,
	 * 4 Help, 5 Exit.
	 */
	String[] menuItems = { "Options", "Load", "Store", "Plot", "Help", "Exit" };
	String[] angleUnitNames = { "deg (360\u00b0)", "rad (2pi)",
			"grad (400\u00b0)" };
	/**
	 * Indexes 0 to 3 map to output bases 2, 8, 10 and 16 when the options screen is left.
	 */
	String[] outputBaseNames = { "bin (Base 2)", "octal(Base 8)",
			"decimal(10)", "hex(Base 16)" };
	String[] inputBaseNames = { "binary", "octal", "decimal", "hex" };
	String[] calcModeNames = { "step by step" };
	String[] plotModeNames = { "only dots" };
	
	/**
	 * Holds "aList", "Opt", "Plot", "HelpScreen" or "LoadFormula"; it is not reset on returning to
	 * the main form, and only "Plot" makes Eval plot.
	 */
	public String currentScreen = "";
	/**
	 * These keep the formula text of the last two Evals so step-by-step mode can tell whether the
	 * user edited the field.
	 */
	String olderFormula = "", lastFormula = "", result = "";
	/**
	 * Formulas in record enumeration order, index-aligned with the entries of loadList.
	 */
	Vector savedFormulas;

	public InfixCalc() {
		needsInit = true;
		deleteCommand = new Command("Delete", Command.OK, 1);
	}

	public final void startApp() throws MIDletStateChangeException {
		if (needsInit) {
			display = Display.getDisplay(this);
			mainForm = new Form("InfixCalc");
			resultItem = new StringItem("", "");
			hintItem = new StringItem("", "");
			formulaField = new TextField("Enter Formula", "", maxFormulaLength,
					TextField.ANY);
			mainForm.append(formulaField);
			mainForm.append(resultItem);
			mainForm.addCommand(menuCommand);
			mainForm.addCommand(evalCommand);
			mainForm.setCommandListener(this);

			// An IMPLICIT list reports a selection as List.SELECT_COMMAND, which commandAction
			// handles after its other branches.
			menuList = new List("Menu", Choice.IMPLICIT, menuItems, null);
			menuList.setCommandListener(this);
			menuList.addCommand(backCommand);

			helpForm = new Form("Help Screen");
			helpForm.setCommandListener(this);
			helpForm.addCommand(backCommand);
			helpForm.append("Enter a formula like:\n" + "pi*(1.3p2)\n"
					+ "2p5 = 32\n" + "2log8 = 3 (Base 2)\n"
					+ "8bin3 = 56 \n" + "1pol1 = 1.414... 45.0\n");
			helpForm
					.append("\nOperators by precedence:\n" + "(, ), pi, e,\n"
							+ "---one op:---\n"
							+ "-, rand, sqrt, sin, cos, tan, asin, acos, atan, exp, not, fact, !,\n"
							+ "---two ops:---\n"
							+ "bin, log, pol, xy, p, mod, and, or, xor, /, *, -, +, \n"
							+ " ---one op:---\n" + "asinh,...,atanh,\n\n"
							+ " bin is n!/(k!*(n-k)!) \n"
							+ " exp is e^x\n"
							+ " pol: convert xy to polar coordinates\n 1.41xy45 convert to xy");

			plotGroup = new ChoiceGroup("plot", ChoiceGroup.MULTIPLE,
					plotModeNames, null);
			
			zItem = new StringItem("use variable z","");
			fromField = new TextField("from     ", "-2", 10, TextField.ANY);
			toField = new TextField("to       ", "2", 10, TextField.ANY);
			plotFromField = new TextField("f(z) from","-2", 10, TextField.ANY);
			plotToField = new TextField("to       ", "2", 10, TextField.ANY);
			pointsField = new TextField("number of points", "10", 10,
					TextField.ANY);
			plotForm = new Form("Plot");
			plotForm.setCommandListener(this);
			plotForm.addCommand(backCommand);
			plotForm.addCommand(evalCommand);
			plotForm.append(zItem);
			plotForm.append(fromField);
			plotForm.append(toField);	
			plotForm.append(plotFromField);
			plotForm.append(plotToField);
			plotForm.append(pointsField);
			plotForm.append(plotGroup);
			plotForm.setCommandListener(this);

			calcModeGroup = new ChoiceGroup("Calculation",
					ChoiceGroup.MULTIPLE, calcModeNames, null);

			angleGroup = new ChoiceGroup("Sin,cos,... use",
					ChoiceGroup.EXCLUSIVE, angleUnitNames, null);
			// Preselects the angle unit currently held by the evaluator.
			angleGroup.setSelectedIndex(ExpressionEvaluator.angleMode, true);

			inputSystemGroup = new ChoiceGroup("input number system",
					ChoiceGroup.EXCLUSIVE, inputBaseNames, null);
			// Maps input base 2, 8 or 10 to entries 0, 1 or 2; any other base leaves index at 0.
			int index = 0;
			switch (ExpressionEvaluator.base) {
			case 2:
				index = 0;
				break;
			case 8:
				index = 1;
				break;
			case 10:
				index = 2;
				break;
			}
			inputSystemGroup.setSelectedIndex(index, true);

			outputSystemGroup = new ChoiceGroup("output num system",
					ChoiceGroup.EXCLUSIVE, outputBaseNames, null);
			// Maps output base 2, 8, 10 or 16 to entries 0 to 3; for any other value index keeps
			// what the input switch left.
			switch (ExpressionEvaluator.outputBase) {
			case 2:
				index = 0;
				break;
			case 8:
				index = 1;
				break;
			case 10:
				index = 2;
				break;
			case 16:
				index = 3;
				break;
			}
			outputSystemGroup.setSelectedIndex(index, true);
			hintItem.setText("for hex use 0..9,A..F");
			optionsForm = new Form("Options");
			optionsForm.append(angleGroup);
			optionsForm.append(calcModeGroup);
			optionsForm.append(inputSystemGroup);
			optionsForm.append(outputSystemGroup);
			optionsForm.append(hintItem);
			optionsForm.addCommand(backCommand);
			optionsForm.setCommandListener(this); 
			// Opened before the main form appears, so Store and Load from the menu find the store.
			openStore();
			display.setCurrent(mainForm);
			needsInit = false;
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		closeStore();
		notifyDestroyed();
	}

	/**
	 * Dispatches first on which command arrived, then on currentScreen; the SELECT check
	 * afterwards is a separate if because implicit-list selections arrive as their own command.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == menuCommand) {
			display.setCurrent(menuList);
			currentScreen = "aList";
		} else if (c == evalCommand) {
			// A new evaluator on every Eval; settings carry over only through its static fields.
			ExpressionEvaluator ee = new ExpressionEvaluator();
			if (currentScreen.equals("Plot")) {
				Real from = ee.parseDecimal(fromField.getString());
				Real to = ee.parseDecimal(toField.getString());
				Real plotFrom = ee.parseDecimal(plotFromField.getString());
				Real plotTo = ee.parseDecimal(plotToField.getString());
				
				// The point count is parsed as a decimal, truncated to long, and then cast to int
				// for PlotCanvas.
				long points = ee.parseDecimal(pointsField.getString())
						.toLong();
				boolean dotsOnly =  false;
				if (plotGroup.isSelected(0)) dotsOnly =true;
				PlotCanvas plot = new PlotCanvas(this, from,to,plotFrom, plotTo, (int) points, formulaField.getString(), ee, dotsOnly);
				// Plotting runs on its own thread so this command callback returns right away.
				Thread t = new Thread(plot);
				t.start();
			} else {
				// On the first Eval all three strings are seeded from the field, so the edit check
				// below sees no change.
				if (olderFormula.equals("")) {// first call of eval, ignore out
												// history
					olderFormula = formulaField.getString();
					lastFormula = formulaField.getString();
					result = formulaField.getString();
				}
				// Example in step-by-step mode: Eval on "1+2*3" evaluates that text; Eval again
				// with the field unchanged keeps evaluating the stored result, while an edited
				// field restarts from the new text.
				olderFormula = lastFormula;
				lastFormula = formulaField.getString();
				if (!lastFormula.equals(olderFormula)) {
					result = lastFormula;
				}
				// Outside step-by-step mode each Eval starts over from the field text.
				if (!stepByStep)
					result = formulaField.getString(); // start an caluculation
				result = ee.evaluate(result, stepByStep);
				// The bases header is shown whenever either input or output base differs from 10.
				if (ExpressionEvaluator.base != 10
						|| ExpressionEvaluator.outputBase != 10)
					resultItem.setText("number system:"
							+ ExpressionEvaluator.base + " -> "
							+ ExpressionEvaluator.outputBase + " \n" + result);
				else
					resultItem.setText(result);
			}
		} else if (c == backCommand) {
			// handle back command in all screens:
			if (currentScreen.equals("aList")) {
				display.setCurrent(mainForm);
			}
			// Options only take effect when the options screen is left with Back.
			if (currentScreen.equals("Opt")) {
				// store new angle unit:
				if (angleGroup.getSelectedIndex() == 0) {
					ExpressionEvaluator.angleMode = 0;
				} else if (angleGroup.getSelectedIndex() == 1) {
					ExpressionEvaluator.angleMode = 1;
				} else if (angleGroup.getSelectedIndex() == 2) {
					ExpressionEvaluator.angleMode = 2;
				}
				// calculation mode
				if (calcModeGroup.isSelected(0))
					stepByStep = true;
				else
					stepByStep = false;
			
			}
			if (currentScreen.equals("Opt")) 
			{
				//radix given to evaluator:
				if (inputSystemGroup.getSelectedIndex() == 0)
					ExpressionEvaluator.base = 2;
				else if (inputSystemGroup.getSelectedIndex() == 1)
					ExpressionEvaluator.base = 8;
				else if (inputSystemGroup.getSelectedIndex() == 2)
					ExpressionEvaluator.base = 10;
				else if (inputSystemGroup.getSelectedIndex() == 3)
					ExpressionEvaluator.base = 16;
				if (outputSystemGroup.getSelectedIndex() == 0)
					ExpressionEvaluator.outputBase = 2;
				else if (outputSystemGroup.getSelectedIndex() == 1)
					ExpressionEvaluator.outputBase = 8;
				else if (outputSystemGroup.getSelectedIndex() == 2)
					ExpressionEvaluator.outputBase = 10;
				else if (outputSystemGroup.getSelectedIndex() == 3)
					ExpressionEvaluator.outputBase = 16;
			}			
			// Back from any sub-screen returns to the menu list.
			if (currentScreen.equals("Opt") || currentScreen.equals("Plot")
					|| currentScreen.equals("HelpScreen")
					|| currentScreen.equals("LoadFormula")) {				
				display.setCurrent(menuList);
				currentScreen = "aList";
			}			
		} else if (c == deleteCommand) {
			// The list index is turned into a record by walking a fresh enumeration, the same call
			// loadFormulas uses to fill the list.
			deleteFormula(loadList.getSelectedIndex());
			// reload list items again:
			savedFormulas = loadFormulas();
			// A new List is built because its entries are fixed when it is constructed.
			String[] list = new String[savedFormulas.size()];
			for (int i = 0; i < savedFormulas.size(); i++) {
				list[i] = savedFormulas.elementAt(i).toString();
			}
			loadList = new List("Load", Choice.IMPLICIT, list, null);
			loadList.setCommandListener(this);
			loadList.addCommand(backCommand);
			loadList.addCommand(deleteCommand);
			display.setCurrent(loadList);
			currentScreen = "LoadFormula";			
		}
		// On the load screen a selection copies that formula into the input field; otherwise it is
		// a menu choice.
		if (c == List.SELECT_COMMAND) {
			if (currentScreen.equals("LoadFormula")) {
				// take input field: new formula
				formulaField.setString(savedFormulas.elementAt(
						loadList.getSelectedIndex()).toString());
				display.setCurrent(mainForm);
			} else {
				if (menuList.getSelectedIndex() == 0) {
					currentScreen = "Opt";
					display.setCurrent(optionsForm);
				} else if (menuList.getSelectedIndex() == 1) {// "Load"
					// load current formulas from record store:
					savedFormulas = loadFormulas();
					String[] list = new String[savedFormulas.size()];
					for (int i = 0; i < savedFormulas.size(); i++) {
						list[i] = savedFormulas.elementAt(i).toString();
					}
					loadList = new List("Load", Choice.IMPLICIT, list, null);
					loadList.setCommandListener(this);
					loadList.addCommand(backCommand);
					loadList.addCommand(deleteCommand);
					display.setCurrent(loadList);
					currentScreen = "LoadFormula";
				} else if (menuList.getSelectedIndex() == 2) {// Store
					// Storing stays on the menu and gives no feedback; failures are only printed.
					saveFormula(formulaField.getString());
				} else if (menuList.getSelectedIndex() == 3) {// Plot
					display.setCurrent(plotForm);
					currentScreen = "Plot";
				} else if (menuList.getSelectedIndex() == 4) { // "Help"
					display.setCurrent(helpForm);
					currentScreen = "HelpScreen";
				} else if (menuList.getSelectedIndex() == 5) { // "Exit"
					try {
						// destroyApp closes the store and then calls notifyDestroyed.
						destroyApp(false);
					} catch (Exception e) {
						System.out.println("Unable to exit application\n" + e);
					}
				}
			}
		}
	}

	// Load and store formulas
	public final void openStore() {
		try {
			// The true argument creates the store on first use.
			recordStore = RecordStore.openRecordStore("test_db", true);
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	public final void closeStore() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	public final void saveFormula(String formula) {
		// Encoded with the platform default charset; loadFormulas decodes with new String(byte[])
		// and the same default.
		byte[] record = formula.getBytes();
		try {
			recordStore.addRecord(record, 0, record.length);
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	public final Vector loadFormulas() {
		Vector vector = new Vector(10);

		try {
			// An empty store yields an empty vector without creating an enumeration.
			if (recordStore.getNumRecords() > 0) {
				RecordEnumeration re = recordStore.enumerateRecords(null, null,
						false);

				while (re.hasNextElement()) {
					vector.addElement(new String(re.nextRecord()));
				}
				// Releases the enumeration's resources once all records are read.
				re.destroy();
			}
		} catch (Exception e) {
			System.err.println(e.toString());
		}

		return vector;
	}

	public final void deleteFormula(int index) {
		try {
			RecordEnumeration re = recordStore.enumerateRecords(null, null,
					false);

			// Example: index 2 skips two records, so nextRecordId then gives the id of the third
			// record.
			for (int i = 0; i < index; i++) {
				// Skip to desired record
				re.nextRecord();
			}

			recordStore.deleteRecord(re.nextRecordId());
			re.destroy();
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}
}
