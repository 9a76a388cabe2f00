/*
 * STAND-IN for the jbarcodebean library, which Maven Central does not serve. It is not that library:
 * it encodes EAN-13 and EAN-8 (GS1 symbol structure, check digit computed) into bars and spaces for
 * com.cm55.gs.swt.label.BarcodeDrawer. Only the members this program calls are here.
 */
package jbarcodebean;

/**
 * Stand-in: one bar or space, its width in modules.
 */
public class BarcodeElement {

  public final boolean bar;
  public final int width;

  public BarcodeElement(boolean bar, int width) {
    this.bar = bar;
    this.width = width;
  }
}
