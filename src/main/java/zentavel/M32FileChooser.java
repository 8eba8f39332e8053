/*
 * A file chooser that opens in the process's working directory and can optionally preselect the
 * given file name.
 */
package zentavel;

import java.io.File;

import javax.swing.JFileChooser;

public class M32FileChooser extends JFileChooser {
   
    private static final long serialVersionUID = -2146332437198135042L;

    public M32FileChooser( ) {
       super( System.getProperty( "user.dir" ) );
    }
    
    public M32FileChooser( String filename ) {
       super( System.getProperty( "user.dir" ) );
       setSelectedFile(new File(filename) );
    }
}
