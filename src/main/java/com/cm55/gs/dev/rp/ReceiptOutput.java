package com.cm55.gs.dev.rp;

/**
 * Output to a receipt
 *
 */
public interface ReceiptOutput {

  /**
   * Prints an image
   * 
   * @param imageBytes 画像のバイナリ列
   * @param align 0=left, 1=center, 2=right
   */
  void printImage(byte [] imageBytes, int align);
  
  /**
   * バーコードを印字する。
   * @param barcode
   * @param data
   */
  void printBarcode(Barcode barcode, String data);
  
  /**
   * Select font style
   */
  void selectFont(FontStyle style);

  /**
   * Set font style, the same as selectFont
   */
  default void setStyle(FontStyle style) {
    selectFont(style);
  }

  /**
   * Print one line string. It it is longer than a line length, the string is divided into
   * several lines
   */
  void println(String string);

  /**
   * Print a line with a left-aligned-string and a right-aligned-string. If one or two of
   * them is too long, then the both two are reduced to two-lines
   */
  void printDividedLine(String left, String right);

  /**
   * Output a horizontal-line
   */
  void printHorizontalLine();

  /**
   * Output an empty-line
   */
  void printEmptyLine();

  /**
   * Print a centered-string
   */
  void printCentered(String string);
  
  /**
   * Cut the paper
   */
  void cutPaper();
  
  /**
   * Advance paper by an empty line
   */
  default void formFeed() {
    printEmptyLine();
  }

  /**
   * Open the cash drawer connected to the printer. A printer without one does nothing.
   */
  default void openDrawer() {
  }

  /**
   * Complete this printing.
   */
  void close();

}
