/*
 * A Swing window for editing one text file, whose full name is the PATH field's text joined
 * directly to a file name field. OPEN and SAVE copy the fields into path_name and file_name when
 * clicked, then loadFile or saveFile build the name through getFullName. The "Next Editor Window"
 * button builds a chain: each editor creates at most one next editor at level+1, and later clicks
 * only show that same instance again. Closing any window disposes it and every editor after it in
 * the chain. I/O errors go to the console and to a message dialog.
 */
package zentavel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class Editor extends JFrame {
    
    private static final long serialVersionUID = 5110061847621712708L;
    
    private Editor nextEditor = null;
    private int my_level;
    private JPanel lower;
    private JPanel upper;
    
    private JTextArea editarea;
    private String file_name;
    private String path_name;
    private JLabel pathLabel=new JLabel("PATH");
    private JButton newEditorButton = new JButton( "Next Editor Window" );
    private JTextField openFilename = new JTextField(16);
    private JTextField saveFilename = new JTextField(16);
    private JTextField pathName = new JTextField(16);
    
    
    /**
     * No separator is inserted, so the path text must end with one: "src/" + "a.asm" gives
     * "src/a.asm", but "src" + "a.asm" gives "srca.asm".
     */
    private String getFullName() {
        return path_name+file_name;
    }
    
    /**
     * Recurses to the end of the chain first, so the editors after this one are disposed before
     * it.
     */
    private void disposeCascading() {
        if ( nextEditor != null ) nextEditor.disposeCascading();
        dispose();
    }
    
    /**
     * The file is not loaded here. When the path or the name differs from the fields, all three
     * fields are updated and the text is cleared, so the user must press OPEN. In every case the
     * window is shown.
     */
    public void reOpen( String path, String fname ) {
        if ( !pathName.getText().equals( path ) | !openFilename.getText().equals(fname)) {
            System.out.println( "["+pathName.getText()+"]<>["+path+"]");
            System.out.println( "["+openFilename.getText()+"]<>["+fname+"]");
            pathName.setText( path );
            openFilename.setText( fname );
            saveFilename.setText( fname );
            
            editarea.setText("");
        }
        
        setVisible(true);
    }
    
    /**
     * The dialog is modal and centred on this frame, so each error blocks the window until it is
     * acknowledged.
     */
    private void listln( String s ) {
        System.out.println( s );
        JOptionPane.showMessageDialog( this, s );
    }
    
    /**
     * If the open fails, it returns before the text area is cleared, so the old text stays. A read
     * error keeps the lines already appended. Every line gets the platform line separator, so a
     * file without a final newline gains one.
     */
    private void loadFile() {
        BufferedReader file;
        try {
            file = new BufferedReader( new FileReader( getFullName() ) );
        } catch( Exception e ) {
            listln( "ERR RDopen[" + getFullName() + "] e=" + e );
            return;
        }
        String temp = null;
        editarea.setText("");
        try {
            while ( null != ( temp = file.readLine() ) ) {
                editarea.append( temp );
                editarea.append( System.getProperty("line.separator") );
            }
        } catch( Exception e ) {
            listln( "ERR read[" + getFullName() + "] e=" + e );
        }
        try {
            file.close();
        } catch( Exception e ) {
            listln( "ERR RDclose " + e  );
        }
    }
    
    /**
     * The text area content is written as it is, replacing any existing file of that name.
     */
    private void saveFile() {
        FileWriter writer;
        try {
            writer = new FileWriter( getFullName() );
        } catch( Exception e ) {
            listln( "ERR WRopen[" + getFullName() + "] e=" + e );
            return;
        }
        String s = editarea.getText();
        try {
            writer.write( s );
        } catch( Exception e ) {
            listln( "ERR write[" + getFullName() + "] e=" + e );
            return;
        }
        
        try {
            writer.close();
        } catch( Exception e ) {
            listln( "ERR WRclose" + e );
        }
    }
    
    /**
     * the_name goes only into the OPEN field, not the SAVE field. path_name and file_name stay
     * null until OPEN or SAVE is pressed.
     */
    public Editor( int level, String the_name, String the_path ) {
        super( "Level " + level + " Edit Box" );
        my_level = level;
        lower = new JPanel();
        JButton curButton = new JButton( "OPEN" );
        curButton.addActionListener( new OpenListener() );
        lower.add( curButton );
        lower.add( openFilename );
        
        curButton = new JButton( "SAVE" );
        curButton.addActionListener( new SaveListener() );
        
        lower.add( curButton );
        lower.add( saveFilename );
        lower.add( pathLabel );
        lower.add( pathName );
        
        openFilename.setText( the_name );
        pathName.setText( the_path );
        
        upper = new JPanel();
        upper.add( newEditorButton );
        
        newEditorButton.addActionListener( new SubListener() );
        
        this.getContentPane().setLayout(new BorderLayout());
        editarea = new JTextArea();
        
        editarea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        // Add in JScrollPane so that we get scrolling:
        JScrollPane scrollpane = new JScrollPane(editarea);
        scrollpane.setPreferredSize(new Dimension(640,480));
        this.getContentPane().add("Center", scrollpane );
        this.getContentPane().add("South", lower );
        this.getContentPane().add("North", upper);
        
        addWindowListener( new EditorWindowListener( this ) );
        // pack() sizes the frame from the 640x480 preferred size of the scroll pane plus both
        // panels before it is shown.
        pack();
        setVisible(true);
    }
    
    /**
     * A new editor starts with an empty file name and this window's current path text.
     */
    private class SubListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if ( nextEditor == null ) {
                nextEditor = new Editor( my_level+1, "", pathName.getText() );
            } else {
                nextEditor.setVisible( true );
            }
        }
    }
    /**
     * The opened name is copied into the SAVE field, so SAVE writes back to the same file unless
     * that field is edited.
     */
    private class OpenListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            path_name = pathName.getText();
            file_name = openFilename.getText();
            saveFilename.setText( file_name );
            loadFile();
        }
    }
    /**
     * The name comes from the SAVE field, which may differ from the file that was opened, so this
     * also acts as "save as".
     */
    private class SaveListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            path_name = pathName.getText();
            file_name = saveFilename.getText();
            saveFilename.setText( file_name );
            saveFile();
        }
    }
    
    /**
     * Holds an explicit reference to its editor, which is needed because the class is static, so
     * windowClosing can start the cascading dispose.
     */
    private static class EditorWindowListener extends WindowAdapter {
        final Editor editor;
        
        EditorWindowListener( Editor editor ) {
            this.editor = editor;
        }
        
        public void windowClosing( WindowEvent e ) {
            System.out.println( "close window(level="+ editor.my_level+")");
            editor.disposeCascading();
        }
    }
    
    
}
