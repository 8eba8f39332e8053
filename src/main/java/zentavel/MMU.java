package zentavel;

/**
* The MMU just checks adresses and REALLY implements them
*  A limit of zero disables the address check.
* 
*/
public class MMU {
    private Assembler asm;
    private CPU cpu;
    private TextLister mmuLister;
    private IOHelper io = new IOHelper();
    
         public MMU(CPU cpu, Assembler assembler, TextLister tl){
           this.cpu = cpu;
           asm = assembler;
           mmuLister = tl;
    }
         
    /**
     * The check is against the address before relocation. A fault does not stop the access; it
     * only sets the MMU error bit in STATUS.
     */
    private void adr_check( int adr, int limreg ) {
       int limit = cpu.cpu_regs[ limreg ];
       if ( limit != 0 && adr >= limit ) {
         mmuLister.appendLine( "MMU FAULT: @" + io.int_hexout_raw(adr) + " >= " + io.int_hexout_raw( limit ) );
         cpu.registerpanel.write( CPU.rr_STATUS, CPU.bitMMUerr | cpu.registerpanel.read(CPU.rr_STATUS) );
       }
    }
    
    public int read( int adr, boolean is_user ) {
       // User mode checks against ULIMIT and relocates by UBASE; system mode uses SLIMIT and SBASE.
       if ( is_user ) {
         adr_check( adr, CPU.rr_ULIMIT );
         adr+=cpu.cpu_regs[ CPU.rr_UBASE ];
       } else {
         adr_check( adr, CPU.rr_SLIMIT );
         adr+=cpu.cpu_regs[ CPU.rr_SBASE ];
       }
       // The relocated address wraps into the 64K RAM, so it can never go outside the array.
       adr &= 0xffff;
       int v = asm.ram[ adr ];
       mmuLister.appendLine( "MMU read  @" + io.int_hexout_sb(adr)+ " >> " + io.int_hexout_sb(v) );
      return v;
    }
    
    public void write( int adr, int v, boolean is_user ) {
       if ( is_user ) {
         adr_check( adr, CPU.rr_ULIMIT );
         adr+=cpu.cpu_regs[ CPU.rr_UBASE ];
       } else {
         adr_check( adr, CPU.rr_SLIMIT );
         adr+=cpu.cpu_regs[ CPU.rr_SBASE ];
       }
       adr &= 0xffff;
       mmuLister.appendLine( "MMU write @" + io.int_hexout_sb(adr)+ " << " + io.int_hexout_sb(v) );
       asm.ram[ adr ] = v;
    }
    
}
