package zentavel;

/**
 * a label or EQU name with its value, as kept in the SymbolTable
 */
public class Symbol {

	public String name;
	public int value;

	/**
	 * Leaves name null and value 0 until the fields are set.
	 */
	public Symbol() {
	}

	public Symbol(String name, int value) {
		this.name=name;
		this.value=value;
	}
}
