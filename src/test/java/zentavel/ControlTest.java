/*
 * Drives the simulator's control widgets through the shared Sim: the OPEN FILE chooser, the
 * leveled editor windows, and the output listers' SAVE, CLEAR, enabled and word wrap buttons.
 * Every test here uses the single instance from Sim.get, so a lister left disabled or wrapped
 * would change what later tests see; the lister test sets those toggles back before it ends.
 */
package zentavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ControlTest {

	@Test
	public void openFileFillsPathAndFile() throws Exception {
		Sim s=Sim.get();
		File f=new File(Sim.dir, "pick.m32");
		f.createNewFile();
		// invokeLater and not Sim.click, since the chooser is modal and an invokeAndWait click
		// would block until it closed; Sim.choose then finds and approves it from the test thread.
		SwingUtilities.invokeLater(s.button("OPEN FILE")::doClick);
		Sim.choose(f);
		Sim.waitFor(() -> s.fileField().getText().equals("pick.m32"));
		assertEquals(Sim.dir+File.separator, s.cpu.edPath.getText());
	}

	@Test
	public void editorOpensSavesAndClosesItsLevels() throws Exception {
		Sim s=Sim.get();
		s.assemble("        HALT\n");
		s.press("EDIT");
		Window l0=Sim.window("Level 0 Edit Box");
		Sim.click(Sim.find(l0, AbstractButton.class, "OPEN"));
		JTextArea area=Sim.find(l0, JTextArea.class, null);
		assertEquals("        HALT\n", area.getText());
		List<JTextField> fields=Sim.all(l0, JTextField.class);
		// The second text field of the level 0 window is the name SAVE writes to, as the check of
		// saved.m32 below shows.
		SwingUtilities.invokeAndWait(() -> { area.setText("        NOP\n"); fields.get(1).setText("saved.m32"); });
		Sim.click(Sim.find(l0, AbstractButton.class, "SAVE"));
		assertEquals("        NOP\n", Files.readString(new File(Sim.dir, "saved.m32").toPath()));
		Sim.click(Sim.find(l0, AbstractButton.class, "Next Editor Window"));
		Window l1=Sim.window("Level 1 Edit Box");
		// Closing level 0 disposes level 1 as well, and a later EDIT shows the same level 0 window
		// again.
		SwingUtilities.invokeAndWait(() -> l0.dispatchEvent(new WindowEvent(l0, WindowEvent.WINDOW_CLOSING)));
		assertFalse(l0.isDisplayable());
		assertFalse(l1.isDisplayable());
		s.press("EDIT");
		assertTrue(l0.isShowing());
	}

	@Test
	public void listersSaveClearDisableAndWrap() throws Exception {
		Sim s=Sim.get();
		// R1 counts down from 14, printing each value, so the run makes enough output to show the
		// difference between unwrapped text, which contains a literal \LF before a newline, and
		// wrapped text, which has none.
		String src="        MOV R1,14\nl:      PRN R1\n        SUB R1,1\n        JNZ l\n        HALT\n";
		s.assemble(src);
		assertTrue(s.run().contains("\\LF\n"));
		JComponent out=s.lister("CPU Output");
		Sim.click(Sim.find(out, AbstractButton.class, "word wrap"));
		assertTrue(Sim.find(out, JTextArea.class, null).getLineWrap());
		s.assemble(src);
		assertFalse(s.run().contains("\\LF"));

		String text=s.text("CPU Output");
		File f=new File(Sim.dir, "out.lst");
		SwingUtilities.invokeLater(Sim.find(out, AbstractButton.class, "SAVE")::doClick);
		Sim.choose(f);
		String crlf=text.replace("\n", "\r\n");
		// SAVE runs after the chooser is approved, on the event thread, so the test polls the file
		// length; the saved text has CRLF line ends.
		Sim.waitFor(() -> f.length()==crlf.length());
		assertEquals(crlf, Files.readString(f.toPath()));
		Sim.click(Sim.find(out, AbstractButton.class, "CLEAR"));
		assertEquals("", s.text("CPU Output"));

		Sim.click(Sim.find(out, AbstractButton.class, "enabled"));
		Sim.click(Sim.find(s.lister("Registers"), AbstractButton.class, "enabled"));
		s.assemble(src);
		s.press("STEP");
		// With the Registers lister disabled, cpu_regs holds 14 but R1's text field keeps its old
		// zero value.
		assertEquals(14, s.cpu.cpu_regs[1]);
		assertEquals("00000000H", s.cpu.reg_Texts[1].getText());
		s.run();
		assertEquals("", s.text("CPU Output"));
		// Turns both listers and word wrap back so the shared simulator is as the other tests
		// expect.
		Sim.click(Sim.find(out, AbstractButton.class, "enabled"));
		Sim.click(Sim.find(s.lister("Registers"), AbstractButton.class, "enabled"));
		Sim.click(Sim.find(out, AbstractButton.class, "word wrap"));
	}
}
