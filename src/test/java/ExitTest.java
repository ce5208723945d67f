/*
 * Stores a formula, then picks Menu entry 5; afterwards the store must load as empty and the
 * MIDlet must have no context left.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ExitTest {
	@Test
	public void exitClosesTheStoreAndEndsTheMidlet() throws Exception {
		InfixCalc midlet = Phone.start();
		Phone.store("2p5");
		Phone.select("Menu", 5);
		// a closed store reads as empty
		assertTrue(midlet.loadFormulas().isEmpty());
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
