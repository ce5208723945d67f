/*
 * Checks the evaluator's results as the main form's result line shows them. The emulator starts
 * once for the class. Tests change options through Phone.options, and the @After method restores
 * them, so no test depends on another's settings. lastStep presses Eval on one formula until the
 * shown result stops changing.
 */
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The evaluator's rules that the jobs rest on, through Eval on the main form. */
public class EvalRulesTest {
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@After
	public void defaultOptions() throws Exception {
		// Angle index 0, step-by-step off, input and output index 2: degrees and base 10 both
		// ways.
		Phone.options(0, false, 2, 2);
	}

	/** Eval again and again, as long as the shown formula changes; returns the last one */
	static String lastStep(String formula) throws Exception {
		// before starts as null, so at least one more eval runs; the cap of 10 stops a result that
		// never settles.
		String result = Phone.eval(formula), before = null;
		for (int i = 0; i < 10 && !result.equals(before); i++) {
			before = result;
			result = Phone.eval(formula);
		}
		return result;
	}

	@Test
	public void precedenceAndBrackets() throws Exception {
		assertEquals(" = 13 ", Phone.eval("2+3*4-5/5"));
		// 16 only fits if 2p3 is worked out before the *; -2p2 = 4 takes the minus with the 2
		// before p.
		assertEquals(" = 16 ", Phone.eval("2p3*2"));
		assertEquals(" = 4 ", Phone.eval("-2p2"));
		assertEquals(" = 14 ", Phone.eval("2*(3+4)"));
		assertEquals(" = 9 ", Phone.eval("(1+2)*3"));
		// A closing bracket with no opening one is passed over.
		assertEquals(" = 5 ", Phone.eval("2)+3"));
	}

	@Test
	public void unaryAndBinaryMinus() throws Exception {
		assertEquals(" = -5 ", Phone.eval("2-3-4"));
		assertEquals(" = -5 ", Phone.eval("-(2+3)"));
		assertEquals(" = -6 ", Phone.eval("2*-3"));
		assertEquals(" = 0 ", Phone.eval("(1+2)-3"));
		assertEquals(" = 4 ", Phone.eval("3!-2"));
		assertEquals(" = -10 ", Phone.eval("-2.5*4"));
	}

	@Test
	public void binAndGcdWithZero() throws Exception {
		assertEquals(" = 1 ", Phone.eval("5bin0"));
		assertEquals(" = 12 ", Phone.eval("12gcd0"));
	}

	@Test
	public void numberBases() throws Exception {
		// Input index 0 reads base 2: 101+1 is 5+1 = 6, and 12 fails because 2 is no binary digit.
		Phone.options(0, false, 0, 2);
		assertEquals("number system:2 -> 10 \n = 6 ", Phone.eval("101+1"));
		assertEquals("number system:2 -> 10 \nwrong number format for input Base 2", Phone.eval("12"));
		Phone.options(0, false, 2, 1);
		// Output indices 1, 3 and 0 give bases 8, 16 and 2, fractions included: 0.5 is 0.8 hex.
		assertEquals("number system:10 -> 8 \n = 100 ", Phone.eval("64"));
		Phone.options(0, false, 2, 3);
		assertEquals("number system:10 -> 16 \n = FF ", Phone.eval("255"));
		assertEquals("number system:10 -> 16 \n = 0.8 ", Phone.eval("0.5"));
		Phone.options(0, false, 2, 0);
		assertEquals("number system:10 -> 2 \n = 0.01 ", Phone.eval("0.25"));
	}

	@Test
	public void angleUnits() throws Exception {
		assertEquals(" = 0.5 ", Phone.eval("sin30"));
		assertEquals(" = 1.414213562373095 45 ", Phone.eval("1pol1"));
		// Angle index 1 is radians (asin1 = pi/2), index 2 grads (acos0 = 100).
		Phone.options(1, false, 2, 2);
		assertEquals(" = 1.570796326794896 ", Phone.eval("asin1"));
		Phone.options(2, false, 2, 2);
		assertEquals(" = 100 ", Phone.eval("acos0"));
		Phone.assertStartsWith(" = 1.0000000", "sin100");
	}

	@Test
	public void tanOfANegativeCosineAndErrorsNearZero() throws Exception {
		assertEquals(" = -1 ", Phone.eval("tan135"));
		assertEquals(" = 1 ", Phone.eval("tan225"));
		assertEquals(" error in tan() ", Phone.eval("tan90"));
		assertEquals(" error in tan() ", Phone.eval("tan270"));
	}

	@Test
	public void errorMessages() throws Exception {
		assertEquals(" division by zero ", Phone.eval("1/0"));
		assertEquals("\n right value missing in +", Phone.eval("1+"));
		assertEquals("\nleft value missing in *", Phone.eval("*3"));
		assertEquals("\n value missing in sin", Phone.eval("sin"));
		assertEquals("\n value missing in sin", Phone.eval("sinh"));
		assertEquals("\nfactorial needs a value on the left", Phone.eval("!"));
		// Large factorials come as a Stirling estimate; 10001! is refused.
		assertEquals(" = 4.023872586811148 * 10^2567  (Stirling estimate)", Phone.eval("1000!"));
		assertEquals(" = 1000.000000006946  (Stirling estimate)", Phone.eval("1000!/999!"));
		assertEquals(" fac() would take to long", Phone.eval("10001!"));
	}

	@Test
	public void hyperbolicFunctionsComeLast() throws Exception {
		Phone.assertStartsWith(" = 1.17520", "sinh1");
		Phone.assertStartsWith(" = 1.54308", "cosh1");
		Phone.assertStartsWith(" = 0.76159", "tanh1");
		Phone.assertStartsWith(" = 0.88137", "asinh1");
		Phone.assertStartsWith(" = 1.31695", "acosh2");
		Phone.assertStartsWith(" = 0.54930", "atanh0.5");
		// sinh1+1 is sinh 2, about 3.62686: the hyperbolic function applies after the +.
		Phone.assertStartsWith(" = 3.62686", "sinh1+1");
		assertEquals(" = 2 ", Phone.eval("sqrth4"));
	}

	@Test
	public void stepByStepEndsAtTheValueOfANormalEval() throws Exception {
		Phone.options(0, true, 2, 2);
		// Each Eval applies one operator; lastStep runs a formula to its end, which must match a
		// normal Eval.
		assertEquals(" = sinh 2 ", Phone.eval("sinh1+1"));
		assertEquals(" = 6 -4 ", Phone.eval("2*3-4"));
		assertEquals(" = -2 ", lastStep("3-5"));
		assertEquals(" = 2 ", lastStep("-3+5"));
		assertEquals(" = 14 ", lastStep("2*(3+4)"));
		assertEquals(" = 12 ", lastStep("(1+2+3)*2"));
	}
}
