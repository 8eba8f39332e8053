package zentavel;

/**
* ASMDriver -> Assembler Driver -> drive the Assembler to assemble a file ..
* 
*/


public class ASMDriver {
  
  private String input_line;
  public Assembler asm; // there is only one assembler...
  private ScanLine s;  // valid during a given assembly pass...
  private SymbolTable symTable;  // only one symbol table
  private String label;  // last label read
  private boolean label_there;  // a label was read (is it null ?)

  public ASMDriver() {
      asm = new Assembler();
      symTable = new SymbolTable();
  }

  /**
   * Labels are only entered during pass 1; pass 2 sees the same names again and must not report
   * them as double defined.
   */
  private void addLabel( String name, int value ) {
    Symbol sym = new Symbol( name, value );

    if ( asm.pass_no == 1 ) {
      if ( null != symTable.lookupSymbol( sym ) ) {
        s.instr_error( "double defined label:" + name );
      } else {
        symTable.add( sym );
      }
    }
  }
  
  /**
   * Gives the pending label the current ram_ptr, so it has to run before the scan_ call that
   * advances ram_ptr.
   */
  private void addLabelPC() {
    if ( label_there ) addLabel( label, asm.ram_ptr );
  }

  /**
   * Add the label with the given value ( for EQU )
   * @param value
   */
  private void addLabelValue( int value ) {
    if ( label_there ) addLabel( label, value );
  }

  // assemble the file etc.. etc...
  public void assemble( String input_fname, String input_pname, TextLister tl ) {
    
      asm.asmLister = tl;
    // set the driver in motion
    //  scan the file etc etc...

    asm.setName( input_fname, input_pname );
    asm.reset();
    
    symTable.reset();
    
    s = new ScanLine( asm, symTable ); // a new fresh scanLine object

    // Runs line by line until pass 3 is reached, or until a line error or hard error stops it; the
    // non-short-circuit & means every test is evaluated each time.
    while( asm.pass_no < 3 & !s.line_error & !asm.hard_error ) {
        input_line = asm.getline();

        s.prepareLine( input_line );

        // now then, the line status has a pointer to the
        // next token on the line (updated by the token.. methods )
        // so, do we have a label followed by optional blank followed by :

        label_there = false;
        label = null;

        if ( s.symbol() ) { // does the line contain a label ?
          label = s.sym_token;
          // Requires a ':' after the label name.
          s.sb_testc(':'); // make sure the ':' is there if a label was there..
          label_there = true;
        }

        s.skip_blanks(); // skip to the command etc.. etc...

        if ( s.a_teststr("EQU") ) {
          int v = s.scan_EQU();
          addLabelValue( v );
          // Cleared so the label is not added a second time with the PC value.
          label_there = false;
        } else if ( s.a_teststr("PRN") ) {
          addLabelPC();
          s.scan_PRN();
        } else if ( s.a_teststr("PRT") ) {
          addLabelPC();
          s.scan_PRT();
        } else if ( s.a_teststr("PRL") ) {
          addLabelPC();
          s.scan_PRL();
        } else if ( s.a_teststr("HALT") ) {
          addLabelPC();
          s.scan_HALT();
        } else if ( s.a_teststr("INCLUDE") ) {
          addLabelPC();
          s.scan_INCLUDE();
        } else if ( s.a_teststr("END") ) {
          addLabelPC();
          s.scan_END();
          
        } else if ( s.a_teststr("DW") ) { // pseudo op
            addLabelPC();
            s.scan_DW();
        } else if ( s.a_teststr("DS") ) { // pseudo op
            addLabelPC();
            s.scan_DS();
        } else if ( s.a_teststr("ORG") ) {  // define origin
            addLabelPC();
            s.scan_ORG();
        } else if ( s.a_teststr("OFFSET") ) { // define loader offset
            addLabelPC();
            s.scan_OFFSET();
        } else if ( s.a_teststr("ADD") ) {
          addLabelPC();
          s.scan_ADD();
        } else if ( s.a_teststr("SUB") ) {
          addLabelPC();
          s.scan_SUB();
        } else if ( s.a_teststr("CMP") ) {
          addLabelPC();
          s.scan_CMP();
        } else if ( s.a_teststr("AND") ) {
          addLabelPC();
          s.scan_AND();
        } else if ( s.a_teststr("OR") ) {
          addLabelPC();
          s.scan_OR();
        } else if ( s.a_teststr("XOR") ) {
          addLabelPC();
          s.scan_XOR();
        } else if ( s.a_teststr("NOT") ) {
          addLabelPC();
          s.scan_NOT();
        } else if ( s.a_teststr("MUL") ) {
          addLabelPC();
          s.scan_MUL();
        } else if ( s.a_teststr("DIV") ) {
          addLabelPC();
          s.scan_DIV();
        } else if ( s.a_teststr("MOD") ) {
          addLabelPC();
          s.scan_MOD();
        } else if ( s.a_teststr("MOV") ) {
          addLabelPC();
          s.scan_MOV();
        } else if ( s.a_teststr("JMP") ) {
          addLabelPC();
          s.scan_JMP();
        } else if ( s.a_teststr("JNZ") ) {
          addLabelPC();
          s.scan_JNZ();
        } else if ( s.a_teststr("JZ") ) {
          addLabelPC();
          s.scan_JZ();
        } else if ( s.a_teststr("JGE") ) {
          addLabelPC();
          s.scan_JGE();
        } else if ( s.a_teststr("JGT") ) {
          addLabelPC();
          s.scan_JGT();
        } else if ( s.a_teststr("TRAP") ) {
          addLabelPC();
          s.scan_TRAP();
        } else if ( s.a_teststr("INT") ) {
          addLabelPC();
          s.scan_TRAP();
        } else if ( s.a_teststr("NOP") ) {
          addLabelPC();
          s.scan_NOP();
        } else if ( s.a_teststr("CALL") ) {
          addLabelPC();
          s.scan_CALL();
        } else if ( s.a_teststr("RET") ) {
          addLabelPC();
          s.scan_RET();
        } else if ( s.a_teststr("RETI") ) {
          addLabelPC();
          s.scan_RETI();
        } else if ( s.teststr(";") | s.teststr("~") ) {  // comment line ...
          addLabelPC();
          asm.list_line();
        } else {
          // Any other text, including a blank command field, is reported as an unknown opcode.
          s.instr_error( "unknown opcode");
        }
    }
    
    System.out.println("hard_error=" + asm.hard_error );
    // The symbol table is listed only when both passes finished without error.
    if ( !s.line_error & !asm.hard_error ) {
        asm.asmLister.append( symTable.toString() );
        asm.asmLister.appendLine("Assembly complete");
    } else {
        asm.asmLister.appendLine("TERMINATION due to ERROR");
        for ( ; asm.input_top > 0; asm.input_top-- ) asm.closeFile();
        asm.closeFile();
    }
  }

}
