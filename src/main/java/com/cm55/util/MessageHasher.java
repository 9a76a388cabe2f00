/*
 * Hashes a string by laying its chars out as little-endian UTF-16 bytes without a byte order mark.
 * It digests them with the algorithm set through setAlgorithm (SHA-1 by default) and writes the
 * digest as uppercase hex. setAlgorithm returns this, so it chains before hash.
 */
package com.cm55.util;

import java.security.MessageDigest;
import java.util.Formatter;

public class MessageHasher {

  private static final Logger log = LogFactory2.getLogger(MessageHasher.class);

  private String algorithm = "SHA-1";

  public MessageHasher setAlgorithm(String value) {
    this.algorithm = value;
    return this;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public String hash(String s) {
    return toHex(digest(s));
  }

  public byte[] digest(String s) {
    // Empty or null input is refused only when assertions are on. An algorithm name MessageDigest
    // does not know, or any other failure, surfaces as a RuntimeException.
    assert s != null && s.length() > 0;
    try {
      MessageDigest md = MessageDigest.getInstance(algorithm);

     byte[] bytes=encodeUtf16(s);
      md.update(bytes);
      byte[]result= md.digest();

      if (log.isTraceEnabled()){
        log.trace("input string:"+new String(s));
        StringBuilder buf=new StringBuilder();
        buf.append("input bytes:");
          for(int i=0;i<bytes.length;i++){
            buf.append(Integer.toHexString(bytes[i] &0xff)+ ", ");
          }
          log.trace(buf.toString());
          buf=new StringBuilder();
          buf.append("result bytes:");
          for(int i=0;i<result.length;i++){
            buf.append(Integer.toHexString(result[i] &0xff)+ ", ");
          }
          log.trace(buf.toString());
      }
    
      return result;
    } catch (Exception e) {
      if (log.isTraceEnabled())
        e.printStackTrace();
      throw new RuntimeException("Unexpected error while encrypting.");
    }
  }

 // 各文字を下位バイト、上位バイトの順に並べる
 byte[] encodeUtf16(String s){
    char[]chars=s.toCharArray();
    byte[]result=new byte[chars.length*2];
    int index=0;
    for(int i=0;i<chars.length;i++){
    // For example, 'A' (0x0041) becomes 0x41, 0x00.
    result[index++]=(byte)(chars[i]);
    result[index++]=(byte)(chars[i] >> 8);
    }
    return result;
  }
 
  String toHex(byte[] bytes) {
    Formatter f = new Formatter();
    for (byte aByte:bytes) {
      // Formatter prints a negative byte as its unsigned value, so each byte is exactly two
      // digits; SHA-1's 20 bytes give 40 characters.
      f.format("%02X", aByte);
    }
    return f.toString();
  }
}
