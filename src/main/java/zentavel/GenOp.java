/*
 * Describes one instruction operand. typ selects the addressing mode, and regno, d1, d2 and
 * index_reg hold its parts, with -1 meaning unset. code() gives the operand's mode byte, and
 * fill() appends the operand's extra words to the Assembler's fill buffer. The two methods agree
 * on the layout, with the index register word appended last.
 */
package zentavel;

/**
* A GenOp is a general addressing mode.
* Among other stuff, it generates fill().
* 
*/


public class GenOp {

    public static final int TT_REGISTER = 2;
    public static final int TT_IMMEDIATE = 3;
    public static final int TT_ABSOLUTE = 4;
    public static final int TT_REG_RELATIVE = 5;
    public static final int TT_TOS = 6;
    public static final int TT_REG_REL_RELATIVE = 7;

    public int typ = -1;  // type
    public int regno = -1; // register number
    public int d1 = -1; // data_1 (immediate or displacement )
    public int d2 = -1; // data 2
    public int index_reg = -1; // index register, if defined


    public String toString ( ) {
       String s = "<<genobj typ= " + typ + " regno= " + regno +
            " d1= " + d1 + " d2=" + d2 +
            " idx=" + index_reg + " >>";
       return s;
    }

    private void fidx ( Assembler asm ) {  // fill (index)
        if ( index_reg != -1 ) {
            asm.fill( index_reg );
        }
    }

    /**
     * Words per mode: register gives only the index; immediate gives d1 and never an index;
     * absolute and register-relative give d1 then the index; reg-rel-relative gives d1, d2, then
     * the index; TOS gives nothing. An unknown typ prints a message and adds no words.
     */
    public void fill ( Assembler asm ) {
        if ( typ == TT_REGISTER ) {
            fidx( asm );
        } else if ( typ == TT_IMMEDIATE ) {
            asm.fill( d1 );
        } else if ( typ == TT_ABSOLUTE ) {
            asm.fill( d1 );
            fidx( asm );
        } else if ( typ == TT_REG_RELATIVE ) {
            asm.fill( d1 );
            fidx( asm );
        } else if ( typ == TT_REG_REL_RELATIVE ) {
            asm.fill( d1 );
            asm.fill( d2 );
            fidx( asm );
        } else if ( typ == TT_TOS ) {
            return;
        } else {
            System.out.println("illegal gen_op typ="+typ);
        }
    }

    /**
     * The 0x80 bit in the mode byte tells the decoder that an index word follows the data words.
     */
    private int ii() { // index_indicator
        if ( index_reg != -1 ) {
            return 0x80;
        }
        return 0;
    }

    /** "code" returns the 1st function code.
    *   ( note: immediate is returned immediately ;-), and does not allow index!
    */
    public int code( ) {
        // For example, register 3 with index 5 gives 0x00+0x80+3 = 0x83, and register-relative on
        // register 2 without an index gives 0x42. Immediate is always 0x20 because fill() emits no
        // index word for it. An unknown typ returns -1.
        if ( typ == TT_REGISTER ) {
            return 0x00 + ii() + regno;
        } else if ( typ == TT_IMMEDIATE ) {
            return 0x20;
        } else if ( typ == TT_ABSOLUTE ) {
            return 0x22 + ii();
        } else if ( typ == TT_REG_RELATIVE ) {
            return 0x40 + ii() + regno;
        } else if ( typ == TT_REG_REL_RELATIVE ) {
            return 0x60 + ii() + regno;
        } else if ( typ == TT_TOS ) {
            return 0x23 ;
        } else {
            System.out.println("1 gen_op typ=" + typ);
            return -1;
        }
    }

}
