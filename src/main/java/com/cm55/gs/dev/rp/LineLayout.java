/*
 * Turns strings into lines of Shift_JIS bytes and hands each line to the subclass through
 * emitLine, calling beforeLine first. The width of a line in bytes is printWidth divided by
 * dotsPerChar. Each byte therefore counts as one narrow column, and a two-byte character counts as
 * two. Both values must be set, with dotsPerChar non-zero, before any printing. Text too long for
 * the requested alignment falls back to println, which wraps it.
 */
package com.cm55.gs.dev.rp;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.japanese.ShiftJis;

import java.util.Arrays;

public abstract class LineLayout {

  private static final Logger log = LogFactory2.getLogger(LineLayout.class);

  
  /**
   * プリンターの出力幅
   * <p>紙幅では無いことに注意！
   */
  private int printWidth;
  
  /**
   * 一文字あたりのdot数 
   */
  private int dotsPerChar;
  
  /**
   * コンストラクタ
   * @param printWidth プリンターの出力幅
   */
  public LineLayout(int printWidth) {
    setPrintWidth(printWidth);
  }
  
  public LineLayout() {
  }
  
  public void setPrintWidth(int printWidth) {
    this.printWidth = printWidth;
  }
  
  public void setDotsPerChar(int dotsPerChar) {
    this.dotsPerChar = dotsPerChar;
  }
  
 
  /**
   * 水平線を印刷する。
   */
  public void printHorizontalLine() {
    if (log.isTraceEnabled()) log.trace("horizontalLine");
    beforeLine();
    // The count is half the byte width because each box-drawing character takes two bytes in
    // Shift_JIS. For example, 576 dots at 12 dots per character gives 48 bytes, which is 24
    // characters. Note that beforeLine runs here and runs again inside println.
    char [] horizontals = new char[printWidth / dotsPerChar / 2];
    Arrays.fill(horizontals, '\u2500');
    println(new String(horizontals));
  }
  
  /**
   * 左寄せで表示する。必要ならば改行する。 
   */
  public void println(String string) {
    if (log.isTraceEnabled()) log.trace("println " + string);
    beforeLine();
    byte [] bytes = ShiftJis.getBytes(string);
    // println emits lines without padding; only the aligned variants fill the line with spaces to
    // its full width.
    int widthLimit = printWidth / dotsPerChar;
    // The bytes are handed to ShiftJis.splitBytes with widthLimit, and each returned chunk is
    // emitted as a line of its own.
    byte [][] lines = ShiftJis.splitBytes(bytes, widthLimit);
    for (int i = 0; i < lines.length; i++) {
      emitLine(lines[i]);
    }
  }

  /**
   * 左寄せ指定文字列＋右寄せ指定文字列の形式で印字する。
   * <p>必要なら改行される。
   * 
   */
  public void printDividedLine(String l, String r) {
    if (log.isTraceEnabled()) log.trace("dividedLine " + l + ", " + r);
    beforeLine();
    byte [] lb, rb;
    lb = ShiftJis.getBytes(l);
    rb = ShiftJis.getBytes(r);
    int widthLimit = printWidth / dotsPerChar;
    
    if (log.isTraceEnabled()) log.trace("dividedLine " + lb.length + ", " + l + ", " + rb.length + ", " + r + ", " + widthLimit);
    
    // The extra 1 keeps at least one space between the two parts. With a width of 32, a 10-byte
    // left part and an 8-byte right part fit (19 ≤ 32), and the right part starts at byte 24.
    if (lb.length + rb.length + 1 <= widthLimit) {
      byte [] combined = new byte[widthLimit];
      Arrays.fill(combined, (byte)' ');
      System.arraycopy(lb, 0, combined, 0, lb.length);
      System.arraycopy(rb, 0, combined, widthLimit - rb.length, rb.length);
      emitLine(combined);
      return;
    }
    // When the two parts do not fit together, each gets its own line, left first and then right.
    // Either part wraps if it is too long on its own.
    printLeftAligned(l);
    printRightAligned(r);
  }

  public void printCentered(String string) {
    if (log.isTraceEnabled()) log.trace("centering " + string);
    beforeLine();
    byte [] bytes = ShiftJis.getBytes(string);
    
    int widthLimit = printWidth / dotsPerChar;
    // A string that exactly fills the width also goes to println, which emits it as a single line.
    if (bytes.length >= widthLimit) {
      println(string);
      return;
    } 
    byte [] data = new byte[widthLimit];
    Arrays.fill(data, (byte)' ');
    // When the leftover space is odd, the extra space goes to the right. For example, 9 bytes in a
    // width of 32 start at byte 11 and are followed by 12 spaces.
    System.arraycopy(bytes, 0, data, (widthLimit - bytes.length) / 2, bytes.length);
    emitLine(data);
  }
  
  public void printRightAligned(String string) {
    if (log.isTraceEnabled()) log.trace("shiftRight "+ string);
    beforeLine();
    byte [] bytes = ShiftJis.getBytes(string);
    
    int widthLimit = printWidth / dotsPerChar;
    if (bytes.length >= widthLimit) {
      println(string);
      return;
    } 
    byte [] data = new byte[widthLimit];
    Arrays.fill(data, (byte)' ');
    // The padding goes in front, so the string's last byte lands in the final column.
    System.arraycopy(bytes, 0, data, widthLimit - bytes.length, bytes.length);
    emitLine(data);
  }
  
  public void printLeftAligned(String string) {
    if (log.isTraceEnabled()) log.trace("shiftLeft " + string);
    beforeLine();
    byte [] bytes = ShiftJis.getBytes(string);
    
    int widthLimit = printWidth / dotsPerChar;
    if (bytes.length >= widthLimit) {
      println(string);
      return;
    } 
    byte [] data = new byte[widthLimit];
    Arrays.fill(data, (byte)' ');
    System.arraycopy(bytes, 0, data, 0, bytes.length);
    emitLine(data);
  }


  /**
   * 空白の行を印刷する。
   */
  public void printEmptyLine() {
    if (log.isTraceEnabled()) log.trace("emptyLine");
    beforeLine();
    emitLine(new byte[0]);
  }

  /**
   * 各行の開始時の動作を行う。
   */
  protected abstract void beforeLine();
  
  /**
   * 行を出力する。
   */
  protected abstract void emitLine(byte [] lineData);

}
