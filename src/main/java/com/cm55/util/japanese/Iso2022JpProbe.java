/*
 * Decodes each two-byte code, with rows 1–16 and columns 0–127 offset by 32, inside a fixed
 * eight-byte frame. It prints every code that decodes to a real character, with its Unicode block.
 */
package com.cm55.util.japanese;

/**
 * ISO2022JPの文字コードは何種類くらいあるのか調べる
 */
public class Iso2022JpProbe {
  
  public static void main(String [] args) throws Exception {
    
    byte [] one = new byte[8];
    one[0] = 0x1B;  one[1] = 0x24;  one[2] = 0x42; 
    one[5] = 0x1B;  one[6] = 0x28;  one[7] = 0x42; 
    
    for (int i = 1; i < 17; i++) {
      for (int j = 0; j < 128; j++) {
        one[3] = (byte)(i+32);
        one[4] = (byte)(j+32);
        
        try {
          probe(one);
        } catch (Exception ex) {
          ex.printStackTrace();
          System.exit(1);
        }
      }
    }
    
  }
  
  protected static void probe(byte [ ] b) throws Exception {
    String s = new String(b, "ISO2022JP");
    char c = s.charAt(0);
    // A replacement character marks an undecodable code, which is skipped; any exception instead
    // stops the program with exit status 1.
    if (c == '\uFFFD') return;
    
    System.out.print("" + (b[3] - 32) + ":" + (b[4] - 32) + " ... ");
    System.out.println("" + s + " " + Character.UnicodeBlock.of(c));
  }
  
}
