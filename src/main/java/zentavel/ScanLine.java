/*
 * Parses one line of M32 assembler source at a time and emits machine words through the shared
 * Assembler. prepareLine must be called first: it loads the text, resets the cursor and clears the
 * error flag, and the public scan_ methods then read the operands from the current position.
 * Scanning is a hand-written descent over a character cursor, and results come back through fields
 * such as num_expr_val, reg_no, sym_token and the_string rather than return values. Instruction
 * scanners build GenOp operands, fold their codes into one opcode word, let each operand fill its
 * extra words and call code_gen; directives instead change the assembler's RAM pointer or offset,
 * or list the line.
 */
package zentavel;

/**
 * scanning, parsing, generating code for a line of M32 assembler source text
 */
public class ScanLine {
	private Assembler asm;
	private SymbolTable symTable;
	/**
	 * Current line plus the "~~" sentinel, so lookahead with charAt never runs past the end.
	 */
	private String contents;
	/**
	 * Cursor into contents; every scan helper reads and advances it.
	 */
	private int position;
	/**
	 * Value and error flag of the last literal read by number().
	 */
	private int number_value;
	private boolean num_error;
	/**
	 * Set by instr_error and cleared only by prepareLine, so it reports whether any error occurred
	 * on the whole line.
	 */
	public boolean line_error;
	/**
	 * Text of the last symbol or number token; number() overwrites it as well as symbol().
	 */
	public String sym_token;
	/**
	 * Result of the last num_expr or need_num_expr call.
	 */
	private int num_expr_val;
	private String the_string;

	/**
	 * Register number from the last successful reg_scan, for example 18 for SP.
	 */
	private int reg_no;

	
	public ScanLine(Assembler assembler, SymbolTable symbols) {
		asm=assembler;
		symTable=symbols;
		
	}
	
	public void prepareLine(String text) {
		// Two tildes are appended because a string scan stops on the first '~' and then steps past
		// it, so end_check still finds the second one as an end marker.
		contents = new StringBuffer(text).append("~~").toString();
		position = 0;
		line_error = false;
	}

	public boolean sb_testc(char c) {
		skip_blanks();
		return testc(c);
	}

	private boolean testc(char c) {
		if (contents.charAt(position) == c) {
			position++;
			return true;
		}
		return false;
	}

	/**
	 * return the value of a symbol (0 if still unknown in pass 1)
	 * @param name
	 * @return value of referenced symbol
	 */
	private int get_sym_value(String name){
		// Pass 1 yields 0 for symbols not yet defined so forward references can be sized; pass 2
		// treats a missing symbol as an error but still returns 0.
		Symbol look;
		Symbol sym=new Symbol();
		sym.name=name;
		if (asm.pass_no==1) {
			look=symTable.lookupSymbol(sym);
			if(look!=null) return look.value; else return 0 ;
		} else {
			look=symTable.lookupSymbol(sym);
			if(look!=null) return look.value; 
			instr_error(new StringBuffer("Undefined symbol ").append(name).toString()) ;
		}
		return 0;
	}
	
	/**
	 * Writes the message and the line with the cursor position into the listing; parsing carries
	 * on, so later errors on the same line are listed too.
	 */
	public void instr_error(String msg) {
		asm.asmLister.appendLine(new StringBuffer("ERROR: ").append(msg).toString());
		asm.asmLister.appendLine(new StringBuffer("line=[[").append(contents).append("]] at position=")
			.append(position).append(" char=(").append(contents.charAt(position)).append(")").toString());
		line_error = true;
	}

	/**
	 * Instructions without operands emit the bare opcode word.
	 */
	private void no_op(int opc) {
		asm.fill(opc);
		asm.code_gen();
		end_check();
	}

	/**
	 * The operand's code is added into the low bits of the opcode word, and any extra words the
	 * operand needs are filled after it.
	 */
	private void single_op(int opc) {
		GenOp op = new GenOp();
		if (!gen_op_scan(op)) {
			instr_error("Missing general_operand");
		}
		asm.fill(opc + op.code());
		op.fill(asm);
		asm.code_gen();
		end_check();

	}

	/**
	 * Operand 1's code goes into bits 0 to 7 and operand 2's into bits 8 and up, so "ADD R1,R2"
	 * yields opc + (code of R2 << 8) + code of R1. Extension words follow in the order operand 1,
	 * then operand 2.
	 */
	private void double_op(int opc) {
		GenOp op1 = new GenOp();
		GenOp op2 = new GenOp();
		if (!gen_op_scan(op1)) {
			instr_error("Missing operand 1");
		}
		need_str(",");
		if (!gen_op_scan(op2)) {
			instr_error("Missing operand 2");
		}
		asm.fill(opc + (op2.code() << 8) + op1.code());
		op1.fill(asm);
		op2.fill(asm);
		asm.code_gen();
		end_check();

	}

	public void scan_ADD() {
		double_op(OpCodes.add);
	}

	public void scan_SUB() {
		double_op(OpCodes.sub);
	}

	public void scan_CMP() {
		double_op(OpCodes.cmp);
	}

	public void scan_AND() {
		double_op(OpCodes.and);
	}

	public void scan_OR() {
		double_op(OpCodes.or);
	}

	public void scan_XOR() {
		double_op(OpCodes.xor);
	}

	public void scan_NOT() {
		double_op(OpCodes.not);
	}

	public void scan_MUL() {
		double_op(OpCodes.mul);
	}

	public void scan_DIV() {
		double_op(OpCodes.div);
	}

	public void scan_MOD() {
		double_op(OpCodes.mod);
	}

	public void scan_MOV() {
		double_op(OpCodes.mov);
	}

	public void scan_NOP() {
		no_op(OpCodes.nop);
	}

	public void scan_PRN() {
		single_op(OpCodes.prn);
	}

	public void scan_PRT() {
		single_op(OpCodes.prt);
	}

	public void scan_PRL() {
		single_op(OpCodes.prl);
	}

	public void scan_HALT() {
		no_op(OpCodes.halt);
	}

	public void scan_JMP() {
		single_op(OpCodes.jmp);
	}

	public void scan_JNZ() {
		single_op(OpCodes.jnz);
	}

	public void scan_JZ() {
		single_op(OpCodes.jz);
	}

	public void scan_JGE() {
		single_op(OpCodes.jge);
	}

	public void scan_JGT() {
		single_op(OpCodes.jgt);
	}

	public void scan_TRAP() {
		single_op(OpCodes.trap);
	}

	public void scan_CALL() {
		single_op(OpCodes.call);
	}

	public void scan_RET() {
		no_op(OpCodes.ret);
	}

	public void scan_RETI() {
		no_op(OpCodes.reti);
	}

	/**
	 * Needs a double-quoted file name and asks the assembler to open it as an include.
	 */
	public void scan_INCLUDE() {
		String fname = need_enclosed_string('"');
		System.out.println(new StringBuffer("TRY INCLUDE <<").append(fname)
			.append(">>").toString());
		asm.open_include(fname);
		end_check();
		asm.list_line();
	}

	/**
	 * Returns the value for the caller to bind to the label; EQU itself emits no code.
	 */
	public int scan_EQU() {
		skip_blanks();
		need_num_expr();
		end_check();
		asm.list_line();
		return num_expr_val;
	}

	/**
	 * Reserves space by moving ram_ptr forward by the given count without emitting any words.
	 */
	public void scan_DS() {
		skip_blanks();
		need_num_expr();
		end_check();
		asm.list_line();
		asm.ram_ptr+=  num_expr_val;
	}
	public void scan_ORG() {
		skip_blanks();
		need_num_expr();
		end_check();
		asm.list_line();
		asm.ram_ptr= num_expr_val ;
	}
	/**
	 * The offset is applied only in pass 2, where it is also noted in the listing.
	 */
	public void scan_OFFSET() {
		skip_blanks();
		need_num_expr();
		end_check();
		asm.list_line();
		if (asm.pass_no==2 ) {
			asm.ram_offset= num_expr_val;
			asm.asmLister.appendLine(new StringBuffer("******** OFFSET ").append(
					asm.io.int_hexout(asm.ram_offset)).append('!').toString());
		}
	}

	/**
	 * A quoted string emits one word per character, so "AB" fills two words; anything else must be
	 * a single numeric expression.
	 */
	private void need_DW_elem() {
		skip_blanks();
		if (enclosed_string('\"')) {
			for(int k=0;k<the_string.length();k++) {
				asm.fill(the_string.charAt(k));
			}
		} else {
			need_num_expr() ;
			asm.fill(num_expr_val);
		}
	}
	/**
	 * Accepts a comma-separated list of elements, for example DW 1,"xy",LABEL, and generates all
	 * of them as one code unit.
	 */
	public void scan_DW() {
		skip_blanks();
		need_DW_elem();
		skip_blanks();
		while (testc(',')) {
			need_DW_elem();
			skip_blanks();
		}
		end_check();
		asm.code_gen();
	}

	public void scan_END() {
		end_check();
		asm.list_line();
		asm.end();
	}

	/**
	 * Only a ';' comment or the end sentinel may follow the operands; anything else is reported.
	 */
	private void end_check() {
		skip_blanks();
		char c=contents.charAt(position);
		if (c==';' | c=='~') return;
		instr_error("illegal ongoing text");
	}

	/**
	 * An expression is a single number or a single symbol; there are no operators. Numbers are
	 * tried first because they must start with a digit and symbols with a letter or underscore.
	 */
	private boolean num_expr() {
		num_expr_val=0;
		if (number()) {
			num_expr_val=number_value;
			if(num_error) {
				instr_error("Number wrong") ;
			}
			return true;
		}
		if (symbol()) {
		   num_expr_val=get_sym_value(sym_token);
		   return true;
		}
		return false;
	}

	private int need_num_expr() {
		if (num_expr()) {return num_expr_val;}
		instr_error("Number needed");
   return 0;
	}

	/**
	 * Collects characters up to the closing delimiter, or up to the sentinel if it is missing, and
	 * then steps past the stop character. Example: on "\"a.m32\"" it returns a.m32 and leaves the
	 * cursor just after the closing quote.
	 */
	private String need_enclosed_string(char enclosing) {
		skip_blanks();
		if (contents.charAt(position) != enclosing) {
			instr_error("String missing");
			return "";
		}
		boolean end_reached = false;
		String s = "";
		char c = ' ';
		while (!end_reached) {
			position++;
			c = contents.charAt(position);
			if (c == enclosing | c =='~') {
				end_reached = true;
			} else {
				s = new StringBuffer(s).append(c).toString();
			}
		}
		if (c != enclosing) {
			instr_error("String missing");
		}
		position++;
		return s;
	}

	
	/**
	 * Same scan as need_enclosed_string, but a missing opening delimiter is not an error: it
	 * returns false so the caller can try a number instead. The text goes into the_string.
	 */
	private boolean enclosed_string(char enclosing) {
		the_string="";
		skip_blanks();
		if (contents.charAt(position) != enclosing) {
			return false ;
		}
		boolean end_reached = false;
		String s = "";
		char c = ' ';
		while (!end_reached) {
			position++;
			c = contents.charAt(position);
			if (c == enclosing | c =='~') {
				end_reached = true;
			} else {
				s = new StringBuffer(s).append(c).toString();
			}
		}
		if (c != enclosing) {
			instr_error("String missing");
		}
		position++;
		the_string=s ;
		return true;
	}

	private void need_str(String s) {
		if (teststr(s)) {
			return;
		}
		instr_error(new StringBuffer("String <<").append(s)
			.append(">> needed").toString());
	}

	/**
	 * Register names are matched with a_teststr, so R1 does not match inside R12 and SP does not
	 * match SPX. The numbers skip 14, 15, 19 and 23.
	 */
	private boolean reg_scan() {
		if (a_teststr("R0")) {
			reg_no = 0;
			return true;
		}
		if (a_teststr("R1")) {
			reg_no = 1;
			return true;
		}
		if (a_teststr("R2")) {
			reg_no = 2;
			return true;
		}
		if (a_teststr("R3")) {
			reg_no = 3;
			return true;
		}
		if (a_teststr("R4")) {
			reg_no = 4;
			return true;
		}
		if (a_teststr("R5")) {
			reg_no = 5;
			return true;
		}
		if (a_teststr("R6")) {
			reg_no = 6;
			return true;
		}
		if (a_teststr("R7")) {
			reg_no = 7;
			return true;
		}
		if (a_teststr("PC")) {
			reg_no = 8;
			return true;
		}
		if (a_teststr("STATUS")) {
			reg_no = 9;
			return true;
		}
		if (a_teststr("INTFLAGS")) {
			reg_no = 10;
			return true;
		}
		if (a_teststr("INTBASE")) {
			reg_no = 11;
			return true;
		}
		if (a_teststr("TIMER")) {
			reg_no = 12;
			return true;
		}
		if (a_teststr("TRELOAD")) {
			reg_no = 13;
			return true;
		}
		if (a_teststr("SSP")) {
			reg_no = 16;
			return true;
		}
		if (a_teststr("USP")) {
			reg_no = 17;
			return true;
		}
		if (a_teststr("SP")) {
			reg_no = 18;
			return true;
		}
		if (a_teststr("SBASE")) {
			reg_no = 20;
			return true;
		}
		if (a_teststr("UBASE")) {
			reg_no = 21;
			return true;
		}
		if (a_teststr("BASE")) {
			reg_no = 22;
			return true;
		}
		if (a_teststr("SLIMIT")) {
			reg_no = 24;
			return true;
		}
		if (a_teststr("ULIMIT")) {
			reg_no = 25;
			return true;
		}
		if (a_teststr("LIMIT")) {
			reg_no = 26;
			return true;
		}
		return false;
	}
	
	/**
	 * Parses an optional "[reg]" index suffix after an operand. reg_no is saved and restored
	 * because the index scan overwrites it.
	 */
	private void chk_idx(GenOp op) {
		int reg_save=reg_no;
		skip_blanks();
		if(!testc('[')) {return;}
		skip_blanks();
		System.out.println(new StringBuffer("[[").append(contents).append("]] <")
			.append(contents.charAt(position)).append(">").toString());
		if(!reg_scan()) {instr_error("Index Register missing !");return;}
		op.index_reg=reg_no;
		reg_no=reg_save;
		skip_blanks();
		need_str("]");
	}

	private boolean gen_op_scan(GenOp op) {
		skip_blanks();
		op.d1 = 0;
		op.d2 = 0;
		op.regno = -1;
		op.typ = -1;
		op.index_reg=-1;
		if (reg_scan()) {
			op.regno = reg_no;
			op.typ = GenOp.TT_REGISTER;
			return true;
		}
		if (a_teststr("TOS")) {
			op.regno = 0;
			op.typ = GenOp.TT_TOS;
			return true;
		}
		if (teststr("@")) {
			need_num_expr();
			chk_idx(op);
			op.typ = GenOp.TT_ABSOLUTE;
			op.d1 = num_expr_val;
			return true;
		}
		if (num_expr()) {
			op.d1 = num_expr_val;
			skip_blanks();
			if (!teststr("(")) {
				op.typ = GenOp.TT_IMMEDIATE;
				return true;
			}
			skip_blanks();
			if (reg_scan()) {
				op.regno = reg_no;
				op.typ = GenOp.TT_REG_RELATIVE;
				op.d1 = num_expr_val;
				skip_blanks(); need_str(")");
				chk_idx(op);
				return true;
			}
			// Second form: d1 then (d2(reg)), so two closing parentheses are needed.
			need_num_expr();
			op.d2 = num_expr_val;
			need_str("(");
			if (!reg_scan()) {
				instr_error ( "Register needed");
			} 
			op.regno = reg_no;
			op.typ = GenOp.TT_REG_REL_RELATIVE;
			skip_blanks(); need_str(")");
			skip_blanks(); need_str(")");

			chk_idx(op);
			return true;
		}

		return false;
	} //...gen_op_scan

	/**
	 * check if string is following
	 * @param s
	 * @return true when string is following
	 */
	public boolean teststr(String s) {
		// Plain prefix match; it does not check what follows, unlike a_teststr.
		if (contents.startsWith(s, position)) {
			position = position + s.length();
			return true;
		}
		return false;
	}

	/**
	 * check if string is following
	 * @param s
	 * @return true when string is following but not if it is the start of a longer string
	 */
	public boolean a_teststr(String s) {
		int p1;
		if (contents.startsWith(s, position)) {
			p1 = position + s.length();
			// A following letter, digit or underscore means s is only the start of a longer word,
			// so the cursor is left unchanged.
			if(is_alpha(contents.charAt(p1))|is_num(contents.charAt(p1))) return false;
			position = p1;
			return true;
		}
		return false;
	}

	/**
	 * get following symbol
	 * @return true,when symbol found
	 */
	public boolean symbol() {
		// A symbol starts with a letter or underscore and continues over letters, digits and
		// underscores.
		if (is_alpha(contents.charAt(position))) {
			sym_token = "";
			while (is_alpha(contents.charAt(position)) |
				is_num(contents.charAt(position))) {
					sym_token = new StringBuffer(sym_token)
					.append(contents.charAt(position++)).toString();
			}
			return true;
		}
		return false;
	}

	/**
	 * return following number and value as number_value integer
	 * @return true , when success
	 */
	private boolean number() {
		// Reads a whole alphanumeric token starting with a digit, then chooses the radix from its
		// last character: B for binary, H for hex, otherwise decimal. Examples: "101B" gives 5,
		// "1FH" gives 31 and "0FFH" gives 255; "FFH" starts with a letter and is read as a symbol
		// instead.
		if (is_num(contents.charAt(position))) {
			number_value = 0;
			num_error = false;
			char last_char;
			sym_token = "";
			last_char = contents.charAt(position++);
			sym_token = new StringBuffer(sym_token).append(last_char).toString();
			while (is_alpha(contents.charAt(position)) | is_num(contents.charAt(position))) {
				last_char = contents.charAt(position++);
				sym_token = new StringBuffer(sym_token)
				.append(last_char).toString();
			}
			if (last_char == 'B') {
				num_error = false;
				number_value=0;
				// The loop stops one character early to skip the B suffix; any digit other than 0
				// or 1 sets num_error.
				for(int k=0;k<sym_token.length()-1;k++) {
					char c = sym_token.charAt(k);
					if(c=='0'){number_value= (number_value<<1);}
					else if(c=='1') {number_value=(number_value<<1) +1; } 
					else {num_error=true;}
				}
				return true ;
			}
			if (last_char == 'H') {
				num_error = false;
				number_value=0;
				// Hex digits must be uppercase; lowercase letters set num_error.
				for(int k=0;k<sym_token.length()-1;k++) {
					char c = sym_token.charAt(k);
					if((('0'<=c) &(c<='9'))){number_value= number_value*16+(c-'0');}
					else if ((('A'<=c) &(c<='F'))){number_value= number_value*16+(c-'A'+10);}
					else {num_error=true;}
				}
				return true ;
			}
			num_error = false;
			number_value=0;
			// With no suffix every character must be a decimal digit, so "12X" sets num_error.
			for(int k=0;k<sym_token.length();k++) {
			    char c = sym_token.charAt(k);
				if((('0'<=c) &(c<='9'))){number_value= number_value*10+(c-'0');}
				else {num_error=true;}
			}
			return true ;
		}
		return false;
	}

	/**
	 * skip over blanks and tabs (but not line feeds !)
	 */
	public void skip_blanks() {
		while (is_blank(contents.charAt(position))) position++;
	}

	private boolean is_blank(char c) {
		if (c == ' ' | c == '\t')  return true;
	    return false;
	}

	private boolean is_alpha(char c) {
		if(('A' <= c & c <= 'Z') |	('a' <= c & c <= 'z')| c=='_') return true;
		return false ;
	}

	private boolean is_num(char c) {
		return ('0' <= c & c <= '9') ;
	}
}
