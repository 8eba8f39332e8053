/*
 * A titled panel that collects text output in a monospaced text area, with SAVE, CLEAR, enabled
 * and word-wrap controls below it. appendLine and append add text only while "enabled" is ticked,
 * and both scroll to the end later on the Swing event thread. lastLine tracks the length of the
 * current unfinished line so append can force a break. SAVE writes the whole buffer to a file
 * picked in a dialog.
 */
package zentavel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * a screen window panel for displaying text and a "SAVE" button to save the contents
 */
public class TextLister extends JPanel {

	/**
	 * generated
	 */
	private static final long serialVersionUID = -3073573112623987903L;
	private JTextArea textarea= new JTextArea();
	private JScrollPane scrollpane= new JScrollPane(textarea);
	private Font listFont = new Font("Monospaced",Font.PLAIN,12);
	/**
	 * Characters appended since the last line break; used only for the 128-character limit in
	 * append.
	 */
	private StringBuffer lastLine;
	private String title;

	private JFileChooser fc; // dialog for SAVE
	private JCheckBox enabled;
	private JCheckBox wrapped;

	
	private boolean getEnabled() { return enabled.isSelected(); }
	
	public TextLister(String title) {
		super();
		// The dialog is created with a name made of the panel title plus ".lst".
		fc = new M32FileChooser(new StringBuffer().append(title).append(".lst").toString());
		this.title=title;
		lastLine= new StringBuffer(0) ;
		setPreferredSize(new Dimension(400,100));
		textarea.setFont(listFont);
		JPanel pan_a = new JPanel();
		enabled=new JCheckBox("enabled",true);
		wrapped= new JCheckBox("word wrap",false);
		JButton btnSave = new JButton("SAVE");
		JButton btnClear = new JButton("CLEAR");
		pan_a.add(btnSave); pan_a.add(btnClear);
		pan_a.add(enabled); pan_a.add(wrapped);
		wrapped.addActionListener(new WrapListener());
		btnSave.addActionListener(new SaveListener());
		btnClear.addActionListener(new ClearListener());
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder(title));
		add("Center",scrollpane);
		add("South",pan_a);
	}
    /**
     * Ends the line with the platform line separator and resets lastLine, so the next append
     * starts counting from zero.
     */
    public void appendLine(String s) {
    	if(getEnabled()) {
	    	textarea.append(s);
	    	textarea.append(System.getProperty("line.separator"));
	    	lastLine.setLength(0);
	    	SwingUtilities.invokeLater(// delayed runnable to set caret position to the document end
			new Runnable() {
			public void run() {textarea.setCaretPosition(textarea.getDocument().getLength());}
			});
    	}
    }
    public void append(String s) {
    	if(getEnabled()) {
	    	textarea.append(s);
	    	lastLine.append(s);
	    	// With wrapping off, a line longer than 128 characters is split and marked with a
	    	// literal "\LF" so the break can be told apart from a real newline.
	    	if(!(textarea.getLineWrap()) && lastLine.length()>128) { // line break if line too long
	    		textarea.append("\\LF"); // mark this special case
	    		textarea.append(System.getProperty("line.separator"));
	    		lastLine.setLength(0);
	    	}
	    	SwingUtilities.invokeLater(
				new Runnable() {
				public void run() {textarea.setCaretPosition(textarea.getDocument().getLength());}
				});
    	}
    }
	/**
	 * The text area's "\n" line ends are turned into "\r\n" when written. Failures are reported
	 * back into this lister, so they appear only while it is enabled.
	 */
	private void saveBuffer(String filename) {
		FileWriter writer;
		try {
			writer =new FileWriter(filename);
		} catch (Exception e) {
			appendLine(new StringBuffer("ERR WRopen[").append(filename).append("] e=").append(e).toString());
			return;
		}
		try {
			writer.write(textarea.getText().replace("\n","\r\n")); // NL -> CRLF
		} catch (Exception e) {
			appendLine(new StringBuffer("ERR write[").append(filename).append("] e=").append(e).toString());
			return;
		}
		try {
			writer.close();
		} catch (Exception e) {
			appendLine(new StringBuffer("ERR WRclose").append(e).toString());
			return;
		}
	}
    public void clear() {
    	textarea.setText("");
    	lastLine.setLength(0);
    }
	private class ClearListener implements ActionListener {
		public void actionPerformed (ActionEvent e) {
			clear();
		}
	}
	private class WrapListener implements ActionListener {
		public void actionPerformed (ActionEvent e) {
			textarea.setLineWrap(wrapped.isSelected());
		}
	}
	private class SaveListener implements ActionListener {
		public void actionPerformed (ActionEvent e) {
			if (fc.showSaveDialog(null)==JFileChooser.APPROVE_OPTION) {
				String filename = fc.getSelectedFile().getAbsolutePath();
				System.out.println(new StringBuffer("SAVE Buffer [").append(title).append("]+[").append(filename).append("]").toString());
				saveBuffer(filename);
			}    	
		}
	}

}
