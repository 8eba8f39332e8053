/*
 * Tests the CPU core with small programs: each one is assembled through Sim.assemble, then STEPped
 * or RUN, and checked against registers, the PC and the traces written to the CPU Simulation, MMU
 * Output and CPU Output listers.
 */
package zentavel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CpuTest {

	@Test
	public void stepExecutesOneInstruction() throws Exception {
		Sim s=Sim.get();
		// MOV R1,7 takes two words, an opcode word and the immediate, so one STEP reads addresses
		// 0 and 1 and leaves PC at 2; the second MOV reads memory at 3+R1 = 10 = 0AH.
		s.assemble("        MOV R1,7\n        MOV R2,3(R1)\n        HALT\n");
		s.press("STEP");
		assertEquals(7, s.cpu.cpu_regs[1]);
		assertEquals(2, s.cpu.cpu_regs[CPU.rr_PC]);
		assertEquals("00000007H", s.cpu.reg_Texts[1].getText());
		assertTrue(s.text("CPU Simulation").endsWith("PC=00000000H MOV R1,00000007H\n"));
		assertTrue(s.text("MMU Output").endsWith("MMU read  @00000000 >> 21002001\nMMU read  @00000001 >> 00000007\n"));
		s.press("STEP");
		assertTrue(s.text("CPU Simulation").endsWith("PC=00000002H MOV R2,00000003H(R1)\n"));
		String mmu=s.text("MMU Output");
		// lastIndexOf picks the last MMU line; the word stored at 0AH is not fixed by the test, so
		// only its address is checked.
		assertTrue(mmu.substring(mmu.lastIndexOf("MMU")).startsWith("MMU read  @0000000A >> "));
	}

	@Test
	public void runPrintsUntilHalt() throws Exception {
		Sim s=Sim.get();
		// PRL prints the string and a newline, PRT just the string, PRN a hex word and a space;
		// the PRN 1 after HALT never runs.
		s.assemble("        PRL @t\n        PRT @t\n        PRN 2AH\n        HALT\n        PRN 1\nt:      DW \"hi\",0\n");
		assertEquals("hi\nhi0000002AH ", s.run());
		assertTrue(s.text("CPU Simulation").endsWith("HALT\n"));
	}

	@Test
	public void resetAndBreakWaitForTheRunToStop() throws Exception {
		Sim s=Sim.get();
		// An endless loop, so RUN keeps going until RESET or BREAK; RESET is tried twice to show
		// that a second run can also be stopped and all 32 registers zeroed.
		s.assemble("start:  ADD R1,1\n        JMP start\n");
		for (int i=0; i<2; i++) {
			s.press("RUN");
			Thread.sleep(50);
			s.press("RESET");
			assertArrayEquals(new int[32], s.cpu.cpu_regs);
			assertTrue(s.text("CPU Simulation").endsWith("RESET\n"));
		}
		s.press("RUN");
		Thread.sleep(50);
		s.press("BREAK");
		int pc=s.cpu.cpu_regs[CPU.rr_PC], r1=s.cpu.cpu_regs[1];
		Thread.sleep(50);
		// The PC is unchanged 50 ms after BREAK, so the run thread has stopped.
		assertEquals(pc, s.cpu.cpu_regs[CPU.rr_PC]);
		assertTrue(s.text("CPU Output").endsWith(" BREAK \n"));
		String sim=s.text("CPU Simulation");
		assertTrue(sim.endsWith(" BREAK \n"));
		s.press("STEP");
		String step=s.text("CPU Simulation").substring(sim.length());
		// Exactly one PC= line after the break means STEP ran a single instruction.
		assertEquals(step, step.indexOf("PC="), step.lastIndexOf("PC="));
		// The loop alternates between ADD at 0 (two words) and JMP at 2, so if stopped at 0 the
		// step adds 1 to R1 and moves to 2, otherwise it jumps back to 0.
		assertEquals(pc==0 ? r1+1 : r1, s.cpu.cpu_regs[1]);
		assertEquals(pc==0 ? 2 : 0, s.cpu.cpu_regs[CPU.rr_PC]);
	}

	@Test
	public void interruptsGoThroughTheVectors() throws Exception {
		Sim s=Sim.get();
		// TRAP 4 goes through vector offset 4 to trp, printing 4; the writes to INTFLAGS, TRELOAD
		// and STATUS lead to the interrupt at offset 1 (tim), which sets R1 and ends w1; once
		// INTFLAGS is 9, the EX1INT button raises offset 2 (ex1), which sets R2 and ends w2.
		s.assemble("        MOV SSP,0F000H\n        MOV INTBASE,vec\n        TRAP 4\n"
				+"        MOV INTFLAGS,3\n        MOV TRELOAD,2\n        MOV STATUS,100H\n"
				+"w1:     CMP R1,0\n        JZ w1\n        MOV STATUS,0\n        MOV INTFLAGS,9\n"
				+"w2:     CMP R2,0\n        JZ w2\n        PRN 3\n        HALT\n"
				+"trp:    PRN 4\n        RETI\n"
				+"tim:    MOV INTFLAGS,0\n        MOV R1,1\n        PRN R1\n        RETI\n"
				+"ex1:    MOV INTFLAGS,0\n        MOV R2,2\n        PRN R2\n        RETI\n"
				+"vec:    DW 0,tim,ex1,0,trp\n");
		int n=s.text("CPU Output").length();
		s.press("RUN");
		// Waits until the program is past w1 and has written 9, so EX1INT is pressed only while it
		// waits in w2.
		Sim.waitFor(() -> s.cpu.cpu_regs[CPU.rr_INTFLAGS]==9);
		s.press("EX1INT");
		Sim.waitFor(() -> s.cpu.halted);
		assertEquals("00000004H 00000001H 00000002H 00000003H ", s.text("CPU Output").substring(n));
		String sim=s.text("CPU Simulation");
		for (String e: new String[] {"INT 00000004H\n INT ofs =4 goes to", "INTACK 1\n INT ofs =1", "INTACK 2\n INT ofs =2", "RETI to"})
			assertTrue(e, sim.contains(e));
		// SSP is back at 0F000H, so every interrupt's push is undone by its RETI.
		assertEquals(0xF000, s.cpu.cpu_regs[CPU.rr_SSP]);
	}

	@Test
	public void userModeIsRelocatedAndLimited() throws Exception {
		Sim s=Sim.get();
		// In user mode, addresses are offset by UBASE 100H and checked against ULIMIT 40H: d reads
		// from 100H+0DH = 10DH giving 77 = 4DH, while @40H is not below the limit, so the MMU
		// faults, PRN shows 0 and the CPU halts before PRN 5.
		s.assemble("        MOV ULIMIT,40H\n        MOV UBASE,100H\n        MOV STATUS,10000H\n"
				+"        OFFSET 100H\n        PRN @d\n        PRN @40H\n        PRN 5\n        HALT\nd:      DW 77\n");
		assertEquals("0000004DH 00000000H ", s.run());
		assertTrue(s.text("MMU Output").contains("MMU read  @0000010D >> 0000004D\n"));
		assertTrue(s.text("MMU Output").contains("MMU read  @00000109 >> 00000040\nMMU FAULT: @00000040 >= 00000040\n"));
		Sim.waitFor(() -> s.text("CPU Simulation").endsWith("MMU ERROR,HALTED !\n"));
	}

	@Test
	public void instructionsAndAddressingModes() throws Exception {
		Sim s=Sim.get();
		// Arithmetic gives ((7+5-2)*3/4) mod 4 = 7 mod 4 = 3; R2 is 0CH AND 0AH = 8, OR 1 = 9, XOR
		// 0FH = 6, and NOT 6 = FFFFFFF9H; any wrong branch reaches bad, whose 0BADH is absent from
		// the expected output; two pushes before CALL pop back as R4 = 11H and R5 = 3.
		String asm=s.assemble("        MOV SP,0F000H\n        MOV R1,7\n        ADD R1,5\n        SUB R1,2\n        MUL R1,3\n"
				+"        DIV R1,4\n        MOD R1,4\n        PRN R1\n        MOV R2,0CH\n        AND R2,0AH\n"
				+"        OR  R2,1\n        XOR R2,0FH\n        NOT R3,R2\n        PRN R2\n        PRN R3\n"
				+"        CMP R1,3\n        JNZ bad\n        JZ z1\n        JMP bad\n"
				+"z1:     CMP R1,2\n        JZ bad\n        JGT g1\n        JMP bad\ng1:     JGE g2\n        JMP bad\n"
				+"g2:     CMP R1,4\n        JGE bad\n        JGT bad\n"
				+"        MOV TOS,R1\n        MOV TOS,11H\n        CALL sub\n        MOV R4,TOS\n        MOV R5,TOS\n"
				+"        PRN R4\n        PRN R5\n        MOV R6,tab\n        PRN 1(R6)\n        MOV R7,2\n        PRN @tab[R7]\n"
				+"        MOV R2,ptr\n        MOV R1,1(0(R2))\n        PRN R1\n        MOV R3,R2\n        SUB R3,1\n"
				+"        PRN 2(1(R3))\n        HALT\n"
				+"sub:    PRN 0AAH\n        RET\nbad:    PRN 0BADH\n        HALT\nptr:    DW tab\ntab:    DW 11,22,33\n");
		// tab holds 11, 22, 33, that is 0BH, 16H, 21H: 1(R6) and @tab[R7] give 16H and 21H,
		// 1(0(R2)) follows ptr to tab then takes word 1, and 2(1(R3)) reaches ptr from ptr-1, then
		// takes word 2 of tab.
		assertEquals("00000003H 00000006H FFFFFFF9H 000000AAH 00000011H 00000003H "
				+"00000016H 00000021H 00000016H 00000021H ", s.run());
		assertEquals(0xF000, s.cpu.cpu_regs[CPU.rr_SSP]);
		assertTrue(s.text("CPU Simulation").contains("MOV R1,00000001H(00000000H(R2))"));
		// The listing shows both offset words of the nested operand, inner offset last.
		assertTrue(asm.contains(" 00000001H 00000000H         MOV R1,1(0(R2))\n"));
	}

	@Test
	public void divisionByZeroAndIllegalOpcodeHalt() throws Exception {
		Sim s=Sim.get();
		// The division by zero halts before PRN 1, so nothing is printed.
		s.assemble("        MOV R1,1\n        DIV R1,0\n        PRN 1\n        HALT\n");
		assertEquals("", s.run());
		assertTrue(s.text("CPU Simulation").endsWith("ERROR: DIVISION BY ZERO !\nHALT\n"));
		// The word 0 from DW is taken as an illegal opcode; only the first PRN prints and the PC
		// is left at 0.
		s.assemble("        PRN 1\n        DW 0\n        PRN 2\n        HALT\n");
		assertEquals("00000001H ", s.run());
		assertTrue(s.text("CPU Simulation").endsWith("ILLEGAL OPCODE, go to 0 \n"));
		assertEquals(0, s.cpu.cpu_regs[CPU.rr_PC]);
	}
}
