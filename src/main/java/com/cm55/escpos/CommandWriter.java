package com.cm55.escpos;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.io.IOException;
import java.io.OutputStream;

/**
 * プリンタ本体に接続されたOutputStreamに出力するためのクラスである。
 *
 */
public class CommandWriter {

  private static final Logger LOGGER = LogFactory2.getLogger(CommandWriter.class);

  private OutputStream out;
  
  public CommandWriter(OutputStream out) {
    this.out = out;
  }

  /**
   * コマンドを書き込む。
   */
  public CommandWriter write(EscPosCommands.Command cmd) throws IOException {
    // Writes the command's bytes straight to the stream and returns this, so calls can be chained.
    cmd.output(out);
    return this;
  }
  
  /**
   * On a stream from RawPrinter.getOutputStream, this submits the buffered bytes as a print job.
   */
  public void flush() throws IOException {
    out.flush();
  }
}
