/*
 * Identifies an image format by comparing the leading bytes of the data with each constant's
 * signature, trying constants in declaration order and taking the first full match.
 */
package com.cm55.gs.db.util;

/**
 * 画像データの形式。先頭のバイト列（マジックナンバー）から判定する。
 */
public enum ImageType {
  JPEG("jpg", new int[] { 0xFF, 0xD8, 0xFF }),
  PNG("png", new int[] { 0x89, 'P', 'N', 'G' }),
  GIF("gif", new int[] { 'G', 'I', 'F', '8' }),
  BMP("bmp", new int[] { 'B', 'M' });

  /** ファイルの拡張子 */
  public final String extension;

  private final int[] magic;

  private ImageType(String extension, int[] magic) {
    this.extension = extension;
    this.magic = magic;
  }

  /** 画像データの形式を判定する。判定できなければnull */
  public static ImageType detect(byte[] bytes) {
    if (bytes == null) return null;
    outer:
    for (ImageType type : values()) {
      // Data shorter than the signature cannot match, and skipping it avoids reading past its end.
      if (bytes.length < type.magic.length) continue;
      for (int i = 0; i < type.magic.length; i++) {
        // Masking with 0xFF turns Java's signed byte into 0 to 255 so it matches the int table; a
        // byte read as -1 compares as 255.
        if ((bytes[i] & 0xFF) != type.magic[i]) continue outer;
      }
      return type;
    }
    return null;
  }
}
