/*
 * Gathers written bytes and, on each flush, hands them to output as one string, then starts
 * afresh. A flush with nothing written since the last one calls nothing.
 */
package com.cm55.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * 書き込まれたバイトを溜めておき、flush()時にデフォルト文字セットで文字列にして出力するOutputStream。
 */
public abstract class StringOutputStream extends OutputStream {

  /**
   * OutputStreamのバッファをメモリにおくよ。
   */
  private ByteArrayOutputStream buffer;

  // 1byte分をoutputStreamから受け取る
  @Override
  public void write(int b) {
    if (buffer == null)
      buffer = new ByteArrayOutputStream();
    buffer.write(b);
  }

  // 溜まったバイトを文字列にして出力し、バッファを捨てる
  @Override
  public void flush() {
    if (buffer == null)
      return;
    output(new String(buffer.toByteArray()));
    buffer = null;
  }

  protected abstract void output(String s);
}
