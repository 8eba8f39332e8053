/*
 * Tests start-up and the assembler: one launches a fresh Sim with a source path and checks the
 * title, listers, PATH and FILE split, listing and the fib program's output, while the others
 * assemble directive-heavy and faulty sources on the shared Sim and check the symbol table, output
 * and error messages.
 */
package zentavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class StartTest {

	private static String sym(String name, String value) {
		// A symbol table row: the name padded to 15 characters, then " : " and the value, so
		// sym("K","00000005H") gives K, 14 spaces, " : 00000005H".
		return String.format("%-15s : %s", name, value);
	}

	@Test
	public void startsOnTheSourceFileAndAssemblesAndRunsIt() throws Exception {
		// A new Sim and not get, since the argument matters only at launch; the relative path ends
		// up absolute in PATH.
		Sim s=new Sim("examples/fib.m32");
		assertEquals("M32 Simulator V0.8.15.3 (Swing)", s.frame.getTitle());
		for (String t: new String[] {"Control", "MMU Output", "Registers", "CPU Simulation", "Assembler Output"}) s.lister(t);
		assertEquals(new File("examples").getAbsolutePath()+File.separator, s.cpu.edPath.getText());
		assertEquals("fib.m32", s.fileField().getText());
		assertEquals("00000000H", s.cpu.reg_Texts[CPU.rr_PC].getText());

		s.press("ASSEMBLE");
		String asm=s.text("Assembler Output");
		assertTrue(asm.contains("LINE     RAM         CODE"));
		assertTrue(asm.contains("SYMBOL TABLE \n"));
		assertTrue(asm.contains(sym("loop", "00000008H")));
		assertTrue(asm.endsWith("Assembly complete\n"));
		String out=s.run();
		// The last two Fibonacci values are 37H = 55 and 59H = 89.
		assertTrue(out.startsWith("Fibonacci numbers\n00000000H 00000001H 00000001H 00000002H"));
		assertTrue(out.endsWith("00000037H 00000059H "));
	}

	@Test
	public void assemblesTheDirectives() throws Exception {
		Sim s=Sim.get();
		Files.writeString(new File(Sim.dir, "inc.m32").toPath(), "w:      DW 0FFH\n");
		// K is 101B = 5; four two-word PRNs and one-word HALT fill 0 to 8, so w is 9; "ok",0 takes
		// 0AH to 0CH, DS 2 skips two words, so e is 0FH; ORG puts o at 40H, and after OFFSET 100H
		// f is 41H in the table but loaded at 141H, where PRN @141H reads 9.
		String asm=s.assemble("K:      EQU 101B\n        PRN K\n        PRN @w\n        PRT @s\n"
				+"        PRN @141H\n        HALT\n        INCLUDE \"inc.m32\"\n"
				+"s:      DW \"ok\",0 ; comment\n        DS 2\ne:      DW 1\n        ORG 40H\no:      DW 7\n"
				+"        OFFSET 100H\nf:      DW 9\n        END\n");
		for (String e: new String[] {sym("K", "00000005H"), sym("w", "00000009H"), sym("s", "0000000AH"),
				sym("e", "0000000FH"), sym("o", "00000040H"), sym("f", "00000041H"), "Assembly complete"})
			assertTrue(e, asm.contains(e));
		assertEquals("00000005H 000000FFH ok00000009H ", s.run());
	}

	@Test
	public void reportsErrorsAndAMissingFile() throws Exception {
		Sim s=Sim.get();
		// Every case stops assembly; bad.m32 shows that an error inside an included file is
		// reported as well.
		String[][] cases= {{"        FOO R1\n", "ERROR: unknown opcode"},
				{"        PRN xyz\n", "ERROR: Undefined symbol xyz"},
				{"        PRN 12X\n", "ERROR: Number wrong"},
				{"a:      NOP\na:      NOP\n", "ERROR: double defined label:a"},
				{"        INCLUDE\n", "ERROR: String missing"},
				{"        INCLUDE \"bad.m32\"\n", "ERROR: unknown opcode"}};
		Files.writeString(new File(Sim.dir, "bad.m32").toPath(), "        FOO\n");
		for (String[] c: cases) {
			String asm=s.assemble(c[0]);
			assertTrue(asm, asm.contains(c[1]));
			assertTrue(asm.contains("TERMINATION due to ERROR"));
			assertFalse(asm.contains("Assembly complete"));
		}
		// Text after END is not assembled, so FOO there causes no error.
		assertTrue(s.assemble("        PRN 1\n        END\n        FOO\n").endsWith("Assembly complete\n"));
		SwingUtilities.invokeAndWait(() -> s.fileField().setText("none.m32"));
		s.press("ASSEMBLE");
		// The message shows the full path built from PATH and FILE.
		assertTrue(s.text("Assembler Output").contains("COULD NOT OPEN :[["+Sim.dir+File.separator+"none.m32]]"));
		assertTrue(s.text("Assembler Output").contains("TERMINATION due to ERROR"));
	}
}
