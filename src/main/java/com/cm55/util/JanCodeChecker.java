/*
 * Computes and checks the trailing check digit of a JAN code written as decimal digit characters.
 */
package com.cm55.util;

public class JanCodeChecker {

  /**
   * JANコードのチェック・ディジットを計算する。
   * 最下位桁からみて奇数番目の数字に3、偶数番目の数字に1を掛け、それらの合計を求める。
   * 合計を10で割った余りが0なら'0'、そうでなければ10から余りを引いた数字とする。
   *
   * @param codeExceptCD チェック・ディジットを除いたコード
   * @return チェック・ディジット
   */
  public static char computeCheckDigit(String codeExceptCD) {

    char[] chars = codeExceptCD.toCharArray();
    // Reversing puts the rightmost digit at index 0, so even indexes get weight 3. For "12" this
    // gives 2*3+1=7, and the digit returned is 10-7=3.
    ArrayUtil.reverse(chars);

    int value = 0;
    for (int i = 0; i < chars.length; i++) {
      int charValue = chars[i] - '0';
      if ((i) % 2 == 0) {
        value += 3 * charValue;
      } else {
        value += charValue;
      }
    }
    value = value % 10;

    if (value == 0) {
      return '0';
    }

    return (char)(10 - value + '0');
  }

  public static boolean isValid(String janCode) {
    // With fewer than two characters there is no code in front of a check digit to test.
    if (janCode == null || janCode.length() < 2) {
      return false;
    }
    int length = janCode.length();
    if (janCode.charAt(length - 1) == computeCheckDigit(janCode.substring(0, length - 1))) {
      return true;
    }
    return false;
  }

}
