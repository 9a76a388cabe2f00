/*
 * Popup list of the names of SWT's installed printers, read once when the selector is built.
 */
package com.cm55.gs.swt.device;

import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.util.ArrayConverter;

import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Shell;

/**
 * プリンタ名リスト表示。
 *
 */
public class PrinterNameSelector extends PopupSelector<String>{

  public PrinterNameSelector(Shell shell) {
    super(shell);
    ArrayConverter<PrinterData, String> converter = 
        new ArrayConverter<PrinterData, String>(String.class) {
      @Override
      public String convert(PrinterData printerData) {
        return printerData.name;
      }
    };
    String choices[] = converter.convertToArray(Printer.getPrinterList());
    // The names serve as both display labels and values, so a selection callback receives the
    // printer name itself.
    setChoices(getList(), choices, choices);
  }
}
