/*
 * Test harness that starts the simulator through SwingCPUSim.main and finds its frame and CPU
 * component by walking Swing component trees. Tests either share one instance from get or build
 * their own with start-up arguments, while the temp directory is shared by all. Helpers find
 * buttons by text and listers by titled border, click on the event thread, approve file choosers
 * and wait by polling, so assemble and run can drive a whole program from source to output.
 */
package zentavel;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Starts the simulator as its users do (SwingCPUSim.main, on a daemon thread since the CPU
 * constructor never returns) and finds the components of its window.
 */
class Sim {
	/**
	 * Created on the first get; synchronized so two callers cannot start two simulators.
	 */
	private static Sim shared;
	/**
	 * One temp directory for all instances, made by the first constructor.
	 */
	static File dir;
	final Frame frame;
	final CPU cpu;

	static synchronized Sim get() throws Exception {
		if (shared==null) shared=new Sim();
		return shared;
	}

	Sim(String... args) throws Exception {
		if (dir==null) dir=Files.createTempDirectory("m32").toFile();
		// Frames that already exist are skipped, so a second Sim picks only the frame it opened.
		List<Frame> old=Arrays.asList(Frame.getFrames());
		Thread t=new Thread(() -> SwingCPUSim.main(args));
		t.setDaemon(true);
		t.start();
		Frame[] f=new Frame[1];
		waitFor(() -> {
			for (Frame k: Frame.getFrames())
				if (k.isShowing() && !old.contains(k) && !all(k, CPU.class).isEmpty()) f[0]=k;
			return f[0]!=null;
		});
		frame=f[0];
		cpu=all(frame, CPU.class).get(0);
		// Returns only after RESET appears in CPU Output, so no test presses a button before
		// start-up has finished.
		waitFor(() -> text("CPU Output").contains("RESET"));
	}

	static void waitFor(BooleanSupplier c) throws InterruptedException {
		// Polls every 20 ms up to 500 times, about 10 seconds, then asserts once more so a timeout
		// fails the test.
		for (int i=0; i<500 && !c.getAsBoolean(); i++) Thread.sleep(20);
		assertTrue(c.getAsBoolean());
	}

	static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> r=new ArrayList<>();
		for (Component k: c.getComponents()) {
			if (type.isInstance(k)) r.add(type.cast(k));
			// A matching container is both added and searched, giving depth-first order with each
			// component before its children.
			if (k instanceof Container) r.addAll(all((Container) k, type));
		}
		return r;
	}

	/** the component whose text, or whose titled border, is label; any one for null */
	static <T extends Component> T find(Container c, Class<T> type, String label) {
		for (T k: all(c, type)) {
			String s=k instanceof AbstractButton ? ((AbstractButton) k).getText() : null;
			// A titled border's title replaces the button text, and the first match in depth-first
			// order is returned.
			if (k instanceof JComponent && ((JComponent) k).getBorder() instanceof TitledBorder)
				s=((TitledBorder) ((JComponent) k).getBorder()).getTitle();
			if (label==null || label.equals(s)) return k;
		}
		throw new AssertionError(label+" not found");
	}

	static Window window(String title) throws InterruptedException {
		Window[] w=new Window[1];
		waitFor(() -> {
			for (Window k: Window.getWindows())
				if (k.isShowing() && k instanceof Frame && title.equals(((Frame) k).getTitle())) w[0]=k;
			return w[0]!=null;
		});
		return w[0];
	}

	static void click(AbstractButton b) throws Exception {
		// invokeAndWait returns once the click's listeners have run; work they hand to another
		// thread, like RUN, may still be going.
		SwingUtilities.invokeAndWait(b::doClick);
	}

	/** approves f in the file chooser that a button has opened */
	static void choose(File f) throws Exception {
		JFileChooser[] fc=new JFileChooser[1];
		waitFor(() -> {
			for (Window k: Window.getWindows())
				if (k.isShowing() && k instanceof JDialog && !all(k, JFileChooser.class).isEmpty())
					fc[0]=all(k, JFileChooser.class).get(0);
			return fc[0]!=null;
		});
		// Setting and approving on the event thread closes the dialog with the file selected,
		// letting the button's code go on.
		SwingUtilities.invokeAndWait(() -> { fc[0].setSelectedFile(f); fc[0].approveSelection(); });
	}

	AbstractButton button(String label) {
		return find(frame, AbstractButton.class, label);
	}

	void press(String label) throws Exception {
		click(button(label));
	}

	JComponent lister(String title) {
		return find(frame, JComponent.class, title);
	}

	String text(String title) {
		return find(lister(title), JTextArea.class, null).getText();
	}

	JTextField fileField() {
		// The second text field inside the CPU component is the FILE field.
		return all(cpu, JTextField.class).get(1);
	}

	/** writes src as t.m32 into dir, names it in PATH and FILE, assembles it */
	String assemble(String src) throws Exception {
		Files.writeString(new File(dir, "t.m32").toPath(), src);
		// PATH ends in the separator, the same form OPEN FILE writes.
		SwingUtilities.invokeAndWait(() -> { cpu.edPath.setText(dir+File.separator); fileField().setText("t.m32"); });
		press("ASSEMBLE");
		return text("Assembler Output");
	}

	/** RUN until the CPU halts; what it printed to CPU Output */
	String run() throws Exception {
		// Only text added after this length is returned, so earlier output is excluded.
		int n=text("CPU Output").length();
		press("RUN");
		waitFor(() -> cpu.halted);
		return text("CPU Output").substring(n);
	}
}
