/*
 * Formats values as text for listings: fixed-width 8-digit upper-case hex, optionally followed by
 * 'H', and zero-padded decimal.
 */
package zentavel;

public class IOHelper {
  
  private char hexbyte[] = new char[ 2 ];
  
  private static final char [] hexnib = {
    
    '0','1','2','3','4','5','6','7','8','9',
    'A','B','C','D','E','F'
  };
  
  /**
   * Negative bytes are shifted into 0..255 first, so -1 becomes 255, which gives "FF". The shared
   * array is returned, and the caller appends its chars right away.
   */
  private char [] byte_hexout( byte b ) {
    int i = b;
    if ( i < 0 ) i+=256;
    synchronized( hexbyte ) {
      hexbyte[ 0 ] = hexnib[ i/16 ];
      hexbyte[ 1 ] = hexnib[ i%16 ];
    
      return hexbyte;
    }
  }

     /**
      * Takes bytes from high to low, so 0x1234 gives "00001234", and int_hexout turns that into
      * "00001234H".
      */
     public StringBuffer int_hexout_sb( int v ) {
    StringBuffer sb = new StringBuffer(10);
    sb.append(byte_hexout( (byte) (( v >>> 24) & 0xff)) );
    sb.append(byte_hexout( (byte) (( v >>> 16) & 0xff)) );
    sb.append(byte_hexout( (byte) (( v >>> 8) & 0xff)) );
    sb.append(byte_hexout( (byte) (v & 0xff )));
    return sb;
    
  }
  public String int_hexout( int v ) {
    return int_hexout_sb( v ).append('H').toString();
  }
   public String int_hexout_raw( int v ) {
    return int_hexout_sb( v ).toString();

  }
    /**
     * Always produces exactly length digits and drops higher digits: int_out(42,5) gives "00042",
     * and int_out(123456,5) gives "23456".
     */
    public String int_out(int value, int length) {
        String S = "";
        for(int k=1; k<=length; k++) {
            S = ((char)('0' + value%10)) + S;
            value = value/10;
        }
        return S;
    }
}
