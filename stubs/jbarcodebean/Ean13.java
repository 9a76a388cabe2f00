/*
 * STAND-IN for the jbarcodebean library, which Maven Central does not serve. It is not that library:
 * it encodes EAN-13 and EAN-8 (GS1 symbol structure, check digit computed) into bars and spaces for
 * com.cm55.gs.swt.label.BarcodeDrawer. Only the members this program calls are here.
 */
package jbarcodebean;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: EAN-13 (12 digits and a check digit; the first digit sets the parity of the left half).
 * EAN-8 reuses the digit patterns.
 */
public class Ean13 implements BarcodeStrategy {

  /** Left-hand odd parity (set A) patterns; set C is their complement, set B set C reversed */
  static final String[] A = {
    "0001101", "0011001", "0010011", "0111101", "0100011", "0110001", "0101111", "0111011", "0110111", "0001011"
  };

  /** Parity of the six left digits by the first digit: A odd, B even */
  private static final String[] PARITY = {
    "AAAAAA", "AABABB", "AABBAB", "AABBBA", "ABAABB", "ABBAAB", "ABBBAA", "ABABAB", "ABABBA", "ABBABA"
  };

  @Override
  public EncodedBarcode encode(String code, boolean checkDigit) {
    String digits = checkDigit ? code + checkDigit(code) : code;
    if (digits.length() != 13) throw new IllegalArgumentException("EAN-13 needs 13 digits: " + digits);
    String parity = PARITY[digit(digits, 0)];
    StringBuilder modules = new StringBuilder("101");
    for (int i = 1; i <= 6; i++) modules.append(parity.charAt(i - 1) == 'A' ? setA(digit(digits, i)) : setB(digit(digits, i)));
    modules.append("01010");
    for (int i = 7; i <= 12; i++) modules.append(setC(digit(digits, i)));
    modules.append("101");
    return new EncodedBarcode(toElements(modules), digits);
  }

  /** GS1 check digit: weights 3,1,3,... from the rightmost data digit */
  static char checkDigit(String code) {
    int sum = 0;
    for (int i = 0; i < code.length(); i++) {
      int weight = (code.length() - i) % 2 == 1 ? 3 : 1;
      sum += digit(code, i) * weight;
    }
    return (char)('0' + (10 - sum % 10) % 10);
  }

  static int digit(String s, int index) {
    char c = s.charAt(index);
    if (c < '0' || c > '9') throw new IllegalArgumentException("Not a digit: " + s);
    return c - '0';
  }

  static String setA(int d) {
    return A[d];
  }

  static String setC(int d) {
    StringBuilder b = new StringBuilder();
    for (char c : A[d].toCharArray()) b.append(c == '0' ? '1' : '0');
    return b.toString();
  }

  static String setB(int d) {
    return new StringBuilder(setC(d)).reverse().toString();
  }

  /** Runs of equal modules become one element each */
  static BarcodeElement[] toElements(CharSequence modules) {
    List<BarcodeElement> list = new ArrayList<BarcodeElement>();
    int start = 0;
    for (int i = 1; i <= modules.length(); i++) {
      if (i == modules.length() || modules.charAt(i) != modules.charAt(start)) {
        list.add(new BarcodeElement(modules.charAt(start) == '1', i - start));
        start = i;
      }
    }
    return list.toArray(new BarcodeElement[0]);
  }
}
