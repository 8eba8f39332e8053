/*
 * Stores assembler symbols in a fixed array of at most 1000 entries and looks them up by name with
 * a linear scan.
 */
package zentavel;

/**
 * symbol table for scanned M32 source text
 */
public class SymbolTable {

	private final int MAX_SYMBOLS=1000;
	private final String CRLF= System.getProperty("line.separator");

	private Symbol[] table;
	private int symbolcount;
	private IOHelper io=new IOHelper();

	public SymbolTable(){
		symbolcount=0;
		table=new Symbol[MAX_SYMBOLS];
	}
	
	/**
	 * Only resets the count; old entries stay in the array but are no longer reachable.
	 */
	public void reset() {
		symbolcount=0;
	}
	
	/**
	 * Exceeding the capacity ends the process with status 93.
	 */
	public void add(Symbol s){
		if (symbolcount< MAX_SYMBOLS) {
			table[symbolcount++]=s;
		}
		else {
			System.out.println("SYMTAB overflow");
		    System.exit(93);
		}
	}
	

    /**
     * Returns the earliest entry whose name matches, so a name added twice resolves to its first
     * value; returns null if none matches.
     */
    public Symbol lookupSymbol(Symbol s){
       Symbol result=null;
	   boolean found=false; 
	   int k=0 ; 
       while(!(found) && k<symbolcount){
       	if(s.name.equals(table[k].name)){
       		result=table[k];
       		found=true;
       	} else k++;
       }
       return result;
    }
    
    // display symboltable
    public String toString() {
    	StringBuffer result= new StringBuffer("SYMBOL TABLE ").append(CRLF);
    	for(int k=0; k<symbolcount;k++) {
    		result.append(table[k].name);
    		// Pads names to 15 columns so the values line up; longer names get no padding.
    		for(int i=0;i<15-table[k].name.length();i++) result.append(' ');
    		result.append(" : ").append(io.int_hexout((table[k].value))).append(CRLF);
    	}
    	return result.toString();
    }

}
