/*
 * STAND-IN for the jbarcodebean library, which Maven Central does not serve. It is not that library:
 * it encodes EAN-13 and EAN-8 (GS1 symbol structure, check digit computed) into bars and spaces for
 * com.cm55.gs.swt.label.BarcodeDrawer. Only the members this program calls are here.
 */
package jbarcodebean;

/**
 * Stand-in: the bars and spaces of a symbol, and the digits printed under it.
 */
public class EncodedBarcode {

  public final BarcodeElement[] elements;
  public final String barcodeLabelText;

  public EncodedBarcode(BarcodeElement[] elements, String barcodeLabelText) {
    this.elements = elements;
    this.barcodeLabelText = barcodeLabelText;
  }
}
