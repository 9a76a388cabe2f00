/*
 * STAND-IN for the jbarcodebean library, which Maven Central does not serve. It is not that library:
 * it encodes EAN-13 and EAN-8 (GS1 symbol structure, check digit computed) into bars and spaces for
 * com.cm55.gs.swt.label.BarcodeDrawer. Only the members this program calls are here.
 */
package jbarcodebean;

/**
 * Stand-in: EAN-8 (7 digits and a check digit; left half set A, right half set C).
 */
public class Ean8 implements BarcodeStrategy {

  @Override
  public EncodedBarcode encode(String code, boolean checkDigit) {
    String digits = checkDigit ? code + Ean13.checkDigit(code) : code;
    if (digits.length() != 8) throw new IllegalArgumentException("EAN-8 needs 8 digits: " + digits);
    StringBuilder modules = new StringBuilder("101");
    for (int i = 0; i < 4; i++) modules.append(Ean13.setA(Ean13.digit(digits, i)));
    modules.append("01010");
    for (int i = 4; i < 8; i++) modules.append(Ean13.setC(Ean13.digit(digits, i)));
    modules.append("101");
    return new EncodedBarcode(Ean13.toElements(modules), digits);
  }
}
