/*
 * Decodes one instruction operand byte into an addressing mode and a value, reading any extension
 * words at the program counter and advancing it past each one. The instruction then reads or
 * writes that operand through get and put. decode must run first, because it sets is_what, value
 * and the disassembly text sd that get and put depend on. get and put dispatch on is_what to a
 * register, an immediate, a memory address (accessed through the MMU in the current user/kernel
 * mode) or the stack.
 */
package zentavel;

public class Operand {



	/**
	 * Addressing modes stored in is_what; decode sets is_what to -1 when the type bits match none
	 * of them.
	 */
	public static final int OP_ISREG=0;
	public static final int OP_ISADR=1;
	public static final int OP_ISVAL=2;
	public static final int OP_ISTOS=3;
	private final CPU cpu;
	public int is_what;
	/**
	 * Holds a register number, an immediate value or an effective address, depending on is_what.
	 */
	public int value;
	/**
	 * Disassembly text for the operand, built by decode.
	 */
	public String sd;
	


	    
	    

	/**
	 * 
	 * @param cpu set up this class with pointer to some simulator object
	 * @param name the operand's name in the console greeting
	 */
	public Operand(CPU cpu,String name){
		System.out.println("Hello, im am OPERAND("+name+")");
		
		this.cpu=cpu;
		
	}
	
	/**
	 * For a stack operand each call pops, so a second get returns the next entry.
	 */
	public int get(){
		if(is_what==OP_ISREG) return cpu.registerpanel.read(value);
		else if(is_what==OP_ISVAL) return (value);
		else if(is_what==OP_ISADR) return cpu.mmu.read(value,cpu.registerpanel.user_mode());
		else if(is_what==OP_ISTOS)  return cpu.SPpop();
		else {
			System.out.println("OP get error");
			System.exit(4);
		}
		return 0;
	}
	public void put(int v){
		if(is_what==OP_ISREG) cpu.registerpanel.write(value,v);
		else if(is_what==OP_ISVAL){
			System.out.println("Acess Error");
			// Writing to an immediate halts the simulated CPU instead of exiting the program.
			cpu.halted=true;
		}
		else if(is_what==OP_ISADR) cpu.mmu.write(value,v,cpu.registerpanel.user_mode());
		else if(is_what==OP_ISTOS)  cpu.SPpush(v);
		
		else{
			System.out.println("OP put error");
			System.exit(3);
		}
	}
	
	
	private int indexed(int adr){
		// The next word names the index register, and its raw cpu_regs entry is added without the
		// stack-pointer remapping that registerpanel.read applies.
		int i=value=cpu.mmu.read(cpu.cpu_regs[CPU.rr_PC],cpu.registerpanel.user_mode());
		cpu.cpu_regs[CPU.rr_PC]+=1;
		sd=sd+"["+CPU.rrname[i]+"]";
		return adr+cpu.cpu_regs[i];
	}
	
	public void decode(byte operand_code){
	    byte reg_no,typ;
	
	    is_what=-1;
	    value=-1;
	    sd="";
	
	    // The top three bits give the mode and the low five give the register; for example, 0x45
	    // gives typ 2 and reg_no 5, a displacement from R5.
	    typ=(byte) ((operand_code >>> 5) &7);
	    reg_no=(byte) (operand_code&0x1f);
	    
	    if(typ==0){ //r
	    	value=reg_no;
	    	is_what=OP_ISREG;
	    	sd=CPU.rrname[reg_no];
	    }
	    else if((typ==1) & (reg_no==0)){
	   
	    	        is_what=OP_ISVAL;
	                value=cpu.mmu.read(cpu.cpu_regs[CPU.rr_PC],cpu.registerpanel.user_mode());
	                cpu.cpu_regs[CPU.rr_PC]+=1;
	                sd=cpu.cpu_io.int_hexout(value);
	                 
	    }
	    else if((typ==1) & (reg_no==3)){
                is_what=OP_ISTOS;  
                sd="TOS";        
        }
	    	else if(((typ&3)==1) & (reg_no==2)){ //@
	    		is_what=OP_ISADR;
	    		value=cpu.mmu.read(cpu.cpu_regs[CPU.rr_PC],cpu.registerpanel.user_mode());
	    		cpu.cpu_regs[CPU.rr_PC]+=1;
	    		sd="@"+cpu.cpu_io.int_hexout(value);
	    		// Bit 4 of typ (0x80 in the byte) adds an index register to the base address.
	    		if((typ&4)==4){
	    			value=indexed(value);
	    		}
	    	}
	    	else if((typ&3)==2){ //x(rx)
	    		is_what=OP_ISADR;
	    		value=cpu.registerpanel.read(reg_no);
	    		int dsp=cpu.mmu.read(cpu.cpu_regs[CPU.rr_PC],cpu.registerpanel.user_mode());
	    		cpu.cpu_regs[CPU.rr_PC]+=1;
	    		sd=cpu.cpu_io.int_hexout(dsp)+"("+ CPU.rrname[reg_no]+")";
	    		value+=dsp;
	    		if((typ&4)==4){
	    			value=indexed(value);
	    		}
	    	}
	    	else if((typ&3)==3){ //d1(d2(rx))
	    		is_what=OP_ISADR;
	    		int d1=cpu.mmu.read(cpu.cpu_regs[CPU.rr_PC],cpu.registerpanel.user_mode());
	    		cpu.cpu_regs[CPU.rr_PC]+=1;
	    		int d2=cpu.mmu.read(cpu.cpu_regs[CPU.rr_PC],cpu.registerpanel.user_mode());
	    		cpu.cpu_regs[CPU.rr_PC]+=1;
	    		sd=cpu.cpu_io.int_hexout(d1)+"("+cpu.cpu_io.int_hexout(d2)+"("+ CPU.rrname[reg_no]+"))";
	    		// Memory indirect: the word at register plus d2 is fetched, then d1 is added to
	    		// form the address.
	    		value=cpu.mmu.read(cpu.registerpanel.read(reg_no)+d2,cpu.registerpanel.user_mode())+d1;
	    		if((typ&4)==4){
	    			value=indexed(value);
	    		}
	    	}
	    	
	    	else {
	    		System.out.println("unknown TYP");	
	    	}
	
	}
}
