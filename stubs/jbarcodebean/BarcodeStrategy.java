/*
 * STAND-IN for the jbarcodebean library, which Maven Central does not serve. It is not that library:
 * it encodes EAN-13 and EAN-8 (GS1 symbol structure, check digit computed) into bars and spaces for
 * com.cm55.gs.swt.label.BarcodeDrawer. Only the members this program calls are here.
 */
package jbarcodebean;

/**
 * Stand-in: a symbology.
 */
public interface BarcodeStrategy {

  /**
   * @param code the digits without the check digit
   * @param checkDigit whether to append the computed check digit
   */
  EncodedBarcode encode(String code, boolean checkDigit);
}
