/*
 * Groups fixed integer codes for keys in the nested id class, so other code can name a key by a
 * constant instead of a bare number.
 */
package dk.raldetor.hp41;

public class I {
  
  
// internal key representation
  public static final class id {
    /**
     * All codes lie between 11 and 84 and no two are equal, so any of them can appear together as
     * case labels in one switch.
     */
    public final static int a   = 11;
    public final static int b   = 12;
    public final static int c   = 13;
    public final static int d   = 14;
    public final static int e   = 15;
    public final static int f   = 21;
    public final static int g   = 22;
    public final static int h   = 23;
    public final static int i   = 24;
    public final static int j   = 25;
    public final static int shift    = 31;
    public final static int k   = 32;
    public final static int l   = 33;
    public final static int m   = 34;
    public final static int n   = 41;
    public final static int o   = 42;
    public final static int p   = 43;
      public final static int bck   = 44;
    public final static int q   = 51;
    public final static int r   = 52;
    public final static int s   = 53;
    public final static int t   = 54;
    public final static int u   = 61;
    public final static int v   = 62;
    public final static int w   = 63;
    public final static int x   = 64;
    public final static int y   = 71;
    public final static int z   = 72;
    public final static int equal    = 73;
    public final static int quest    = 74;
    public final static int colon    = 81;
    public final static int space    = 82;
    public final static int comma    = 83;
    public final static int rs       = 84;
    /**
     * sst is listed last, but its value 35 falls right after shift, k, l and m, which take 31 to
     * 34.
     */
    public final static int sst      = 35;
  }
  
}
