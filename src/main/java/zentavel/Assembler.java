package zentavel;

import java.io.BufferedReader;
import java.io.FileReader;

public class Assembler {

  /**
   * Covers 16-bit addresses 0..0xFFFF; MMU masks addresses with 0xffff to stay in range.
   */
  private static final int RAM_SIZE = 65535+1;
  private static final int MAX_INPUTS = 10;

  public int ram[] = new int[ RAM_SIZE ];
  public int pass_no;          // pass #
  private int line_no;         // line number in assembly file


  public boolean hard_error; // hard system errors, IO..

  public int ram_ptr;         // for organizing the RAM

  public int ram_offset;     // added to ram_ptr when storing code into "ram"

  private String line_text;   // used in assembly listing to get the
                              //  whole line..

  private int fill_buffer[] = new int[ 100 ];
  private int words_in_fill_buffer;

  /**
   * Stack of open files: index 0 is the main source, and each INCLUDE pushes one level, up to
   * MAX_INPUTS - 1 nested includes.
   */
  private BufferedReader input_readers[] = new BufferedReader[ MAX_INPUTS ];

  private String input_names[] = new String [ MAX_INPUTS ];
  int input_top = 0;

  private String input_fname;
  private String input_pname;
  public IOHelper io = new IOHelper();
  
  public TextLister asmLister;
  
  
  public void setName( String filename, String pathname ) {
      input_fname = filename;
      input_pname = pathname;
  }

  /**
   * Starts pass 1 on the main file; asmLister must already be set, or clear() fails.
   */
  public void reset() {
    pass_no = 1;
    line_no = 0;
    ram_ptr = 0;
    ram_offset = 0;
    hard_error = false;
    input_top = 0;
    asmLister.clear();
    asmLister.appendLine("Start assembler...");
    openFile( input_fname );
  }

    public Assembler() {}
  
  public Assembler( TextLister tl ) {
      asmLister = tl;
  }

  /**
   * Assembly phase complete, reopen source...
   *
   */
  public void end() {
     // An END inside an included file is ignored, so only the main file's END changes the pass.
     if ( input_top != 0 ) {
        System.out.println( "WARNING : END on level>0, ignored..");
        return;
     }
     closeFile();

     // Pass 1 done: reopen the source and restart the counters so pass 2 computes the same
     // addresses the labels received.
     if ( pass_no == 1 ) {
         asmLister.appendLine( "START PASS 2 ..." );
         openFile( input_fname );
         line_no = 0;
         ram_ptr = 0;
         ram_offset = 0;
         pass_no++;
         asmLister.appendLine("LINE     RAM         CODE                            TEXT");
         return;
      }

      if ( pass_no == 2 ) {
         asmLister.appendLine( "END PASS 2 ..." );
         pass_no++;
         return;
      }
      System.out.println( "pass no error :" + pass_no );
      System.exit(108);
  }

    public void closeFile()  {
    // Closes only the file on top of the include stack.
    asmLister.appendLine( "CLOSED :[[" + input_names[ input_top ] + "]]" );
    try {
      input_readers[ input_top ].close();
    } catch ( Exception e ) {
      System.out.println( "CLOSE ERROR " + e );
    }
  }

  private void openFile( String fname ) {
    
    input_names[ input_top ] = input_pname + fname;
    try {
      input_readers[ input_top ] = new BufferedReader( new FileReader( input_names [ input_top ] ) );
    } catch( Exception e ) {
      System.out.println( "Exception in opening[" + input_names[ input_top ] + "] e=" + e );
      asmLister.appendLine( "COULD NOT OPEN :[[" + input_names[ input_top ] + "]]" );
      hard_error = true;
    }
    if ( !hard_error ) {
        asmLister.appendLine( "OPENED :[[" + input_names[ input_top ] + "]]" );
    }
  }

   /**
   * used by INCLUDE directive
   */
  public void open_include( String fname ) {
    input_top++;
    openFile( fname );

  }

  /**
   * Get the next line of the active file, null at EOF
   */
  private String getline_of_active_file() {
    String s = "empty-line";
    try {
     if (  null == ( s = input_readers[ input_top ].readLine() ) ) {
      return null;
     }
     return s;
    } catch( Exception e ) {
      System.out.println( "Exception in reading[" + input_names[ input_top ] + "] e=" + e );
      // A read error is turned into an END line, so the pass still ends.
      return "  END ; inserted~~";
    }
  }

  /**
   * get the next line; at EOF of an include file, continue with the
   * including file, at EOF of the main file an END line is inserted.
   */
  public String getline() {
    String s = null;
    boolean got_a_line = false;
    // Each source line starts with an empty fill buffer, so code_gen emits only this line's words.
    clear_fill_buffer();
    // At the end of an include file, reading goes on with the including file; at the end of the
    // main file an END line is supplied.
    while( !got_a_line ) {
      s = getline_of_active_file();
      if ( null == s ) { // EOF
         closeFile();
         if ( input_top == 0 ) { // was real file ?
             s = "  END  ; inserted !";
             got_a_line = true;
         } else {
             input_top--; // back to "last level"
         }
      } else {
          got_a_line = true;
      }
    } // while not got a line
    line_text = s;
    line_no++;
    return s;
  }

  public void fill( int w ) {
    // No bounds check; one line may emit at most 100 words.
    fill_buffer[ words_in_fill_buffer++ ] = w;
  }

  private void clear_fill_buffer() {
    words_in_fill_buffer = 0;
  }

  public void list_line() {
    // Listing is only produced in pass 2.
    if ( pass_no == 1 ) return;

    asmLister.append( io.int_out(line_no, 5 ) + " " + io.int_hexout( ram_ptr ) + " : " );
    int k =0;
    // Prints three words per row; the source text goes only on the first row, where k is 3 after
    // the inner loop, and later rows are indented.
    do {
        for ( int j=0; j<3; j++ ) {
          if ( k < words_in_fill_buffer ) {
              asmLister.append(" ");
              asmLister.append(io.int_hexout( fill_buffer[ k ] ));
          } else {
              asmLister.append( "          ");
          }
          k++;
          
        }
        if ( k < 4 ) {
          asmLister.appendLine( " " +line_text );
        } else {
          asmLister.appendLine("" );
        }
        if ( k < words_in_fill_buffer ) asmLister.append( "                  ");
      
    }  while ( k < words_in_fill_buffer );
  }

  /**
   * Generate & "store" the instruction/data (in the fill buffer...)
   * at the current relative ( = ram_ptr + ram_offset ) location in RAM
   * Pass 1: only update ram_ptr
   * Pass 2: generate listing line and updata RAM.
   */
  public void code_gen() {
    // Pass 1 only counts words, so labels get their addresses without writing to RAM.
    if ( pass_no == 1 ) {
      ram_ptr += words_in_fill_buffer;
      return;
    }

    list_line();

    for ( int k=0; k<words_in_fill_buffer; k++ ) {
      // The word is stored at ram_offset + ram_ptr, but ram_ptr alone advances, so listing and
      // labels show unoffset addresses.
      ram[ ram_offset + ram_ptr++ ] = fill_buffer[ k ] ;
    }
    return;
  }
  
  

    
}
