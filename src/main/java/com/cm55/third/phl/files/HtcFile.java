/*
 * Writes a finished program into a folder as a file of the given name, using the Windows-31J text
 * from Program.getBytes.
 */
package com.cm55.third.phl.files;

import com.cm55.third.phl.program.Program;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 端末に転送するプログラムファイル。転送ツールが読むフォルダに書く。
 */
public class HtcFile {

  public final String name;
  protected final Program program;

  public HtcFile(String name, Program program) {
    this.name = name;
    this.program = program;
  }

  /** フォルダの下にプログラムファイルを書き、そのファイルを返す */
  public File write(File folder) throws IOException {
    // An existing file of this name is overwritten, and the stream is closed even if the write
    // fails.
    File file = new File(folder, name);
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(program.getBytes());
    }
    return file;
  }
}
