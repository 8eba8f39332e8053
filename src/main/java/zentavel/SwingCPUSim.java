/*
 * Starts the simulator window: closing it exits the JVM, and the content pane gets a 3 by 2 grid
 * before a CPU is built with the source path and file name and handed this frame. main uses a
 * built-in default file unless a path is given as the first argument.
 */
package zentavel;

import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;

/**
 * M32 CPU simulator with a Swing user interface
 */
public class SwingCPUSim extends JFrame{

	/**
	 * generated
	 */
	private static final long serialVersionUID = -660069565405545755L;

	public SwingCPUSim (String Title, String path, String fname) {
		super(Title);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		getContentPane().setLayout(new GridLayout(3,2));

		new CPU(path, fname, this);
	}

	public static void main(String[] args) {
		String title="M32 Simulator V0.8.15.3 (Swing)";
		String path="Z:/daten/studium/fh/compilerbau ws 2005 2006/Praktikum/p1/";
		String fname="fib.m32";
		if (args.length>0) {
			// The argument is split into its parent directory, with a trailing separator, and its
			// file name, which is the form the constructor takes.
			File src=new File(args[0]).getAbsoluteFile();
			path=src.getParent()+File.separator;
			fname=src.getName();
		}
		new SwingCPUSim(title, path, fname);
	}
}
