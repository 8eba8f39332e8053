/*
 * Simulates a small 32-bit register machine behind a Swing control panel, and hosts the assembler
 * and editor buttons. The constructor builds the listers, register panel, MMU and buttons, resets
 * the registers and then loops forever: while not halted it calls one_instruction, otherwise it
 * parks in run_wait until run_start notifies it. one_instruction counts down the timer, may inject
 * a pending interrupt, fetches an opcode word through the MMU and dispatches on its upper 16 bits
 * to a sim_ handler. Handlers use Operand objects for operands, registerpanel and cpu_regs for
 * registers, and mmu for memory, and log to cpuLister. Button listeners run on the Swing event
 * thread and coordinate with the loop through halted, halt_ack and the CPU monitor.
 */
package zentavel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CPU extends JPanel {
  // Objects
  private static final long serialVersionUID = 8993448030377785121L;
  // FileChooser keeps its last directory
  private JFileChooser fc;
  // Status variables 
  public volatile boolean halted = true;
  /**
   * Set true whenever the loop has stopped executing (run_wait, HALT, illegal opcode) and cleared
   * only by run_start; the Reset, Break and Step listeners test it.
   */
  private volatile boolean halt_ack = false; // informs about successful halt
  
  // Listers for text output
  private TextLister cpuLister,    /* Collects CPU instructions */
                     outputLister; /* Output of CPU (PRN,PRT,PRL) */
  
  /**
   * Indices into cpu_regs, reg_Texts and rrname for the general registers, PC and STATUS.
   */
  public static final int rr_r0=0x00,
                          rr_r1=0x01,
                          rr_r2=0x02,
                          rr_r3=0x03,
                          rr_r4=0x04,
                          rr_r5=0x05,
                          rr_r6=0x06,
                          rr_r7=0x07,
                          rr_PC=0x08,
                          rr_STATUS=0x09;

  /**
   * STATUS bits: bitUSER selects user-mode memory access and is cleared on INT/TRAP, bitMMUerr
   * halts the loop after the instruction that set it, bitZERO is the zero flag, bitTIMrun enables
   * the timer countdown. Bit 0x2 is used separately as the greater-or-equal flag.
   */
  public static final int bitUSER=0x00010000,
                          bitMMUerr=0x00020000,
                          bitZERO=0x00000001,
                          bitTIMrun=0x00000100;
  

  /**
   * Stack and memory-bound register indices; slots 0x13, 0x16 and 0x17 have no register and show
   * "-" in rrname.
   */
  public static final int rr_SSP=0x10,
                          rr_USP=0x11,
                          rr_SP=0x12,
                          rr_SBASE=0x14,
                          rr_UBASE=0x15,
                          rr_SLIMIT=0x18,
                          rr_ULIMIT=0x19;
  
  public static final int rr_INTFLAGS=0x0A;
  /**
   * INTFLAGS layout: bit 0 enables all interrupts, then each source has an enable bit and a
   * pending bit; the ofs values are word offsets into the vector table at INTBASE.
   */
  private static final int bitINTena=1,
                          bitTI1ena=2,
                          bitTI1int=4,
                          bitEX1ena=8,
                          bitEX1int=0x10,
                          bitEX2ena=0x20,
                          bitEX2int=0x40,
                          ofsTI1=1,
                          ofsEX1=2,
                          ofsEX2=3;
  public static final int rr_INTBASE=0x0B,
                          rr_TIMER=0x0C,
                          rr_TRELOAD=0x0D;
  
  // Register file = first 32 entries of cpu_regs[]... 
  private static final int max_regs=0x20;
  /**
   * Display names indexed by register number, one for each of the 32 cpu_regs slots.
   */
  public static final String rrname[] = {"R0",
                                         "R1",
                                         "R2",
                                         "R3",
                                         "R4",
                                         "R5",
                                         "R6",
                                         "R7",
                                         "PC",
                                         "STATUS",
                                         "INTFLAGS",
                                         "INTBASE",
                                         "TIMER",
                                         "TRELOAD",
                                         "-",
                                         "-",
                                         "SSP",
                                         "USP",
                                         "SP",
                                         "-",
                                         "SBASE",
                                         "UBASE",
                                         "-",
                                         "-",
                                         "SLIMIT",
                                         "ULIMIT",
                                         "-",
                                         "-",
                                         "-",
                                         "-",
                                         "-", 
                                         "-"};
  /**
   * Raw register values; some handlers modify entries directly and then call registerpanel.show to
   * refresh the display, while others go through registerpanel.write.
   */
  public int cpu_regs[]=new int[max_regs];

  public JTextField reg_Texts[]=new JTextField[max_regs];
  // Register text fields as Panel
  public RegisterPanel registerpanel= new RegisterPanel(this,"Registers");

  // IOHelper-object 
  public IOHelper cpu_io;

  // MMU-Object
  public MMU mmu;

  // Decoding helpers
  private Operand op1_operand=new Operand(this,"OP1"), op2_operand=new Operand(this,"OP2");
  
  // previous pc for correct address calculation
  private boolean int_ack;
  /**
   * opcode is the word being executed, either fetched or injected by int_chk; old_pc is PC before
   * the fetch, which sim_INT pushes so that RETI resumes the instruction that was pre-empted.
   */
  private int opcode,old_pc;

  // ASSEMBLER PART
  private ASMDriver asmDrv;
  private Editor editBox;
  private JTextField edFileName;
  public JTextField edPath;
  private TextLister asmLister,
                     mmuLister; /* Collects MMU messages */

  /****************************/
  /* HERE ARE INSTRUCTIONS !  */
  /****************************/

  private void sim_NOP() {
    cpuLister.appendLine("NOP");
    registerpanel.show(rr_PC); 
  }

  private void sim_HALT() {
    registerpanel.show(rr_PC);     
    System.out.println("--HALT OF CPU--");
    cpuLister.appendLine("HALT");
    halted=true;
    halt_ack=true;
  }

  /**
   * Prints the operand value in hex followed by a space, with no line break, so consecutive PRNs
   * share a line.
   */
  private void sim_PRN(byte src) {
    int rvalue; 
    op1_operand.decode(src);
    rvalue=op1_operand.get();
    cpuLister.appendLine("PRN "+op1_operand.sd);
    outputLister.append(cpu_io.int_hexout(rvalue));
    outputLister.append(" ");
    registerpanel.show(rr_PC); 
  }

  /**
   * Only a direct-address operand supplies the string start; any other operand mode reads from
   * address 0. Each memory word up to the first zero word becomes one char, and reads use the
   * current user/supervisor mode.
   */
  private void sim_PRT(byte src) {
    int adr,ic;

    op1_operand.decode(src);
    cpuLister.appendLine("PRT "+op1_operand.sd);
    // direct operand gives the string address
    if (op1_operand.is_what==Operand.OP_ISADR) adr=op1_operand.value; else adr=0;
    StringBuffer s=new StringBuffer("");
    ic=mmu.read(adr++,registerpanel.user_mode());
    while (ic!=0) {
        s.append((char)ic);
        ic=mmu.read(adr++,registerpanel.user_mode());
    }
    outputLister.append(s.toString());
    registerpanel.show(rr_PC); 
  }

  /**
   * Same zero-terminated string walk as PRT, but the output ends with a line break.
   */
  private void sim_PRL(byte src) {
    int adr,ic;

    op1_operand.decode(src);
    cpuLister.appendLine("PRL "+op1_operand.sd);
    // direct operand gives the string address
    if (op1_operand.is_what==Operand.OP_ISADR) adr=op1_operand.value; else adr=0;
    StringBuffer s=new StringBuffer("");
    ic=mmu.read(adr++,registerpanel.user_mode());
    while (ic!=0) {
        s.append((char)ic);
        ic=mmu.read(adr++,registerpanel.user_mode());
    }
    outputLister.appendLine(s.toString());
    registerpanel.show(rr_PC); 
  }

  /**
   * PC has already been advanced past the opcode by the fetch, so writing PC here replaces the
   * next address.
   */
  private void sim_JMP(byte src) {
    int rvalue;

    op1_operand.decode(src);
    rvalue=op1_operand.get();
    cpuLister.appendLine("JMP "+op1_operand.sd);
    registerpanel.write(rr_PC,rvalue);     
  }

  /**
   * Supervisor stack with post-decrement: the value goes at SSP and then SSP drops by one, so the
   * stack grows downward. For example, with SSP=0x100 it writes 0x100 and leaves SSP=0xFF; SSPpop
   * then reads 0x100 and restores SSP=0x100. The access always uses supervisor mode.
   */
  private void SSPpush(int v) {
    int push_adr;

    push_adr=registerpanel.read(rr_SSP);
    mmu.write(push_adr,v,false);
    registerpanel.write(rr_SSP,push_adr-1); 
  }

  private int SSPpop() {
    int v,pop_adr;

    pop_adr=registerpanel.read(rr_SSP)+1;
    v=mmu.read(pop_adr,false); // SSP is effective in super mode only
    registerpanel.write(rr_SSP,pop_adr);
    return v;
  }

  /**
   * Same downward post-decrement scheme as SSPpush, but on SP and with the current mode's memory
   * access; CALL and RET use the same layout.
   */
  public void SPpush(int v) {
    int push_adr;

    push_adr=registerpanel.read(rr_SP);
    mmu.write(push_adr,v,registerpanel.user_mode());
    registerpanel.write(rr_SP,push_adr-1);
  }

  public int SPpop() {
    int pop_adr,v;

    pop_adr=registerpanel.read(rr_SP)+1;
    v=mmu.read(pop_adr,registerpanel.user_mode());
    registerpanel.write(rr_SP,pop_adr);
    return v; 
  }

  /**
   * Hardware interrupt entry, reached only through an opcode injected by int_chk. The vector
   * offset is the low 4 bits of that opcode. STATUS is pushed before the user bit is cleared, so
   * RETI restores the previous mode. The handler address is read in supervisor mode from
   * INTBASE+ofs; for example, INTBASE=0x40 and ofs=2 reads the word at 0x42.
   */
  private void sim_INT(int opc) {
    int ofs,new_pc;

    ofs=opc&0x0f;
    // push STATUS and PC
    SSPpush(registerpanel.read(rr_STATUS));
    SSPpush(old_pc);
    // clear user bit (=enter system mode)
    cpu_regs[rr_STATUS]&=~bitUSER;
    registerpanel.show(rr_STATUS);
    // get new PC
    new_pc=mmu.read(registerpanel.read(rr_INTBASE)+ofs,false);
    registerpanel.write(rr_PC,new_pc);
    cpuLister.appendLine(" INT ofs ="+ofs+" goes to "+cpu_io.int_hexout(new_pc)); 
  }

  /**
   * Software interrupt: the operand value masked to 0..15 selects the vector. STATUS is captured
   * before the user bit is cleared, so the saved copy keeps the caller's mode. The pushed PC
   * already points past the TRAP, so RETI continues after it rather than repeating it.
   */
  private void sim_TRAP(byte src) {
    int ofs,new_pc,oldSTATUS;

    op1_operand.decode(src);
    ofs=op1_operand.get();
    ofs&=0x0f;
    cpuLister.appendLine("INT "+op1_operand.sd);

    // push STATUS and NEXT-PC
    oldSTATUS=registerpanel.read(rr_STATUS);
    // clear user bit (=enter system mode)
    cpu_regs[rr_STATUS]&=~bitUSER;
    SSPpush(oldSTATUS);
    SSPpush(registerpanel.read(rr_PC));
    registerpanel.show(rr_STATUS);    
    // get new PC
    new_pc=mmu.read(registerpanel.read(rr_INTBASE)+ofs,false);
    registerpanel.write(rr_PC,new_pc); 
    cpuLister.appendLine(" INT ofs ="+ofs+" goes to "+cpu_io.int_hexout(new_pc));
  }

  /**
   * Pops in the reverse order of INT/TRAP: PC first, then STATUS, which restores the user bit and
   * flags.
   */
  private void sim_RETI() {
    registerpanel.write(rr_PC,SSPpop());
    registerpanel.write(rr_STATUS,SSPpop());
    cpuLister.appendLine("RETI to "+cpu_io.int_hexout(registerpanel.read(rr_PC)));
  }

  /**
   * Pushes the return address (PC already past CALL) on the SP stack in the same downward order as
   * SPpush, then jumps.
   */
  private void sim_CALL(byte src) {
    int rvalue,push_adr;

    op1_operand.decode(src);
    rvalue=op1_operand.get();      
    cpuLister.appendLine("CALL "+op1_operand.sd);
    // push RET ADR
    push_adr=registerpanel.read(rr_SP);
    mmu.write(push_adr,registerpanel.read(rr_PC),registerpanel.user_mode());
    registerpanel.write(rr_SP,push_adr-1); 
    // set PC
    registerpanel.write(rr_PC,rvalue);     
  }

  /**
   * Mirrors CALL: pre-increments SP, reads the return address in the current mode and jumps there.
   */
  private void sim_RET() {
    int ret_adr,pop_adr;

    pop_adr=registerpanel.read(rr_SP)+1;
    ret_adr=mmu.read(pop_adr,registerpanel.user_mode());
    registerpanel.write(rr_SP,pop_adr);
    cpuLister.appendLine("RET to "+cpu_io.int_hexout(ret_adr));
    // set old PC
    registerpanel.write(rr_PC,ret_adr);     
  }

  /**
   * The branch is taken when the zero flag is clear; both paths log, and a branch not taken only
   * refreshes the PC display.
   */
  private void sim_JNZ(byte src) {
    int rvalue; 

    op1_operand.decode(src);
    rvalue=op1_operand.get();
    if ((cpu_regs[rr_STATUS]&bitZERO)==0) {
      cpuLister.appendLine("JNZ "+op1_operand.sd);
      registerpanel.write(rr_PC,rvalue);
    } else {
      cpuLister.appendLine("JNZ "+op1_operand.sd);
      registerpanel.show(rr_PC); 
    }
  }

  private void sim_JZ(byte src) {
    int rvalue; 

    op1_operand.decode(src);
    rvalue=op1_operand.get();
    if ((cpu_regs[rr_STATUS]&bitZERO)!=0) {
      cpuLister.appendLine("JZ "+op1_operand.sd);
      registerpanel.write(rr_PC,rvalue);
    } else {
      cpuLister.appendLine("JZ "+op1_operand.sd);
      registerpanel.show(rr_PC); 
    }
  }

  private void sim_JGE(byte src) {
    int rvalue; 

    op1_operand.decode(src);
    rvalue=op1_operand.get();
    cpuLister.appendLine("JGE "+op1_operand.sd);
    // Tests only the greater-or-equal bit that ge_flag sets in CMP.
    if ((cpu_regs[rr_STATUS]&0x00000002)==0x00000002) {
      registerpanel.write(rr_PC,rvalue);
    } else registerpanel.show(rr_PC); 
  }

  private void sim_JGT(byte src) {
    int rvalue; 

    op1_operand.decode(src);
    rvalue=op1_operand.get();
    cpuLister.appendLine("JGT "+op1_operand.sd);
    // Masking bits 0 and 1 and comparing with 2 means "greater-or-equal set, zero clear", which is
    // d>s. For example, CMP 5,3 gives 2 (taken), while CMP 3,3 gives 3 (not taken).
    if ((cpu_regs[rr_STATUS]&0x00000003)==2) {
      registerpanel.write(rr_PC,rvalue);
    } else registerpanel.show(rr_PC); 
  }

  private void zero_flag(boolean z) {
    if (z) cpu_regs[rr_STATUS]|=bitZERO;
      else cpu_regs[rr_STATUS]&=~bitZERO;
      registerpanel.show(rr_STATUS);
  }

 /**
  * Signed comparison of the raw ints; it sets or clears STATUS bit 0x2 and leaves the other bits
  * unchanged.
  */
 private void ge_flag(int a,int b) {
    if (a>=b) cpu_regs[rr_STATUS]|=0x00000002;
      else cpu_regs[rr_STATUS]&=~0x00000002;
    registerpanel.show(rr_STATUS);
  }

  /**
   * Must run before dd, ss and ex2, because those read and write through op1_operand and
   * op2_operand as decoded here.
   */
  private void p2(byte dst,byte src) { // decode operands
    op1_operand.decode(dst);
    op2_operand.decode(src);
  } 

  private int dd() { // get dop1 dest/op1.value
      return op1_operand.get();
  }

  private int ss() { // get dop2 src/op2.value
      return op2_operand.get();
  }

  /**
   * Logs the two operand texts, then stores the result through the destination operand (register
   * or memory, depending on its decoded mode).
   */
  private void ex2(String txt,int res) {
    cpuLister.appendLine(txt+op1_operand.sd+","+op2_operand.sd);
    op1_operand.put(res);
    registerpanel.show(rr_PC); 
  }

  /**
   * Log-only variant for CMP, which changes flags but writes no destination.
   */
  private void ex2a(String txt) {
    cpuLister.appendLine(txt+op1_operand.sd+","+op2_operand.sd);
    registerpanel.show(rr_PC); 
  }

  private void ex2_mov(String txt,int res) { // MOV command
    cpuLister.appendLine(txt+op1_operand.sd+","+op2_operand.sd);
    op1_operand.put(res);
    registerpanel.show(rr_PC);      
  }

  private void sim_MOV(byte dst,byte src) {
    int s;

    p2(dst,src);
    s=ss();
    ex2_mov("MOV ",s);
  }

  /**
   * The destination's old value is not read; it receives the bitwise complement of the source, and
   * no flags change.
   */
  private void sim_NOT(byte dst,byte src) {
    int s;

    p2(dst,src);
    s=ss();
    ex2_mov("NOT ",~s);
  }

  private void sim_ADD(byte dst,byte src) {
    int d,s,r;

    p2(dst,src);
    d=dd();s=ss();
    // Java int arithmetic wraps silently on overflow; only the zero flag is updated and the
    // greater-or-equal bit keeps its old value.
    r=((d)+(s));
    zero_flag(r==0);
    ex2("ADD ",r);
  }

  private void sim_SUB(byte dst,byte src) {
    int d,s,r;

    p2(dst,src);
    d=dd();s=ss();
    r=((d)-(s));
    zero_flag(r==0);
    ex2("SUB ",r);
  }

  private void sim_MUL(byte dst,byte src) {
    int d,s,r;

    p2(dst,src);
    d=dd();s=ss();
    r=((d)*(s));
    zero_flag(r==0);
    ex2("MUL ",r);
  }

  private void sim_DIV(byte dst,byte src) {
    int d,s,r;

    p2(dst,src);
    d=dd();
    s=ss();
   // ERROR: DIVISION BY ZERO !
    if (s==0) {
      r=0;
      ex2("DIV ",r);
      cpuLister.appendLine("ERROR: DIVISION BY ZERO !");
      sim_HALT();
    } else {
      // Java int division truncates toward zero: for example, -7/2 gives -3.
      r=d/s;
      zero_flag(r==0);
      ex2("DIV ",r);
    }
  }

  private void sim_MOD(byte dst,byte src) {
    int d,s,r;

    p2(dst,src);
    d=dd();s=ss();
    if (s==0) {
      ex2("MOD ",0);
      cpuLister.appendLine("ERROR: DIVISION BY ZERO !");
      sim_HALT();
      return;
    }
    // The remainder takes the dividend's sign: for example, -7%2 gives -1, and 7%-2 gives 1.
    r=d%s;
    zero_flag(r==0);
    ex2("MOD ",r);
  }

  private void sim_CMP(byte dst,byte src) {
    int d,s;

    p2(dst,src);
    d=dd();s=ss();
    // In two's complement, d-s is zero exactly when d equals s, even if the subtraction wraps, so
    // this is an equality test.
    zero_flag(d-s==0);
    ge_flag(d,s);
    ex2a("CMP ");
  }

  private void sim_AND(byte dst,byte src) {
    int d,s,r;

    p2(dst,src);
    d=dd();s=ss();
    r=(d)&(s);
    zero_flag(r==0);
    ex2("AND ",r);
  }

  private void sim_OR(byte dst,byte src) {
    int d,s,r;

    p2(dst,src);
    d=dd();s=ss();
    r=((d)|(s));
    zero_flag(r==0);
    ex2("OR  ",r);
  }

  private void sim_XOR(byte dst,byte src) {
    int d,s,r;

    p2(dst,src);
    d=dd();s=ss();
    r=((d)^(s));
    zero_flag(r==0);
    ex2("XOR ",r);
  }

  /**
   * Any unrecognised instruction type lands here. PC and STATUS become 0, which means supervisor
   * mode, timer stopped and flags clear, and the loop stops.
   */
  private void sim_IOtrap() {
    cpuLister.appendLine("ILLEGAL OPCODE, go to 0 ");
    registerpanel.write(rr_PC,0);
    registerpanel.write(rr_STATUS,0);
    halted=true;
    halt_ack=true;
  }

  // acknowledge a pending interrupt (mask) and issue INT with the given offset
  private void int_chk(int mask,int ofs) {
    // At most one interrupt is accepted per instruction; once one is injected, later sources wait
    // for the next instruction. Because of the call order, TI1 wins over EX1, and EX1 over EX2.
    if (int_ack) return;
    if ((cpu_regs[rr_INTFLAGS]&mask)!=0) {
      // The pending bit is cleared under the same monitor the interrupt buttons use to set bits,
      // so a concurrent button press is not lost in the read-modify-write.
      synchronized (this) { cpu_regs[rr_INTFLAGS]&=~mask; }
      registerpanel.show(rr_INTFLAGS);
      cpuLister.appendLine("INTACK "+ofs);
      int_ack=true;
      // Replacing the opcode skips the memory fetch and routes dispatch to sim_INT, which takes
      // ofs from the low 4 bits.
      opcode=OpCodes.INT+ofs; // INT up to 16 possible
    }
  }
  
  private void one_instruction() {

    // Do timer update first....
    if ((registerpanel.read(rr_STATUS)&bitTIMrun)!=0) {
      // The timer counts down once per executed instruction. At zero it reloads from TRELOAD and
      // raises TI1 pending; for example, TIMER=2 runs through 1, 0 and then reloads, so TI1 fires
      // every TRELOAD+1 instructions.
      int t=registerpanel.read(rr_TIMER);
      if (t==0) {
        t=registerpanel.read(rr_TRELOAD);
        // Set of TI1 
        synchronized (this) { registerpanel.write(rr_INTFLAGS,registerpanel.read(rr_INTFLAGS)|bitTI1int); }
      } else t--;
      registerpanel.write(rr_TIMER,t);
    }

    // remember for PC calculation offset... (for correct INTERRUPT RETURN)
    old_pc=cpu_regs[rr_PC];
    int_ack=false; 
    cpuLister.append((new StringBuffer(30)).append("PC=").append(cpu_io.int_hexout(cpu_regs[rr_PC])).append(" ").toString());

    // now check if interrupts are enabled and pending....
    if ((cpu_regs[rr_INTFLAGS]&bitINTena)!=0) {
      if ((cpu_regs[rr_INTFLAGS]&bitTI1ena)!=0) int_chk(bitTI1int,ofsTI1);
      if ((cpu_regs[rr_INTFLAGS]&bitEX1ena)!=0) int_chk(bitEX1int,ofsEX1);
      if ((cpu_regs[rr_INTFLAGS]&bitEX2ena)!=0) int_chk(bitEX2int,ofsEX2);
    }

    // finally do the instruction / interrupt op_code fetch
    if (!int_ack) {
      opcode=mmu.read(cpu_regs[rr_PC],
                      registerpanel.user_mode()); 
      // PC is advanced right after the fetch, so every handler sees PC as the address of the
      // following word.
      cpu_regs[rr_PC]++;
    }
    // Casting to byte keeps only 8 bits: op1_code is bits 0-7 and op2_code is bits 8-15.
    // Two-operand handlers receive op1_code as the destination and op2_code as the source.
    byte op2_code=((byte) (opcode>>>8)),
         op1_code=((byte) (opcode>>>0));
    // The upper 16 bits select the instruction; the lower 16 bits hold the operand codes or, for
    // injected INT, the vector offset.
    int instruction_type=opcode&0xffff0000;
    if (instruction_type==OpCodes.nop) {
 sim_NOP();
    } else if (instruction_type==OpCodes.halt) {
 sim_HALT();
    } else if (instruction_type==OpCodes.prn) {
 sim_PRN(op1_code);
    } else if (instruction_type==OpCodes.prt) {
 sim_PRT(op1_code);
    } else if (instruction_type==OpCodes.prl) {
 sim_PRL(op1_code);
    } else if (instruction_type==OpCodes.jmp) {
 sim_JMP(op1_code);
    } else if (instruction_type==OpCodes.jnz) {
 sim_JNZ(op1_code);
    } else if (instruction_type==OpCodes.jz) {
 sim_JZ(op1_code);
    } else if (instruction_type==OpCodes.jge) {
 sim_JGE(op1_code);
    } else if (instruction_type==OpCodes.jgt) {
 sim_JGT(op1_code);
    } else if (instruction_type==OpCodes.add) {
 sim_ADD(op1_code,op2_code);
    } else if (instruction_type==OpCodes.sub) {
 sim_SUB(op1_code,op2_code);
    } else if (instruction_type==OpCodes.cmp) {
 sim_CMP(op1_code,op2_code);
    } else if (instruction_type==OpCodes.and) {
 sim_AND(op1_code,op2_code);
    } else if (instruction_type==OpCodes.or) {
 sim_OR(op1_code,op2_code);
    } else if (instruction_type==OpCodes.xor) {
 sim_XOR(op1_code,op2_code);
    } else if (instruction_type==OpCodes.mov) {
 sim_MOV(op1_code,op2_code);
    } else if (instruction_type==OpCodes.not) {
 sim_NOT(op1_code,op2_code);
    } else if (instruction_type==OpCodes.mul) {
 sim_MUL(op1_code,op2_code);
    } else if (instruction_type==OpCodes.div) {
 sim_DIV(op1_code,op2_code);
    } else if (instruction_type==OpCodes.mod) {
 sim_MOD(op1_code,op2_code);
    } else if (instruction_type==OpCodes.call) {
 sim_CALL(op1_code);
    } else if (instruction_type==OpCodes.ret) {
 sim_RET();
    } else if (instruction_type==OpCodes.INT) {
 sim_INT(opcode);
    } else if (instruction_type==OpCodes.trap) {
 sim_TRAP(op1_code);
    } else if (instruction_type==OpCodes.reti) {
 sim_RETI();
    } else {
      sim_IOtrap();
    }
   // Checked after every instruction; the bit stays set in STATUS until STATUS is rewritten (for
   // example by reset), so a later RUN stops again after one instruction.
   if ((cpu_regs[rr_STATUS]&bitMMUerr)!=0) {
      halted=true; // HALTED BY MMU error
      cpuLister.appendLine("MMU ERROR,HALTED !");
    }
  }

  // End of instructions
  
  private void resetRegisters()
  {
    // Clear all registers
    registerpanel.write(rr_r0, 0);
    registerpanel.write(rr_r1, 0);
    registerpanel.write(rr_r2, 0);
    registerpanel.write(rr_r3, 0);
    registerpanel.write(rr_r4, 0);
    registerpanel.write(rr_r5, 0);
    registerpanel.write(rr_r6, 0);
    registerpanel.write(rr_r7, 0);
    // PC=0 restarts execution at address 0, and STATUS=0 means supervisor mode with the timer
    // stopped and the flags clear.
    registerpanel.write(rr_PC, 0);
    registerpanel.write(rr_STATUS, 0);
    registerpanel.write(rr_SSP, 0);
    registerpanel.write(rr_USP, 0);
    registerpanel.write(rr_SBASE, 0);
    registerpanel.write(rr_UBASE, 0);
    registerpanel.write(rr_SLIMIT, 0);
    registerpanel.write(rr_ULIMIT, 0);
    // Clearing INTFLAGS disables every interrupt source and drops any pending request.
    registerpanel.write(rr_INTFLAGS, 0);
    registerpanel.write(rr_INTBASE, 0);
    registerpanel.write(rr_TIMER, 0);
    registerpanel.write(rr_TRELOAD, 0);
  
    // Clear listers
    cpuLister.appendLine("");
    cpuLister.appendLine("RESET");
    outputLister.appendLine("");
    outputLister.appendLine("RESET");
    mmuLister.appendLine("");
    mmuLister.appendLine("RESET");
  }

  /**
   * Never completes normally: after building the UI it enters the endless simulation loop, so the
   * calling thread becomes the simulation thread while the buttons run on the Swing event thread.
   */
  public CPU(String path,String fname,JFrame frame) {
    fc = new M32FileChooser();
    asmDrv = new ASMDriver();
    Container contentPane=frame.getContentPane();

    // Init. Listers (scrollable TextAreas
    mmuLister = new TextLister("MMU Output");
    asmLister = new TextLister("Assembler Output");
    cpuLister = new TextLister("CPU Simulation");
    outputLister = new TextLister("CPU Output");

    // Add border with label to this panel
    setBorder(BorderFactory.createTitledBorder("Control"));
    setPreferredSize(new Dimension(250,200));
    
    // Add everything to top level elements in frame
    contentPane.add(this);
    contentPane.add(mmuLister);
    contentPane.add(registerpanel);
    contentPane.add(cpuLister);
    contentPane.add(asmLister);
    contentPane.add(outputLister); 
    
    // The MMU receives the same assembler object that asmDrv uses for the ASSEMBLE button, and
    // logs to mmuLister.
    mmu = new MMU(this,asmDrv.asm,mmuLister);
    cpu_io = new IOHelper(); 

    // Definitions and Callback....
    
    JLabel Lnil1=new JLabel( "");

    JButton Bbreak=new JButton( "BREAK"),
            Bint1=new JButton( "EX1INT"),
            Bint2=new JButton( "EX2INT"),
            BOpen= new JButton( "OPEN FILE"),
            Bstep=new JButton( "STEP"),
            Breset=new JButton( "RESET"),
            Brun=new JButton( "RUN"),
            Basm=new JButton( "ASSEMBLE"),
            Bedit=new JButton( "EDIT");

    edFileName= new JTextField(fname); // Name of ASM file from command line

    edPath= new JTextField(path);
    JLabel  Lpath=new JLabel( "PATH:");
    JLabel  Lfile=new JLabel( "FILE:");

    // Layout and arrange items...
    setLayout( new BorderLayout()); 
        
    JPanel panCenter = new JPanel();
    // 7 rows by 2 columns, filled row by row in the order of the add calls below, so the buttons
    // sit in pairs.
    panCenter.setLayout( new GridLayout( 7, 2));
    panCenter.add( Bedit);
    panCenter.add( Basm);

    panCenter.add( Breset);
    panCenter.add( Bstep);

    panCenter.add( Brun);
    panCenter.add( Bbreak);

    panCenter.add( Bint1);
    panCenter.add( Bint2);

    panCenter.add( Lpath);
    panCenter.add( edPath);
    
    panCenter.add( Lfile);
    panCenter.add( edFileName);

    panCenter.add( Lnil1);
    panCenter.add( BOpen);


    Font BigFont = new Font("Monospaced", Font.BOLD, 24);

    add("Center",panCenter);

    JPanel panSouth = new JPanel();
    panSouth.setLayout( new GridLayout( 2,1));
    panSouth.add( new JLabel( "Copyright: Prof.Dr.-Ing. J.Doe,"));
    panSouth.add( new JLabel( "Swing-Version: Alex Sample, 000000"));
    add("South",panSouth);

    JLabel lbNorth= new JLabel("FH Aachen: M32-CPU");
    lbNorth.setFont(BigFont); // BIG AND BOLD
    add("North",lbNorth);

    // Set up then CallBacks for the input lines above
    Bbreak.addActionListener(new BreakListener());
    Breset.addActionListener(new ResetListener());
    Bstep.addActionListener(new StepListener());
    Brun.addActionListener(new RunListener());
    Basm.addActionListener(new AssembleListener());
    Bedit.addActionListener(new EditListener());
    Bint1.addActionListener(new Int1Listener());
    Bint2.addActionListener(new Int2Listener());
    BOpen.addActionListener(new OpenListener());

    // The frame is shown here because the constructor never returns to let a caller do it.
    frame.pack();
    frame.setVisible(true);
 
    // Finally perform basic reset...
    resetRegisters();
    // With both flags true, the loop below goes straight into run_wait until RUN is pressed.
    halted=true;
    halt_ack=true;

    // And started endless simulation loop / harness
    while (true) {
      // The inner loop runs instructions back to back until a handler, the MMU check or a listener
      // sets halted; the outer loop then parks again.
      if (!halted) { 
          while (!halted) one_instruction();
      }
      run_wait();
    } 
  }   // END OF CONSTRUCTOR !!!!!


  // Use SYNCHRONIZATION AND NOTIFICATION
  // halt_ack signals the busy-waiting Reset/Break listeners that the loop has stopped
  // executing instructions; it is set under the lock that run_start takes, so no start is lost.
  private synchronized void run_wait() {
    // halted is tested under the monitor that run_start also holds, so a RUN cannot slip in
    // between the test and wait(). Any exception, such as an interrupt, is only printed, and the
    // outer loop re-checks halted.
    try { if (halted) { halt_ack=true; wait(); } }
      catch (Exception e) {System.out.println("CATCHED "+e);
    }
  }

  /**
   * Both flags are cleared before waking the loop, so Reset and Break spin until the loop
   * acknowledges the next stop.
   */
  private synchronized void run_start() {
    halted=false;
    halt_ack=false;
    notifyAll();
  }

  private class OpenListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
        // Let the user pick the source file
        if (fc.showOpenDialog(null)==JFileChooser.APPROVE_OPTION) {
            // Stores the chosen file's directory, with a trailing separator, and its name in the
            // two fields that ASSEMBLE and EDIT read.
            edPath.setText(fc.getSelectedFile().getParent()+File.separator);
            edFileName.setText(fc.getSelectedFile().getName());
        }
    }
  }

  private class ResetListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Requests a stop, then spins until the loop acknowledges it, so registers are not cleared
      // in the middle of an instruction. If the CPU is already halted, halt_ack is already true
      // and the spin ends at once.
      halted=true;
      while (!halt_ack) {} ;
      resetRegisters(); 
    } 
  }

  private class BreakListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Same stop-and-spin handshake as Reset, but registers are kept so that execution can be
      // inspected or stepped.
      halted=true;
      while (!halt_ack) {};
      cpuLister.appendLine(" BREAK ");
      outputLister.appendLine(" BREAK ");
    } 
  }

  private class Int1Listener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Marks EX1 pending under the monitor that int_chk uses to clear it; it is taken only when
      // both EX1 and the global enable are set in INTFLAGS.
      synchronized (CPU.this) { cpu_regs[rr_INTFLAGS]|=bitEX1int; }
      registerpanel.show(rr_INTFLAGS);
    }
  }

  private class Int2Listener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Same as EX1INT, for the EX2 pending bit.
      synchronized (CPU.this) { cpu_regs[rr_INTFLAGS]|=bitEX2int; }
      registerpanel.show(rr_INTFLAGS);
    }
  }

  private class StepListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Runs a single instruction on the event thread, and only while the loop has acknowledged
      // its halt, so two threads never execute at once.
      if(halt_ack) one_instruction();
    } 
  }

  private class RunListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      run_start();
    } 
  }

  private class AssembleListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Assembles the named file from the given path, then resets the registers so that execution
      // starts fresh at address 0.
      asmDrv.assemble(edFileName.getText(),edPath.getText(),asmLister);
      resetRegisters();
    } 
  }

  private class EditListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
        // Init. editor only when called
        if (editBox == null)
            editBox = new Editor(0,edFileName.getText(),edPath.getText());
        else
            editBox.reOpen(edPath.getText(),edFileName.getText());
    } 
  }
}
