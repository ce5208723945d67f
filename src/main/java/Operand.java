/**
 * a storage unit that is given to methods, an
 * Operand can hold a string, an integer or a decimal number
 */
public final class Operand {
	private int index = 0;

	private Real number = new Real(0L);

	private String text = new String();

	/**
	 * Both flags start false; setIndex and setNumber each clear the other flag, so at most one is
	 * true.
	 */
	private boolean numberSet = false, indexSet = false;

	// fields can be accessed by get and set methods:
	public final void setIndex(int i) {
		this.index = i;
		this.indexSet = true;
		this.numberSet = false;
	}

	public final int getIndex() {
		return this.index;
	}

	public final void setNumber(Real number) {
		this.number = number;
		this.numberSet = true;
		this.indexSet = false;
	}

	public final Real getNumber() {
		return this.number;
	}
	public final void setText(String text) {
		this.text = text;
	}
	public final void appendChar(char ch) {
		this.text = this.text + ch;
	}
	public final String getText() {
		return this.text;
	}
	/**
	 * Only the flag is cleared; the stored number is kept.
	 */
	public final void clearNumberSet() {
		this.numberSet = false;
	}

	public final boolean isNumberSet() {
		return this.numberSet;
	}

	public final boolean isIndexSet() {
		return this.indexSet;
	}

}
