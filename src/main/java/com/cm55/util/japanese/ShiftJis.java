/*
 * Encodes and decodes Shift_JIS text through the Windows-31J charset. It splits byte arrays into
 * chunks of bounded byte width without cutting a double-byte character, finding character
 * boundaries with a lead-byte test and a scan from byte 0.
 */
package com.cm55.util.japanese;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * These are functions which deal with Shift_JIS strings intensively.
 */
public class ShiftJis {

  public static final String box = "Windows-31J";
  
  public static String decode(byte[] sjis) {
    return decodeRange(sjis, 0, sjis.length);
  }
  
  public static String decodeRange(byte [] sjis, int pos, int length) {
    try {
      return new String(sjis, pos, length, box);
    } catch (UnsupportedEncodingException ex) {
      // The unsupported-encoding case becomes an unchecked error, so callers need not catch it.
      throw new InternalError();
    }
  }

  public static byte [] getBytes(String s) {
    try {
      return s.getBytes(box);
    } catch (UnsupportedEncodingException ex) {
      throw new InternalError();
    }
  }

  public static int byteLength(String s) {
    return getBytes(s).length;
  }

  public static boolean isLeadByte(byte b) {
    int c = b & 0xFF;
    return ((0x81 <= c) && (c <= 0x9F)) || ((0xE0 <= c) && (c <= 0xFC)) ;
  }

  /**
   * sjisのうち、index番目のバイトがどの種類の文字に属するかを調べる。
   * 0: シングルバイト文字、1: ダブルバイト文字の1バイト目、2: ダブルバイト文字の2バイト目
   */
  public static int charKindAt(byte [ ] sjis, int idx) {
    if (idx >= sjis.length) throw new InternalError();
    
    // Scans from byte 0 on every call because a byte's role depends on all bytes before it: in 41
    // 88 9F, index 2 is one past the lead byte at 1, so it returns 2.
    int i = 0;
    while (true) {
      if (isLeadByte(sjis[i])) {
        if (i == idx) return (1);
        if (i == idx - 1) return (2);
        i += 2;
      } else {
        if (i == idx) return (0);
        i++;
      }
    }
  }
  
  public static String [ ] splitString(String s, int width) {
    try {
      byte[] sjis = s.getBytes(box);
      byte[][] divided = splitBytes(sjis, width);
      String [ ] result = new String[divided.length];
      for (int i = 0; i < result.length; i++) {
        result[i] = new String(divided[i], box);
      }
      return result;
    } catch (UnsupportedEncodingException ex) {
      throw new InternalError();
    }
  }
  
  /**
   * SJISバイト列をwidth文字の長さで分割する
   * ただし、ダブルバイトコードを分割してはいけない。
   */
  public static byte[][] splitBytes(byte[] sjis, int width) {

    // Width counts bytes and must be at least 2, since a cut can shrink a chunk by one byte to
    // keep a character whole.
    if (width < 2)
      throw new IllegalArgumentException();
    List<byte[]> list = new ArrayList<>();

    int index = 0;
    int restSize = sjis.length;
    while (true) {
      // An empty input still yields one empty chunk.
      if (restSize <= width) {
        
        byte[] lineBytes = new byte[restSize];
        System.arraycopy(sjis, index, lineBytes, 0, restSize);
        list.add(lineBytes);
        return (list.toArray(new byte[0][0]));
        
      } else {
        int lineSize = width;
        // A chunk gives up its last byte when the next chunk would start on a second half: width 4
        // on 41 88 9F 88 9F gives 41 88 9F, then 88 9F.
        if (charKindAt(sjis,index+width) == 2) lineSize--;

        byte [ ] lineBytes = new byte[lineSize];
        System.arraycopy(sjis, index, lineBytes, 0, lineSize);
        list.add(lineBytes);
        index += lineSize;
        restSize -= lineSize;
      }
    }
  }

}
