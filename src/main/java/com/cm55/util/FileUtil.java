/*
 * Reads a file or a stream fully into memory, giving null for empty input or for input over a byte
 * limit.
 */
package com.cm55.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ファイルのユーティリティ
 */
public class FileUtil {

  /**
   * ファイルの内容を読む。空のとき，maxBytesを超えるときはnull
   */
  public static byte[] readBytes(File file, int maxBytes) throws IOException {
    InputStream in = new FileInputStream(file);
    try {
      return readBytes(in, maxBytes);
    } finally {
      // Closes the file even when reading throws or returns null.
      in.close();
    }
  }

  /**
   * ストリームの終わりまで読む。空のとき，maxBytesを超えるときはnull。ストリームは閉じない
   */
  public static byte[] readBytes(InputStream in, int maxBytes) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int total = 0;
    while (true) {
      int size = in.read(buf);
      if (size < 0) break;
      total += size;
      // The limit is checked before buffering: with maxBytes 10, a first read of 12 bytes returns
      // null at once.
      if (total > maxBytes) return null;
      out.write(buf, 0, size);
    }
    // Empty input and oversize input both give null, so callers cannot tell them apart.
    if (total == 0) return null;
    return out.toByteArray();
  }
}
