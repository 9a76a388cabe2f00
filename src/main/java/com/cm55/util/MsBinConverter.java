/*
 * Converts between IEEE floating point and the MsBin format, four bytes for float and eight for
 * double, with arrays in least significant byte first order. The conversions move the sign bit
 * next to the mantissa and offset the exponent by 2.
 */
package com.cm55.util;

public class MsBinConverter {

  /**
   * MsBin4バイトをfloatに変換する
   */
  public static float msbinToFloat(byte[] _msbin) {
    // byteは-128~127なので、2の補数変換して0～255へ
    int[] msbin = new int[4];
    for (int i = 0; i < 4; i++) {
      msbin[i] = _msbin[i] & 0xff;
    }

    // m=msbin, i=IEEE
    int expo = msbin[3] - 2;
    // An exponent byte of 0 or 1 leaves no IEEE exponent, so the value reads as zero. Example:
    // bytes 00 00 00 81 give expo 127, ieee2 0x80 and ieee3 0x3F, which is 0x3F800000, or 1.0f.
    if (expo < 0)
      return (0.0f);
    int sign = msbin[2] & 0x80;
    int ieee0 = msbin[0];
    int ieee1 = msbin[1];
    int ieee2 = ((expo & 0x01) * 128) | (msbin[2] & 0x7f);
    int ieee3 = sign | (expo / 2);
    return (Float.intBitsToFloat((ieee3 << 24) + (ieee2 << 16) + (ieee1 << 8) + (ieee0 << 0)));
  }

  /**
   * floatをMsBin4バイトに変換する
   */
  public static byte[] floatToMsbin(float value) {
    int intBits = Float.floatToIntBits(value);

    // m=msbin, i=IEEE
    int ieee0 = (intBits >> 0) & 0xff;
    int ieee1 = (intBits >> 8) & 0xff;
    int ieee2 = (intBits >> 16) & 0xff;
    int ieee3 = (intBits >> 24) & 0xff;

    int sign = ieee3 & 0x80;
    // Rebuilds the 8-bit IEEE exponent and adds 2 unless it is zero, so 1.0f (0x3F800000) gives
    // 127 + 2 = 129 and bytes 00 00 00 81. Zero keeps exponent 0. Results above 255, including
    // infinities and NaN, become all-ones bytes with the sign kept.
    int expo = ((ieee3 & 0x7f) * 2) | (ieee2 / 128);
    if (expo > 0)
      expo += 2;

    if (expo <= 255) {
      return (new byte[] { (byte) ieee0, (byte) ieee1, (byte) ((ieee2 & 0x7f) | sign), (byte) expo });
    } else {
      return (new byte[] { -1, -1, (byte) (0x7f | sign), -1 });
    }
  }

  /**
   * doubleをMsBin8バイトに変換する
   */
  public static byte[] doubleToMsbin(double value) {

    long longBits = Double.doubleToLongBits(value);

    int[] ieee = new int[8];

    // 一度0～255配列に分解する
    ieee[0] = (int) ((longBits >> 0) & 0xff);
    ieee[1] = (int) ((longBits >> 8) & 0xff);
    ieee[2] = (int) ((longBits >> 16) & 0xff);
    ieee[3] = (int) ((longBits >> 24) & 0xff);
    ieee[4] = (int) ((longBits >> 32) & 0xff);
    ieee[5] = (int) ((longBits >> 40) & 0xff);
    ieee[6] = (int) ((longBits >> 48) & 0xff);
    ieee[7] = (int) ((longBits >> 56) & 0xff);

    // 範囲外の小さな値は0とする
    if (((ieee[7] & 0x40) == 0) && ((ieee[7] & 0x38) != 0x38)) {
      return (new byte[8]);
    }

    // 指数部を計算する
    int sign = ieee[7] & 0x80;
    int expo = ((ieee[7] & 0x7f) * 16) | (ieee[6] / 16);
    if (expo > 0)
      expo += 2;

    if (expo > 1151) {
      return (new byte[] { -1, -1, -1, -1, -1, -1, (byte) (0x7f | sign), -1 });
    }

    // 仮数部を計算する
    int lower3bits = 0;
    byte[] bytes = new byte[8];
    // Shifts the 52-bit mantissa left by three bits across the bytes: each byte takes the low five
    // bits of its source byte and the top three bits of the previous one. Byte 6 then gets the
    // sign in its top bit.
    for (int i = 0; i <= 6; i++) {
      int m = ieee[i];
      int b = lower3bits | ((m & 0x1f) * 8);
      bytes[i] = (byte) b;
      lower3bits = (m & 0xe0) / 32;
    }
    bytes[6] = (byte) ((bytes[6] & 0x7f) | sign);
    bytes[7] = (byte) ((expo & 0x7f) | ((expo & 0x400) / 8));

    // MsBin8バイトを返す
    return (bytes);
  }
}
