/*
 * The values are shifted left by 24 so that the lower bytes stay free for operand fields. For
 * example, add = 17<<24 = 0x11000000.
 */
package zentavel;

// opcode number in the top byte of the instruction word
public class OpCodes  {


   static final int nop =   1<<24;
   static final int add = 17<<24;
   static final int sub = 18<<24;
   static final int and = 19<<24;
   static final int or =  20<<24;
   static final int xor = 21<<24;
   static final int not = 22<<24;
   static final int cmp = 23<<24;
   static final int mul = 24<<24;
   static final int div = 25<<24;
   static final int mod = 26<<24;

   static final int mov = 33<<24;

   static final int jmp = 49<<24;
   static final int jnz = 50<<24;
   static final int jge = 51<<24;
   static final int jgt = 52<<24;
   static final int jz = 53<<24;

   static final int call = 65<<24;
   static final int ret = 66<<24;

   static final int INT = 67<<24;
   static final int reti = 68<<24;
   static final int trap = 69<<24;

   /**
    * Negative numbers put 0xF1 to 0xF4 in the top byte, for example -15<<24 = 0xF1000000.
    */
   static final int prn = -15<<24;
   static final int halt = -14<<24;
   static final int prt = -13<<24;
   static final int prl = -12<<24;

}
