/*
 * Holds one printer name chosen from SWT's installed printers. A button opens a popup list, the
 * label shows the choice, and each pick fires a PrinterNameChange event to listeners. setPrinter
 * accepts only installed names, and getPrinter returns the current name or null.
 */
package com.cm55.gs.swt.device;

import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;

/**
 * プリンタを一覧から選択するボタンと、選択中のプリンタ名を表示するラベルのパネル。
 *
 */
public class PrinterNamePanel extends BasePanel {

  public @FieldMarker Button button;

  public @FieldMarker Label2 label;
  
  protected String printerName;
  
  protected PrinterNameSelector printerSelector;
  
  public PrinterNamePanel() { 
    panelItem = new ControllerItem(this, new BorderAttachments.HorizontalAttachments(
          new UDButton("button","選択", "select"),
          new NamedLabel("label","\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000"), null));
  
  }


  @Override
  protected void bindEvents() {
  }
  
  private final void initLocal() {
  }
  
  public void setFocus() {
    button.setFocus();
  }
  
  @Override
  protected void updateEnabled() {
    button.setEnabled(enabled);
  }
  
  /**
   * The selector is created on the first click and reused. It reads the printer list once when
   * built, so printers installed later do not appear in it while this panel lives.
   */
  @MethodAnnotation
  public void select(SelectionEvent e) {
    if (printerSelector == null) printerSelector = new PrinterNameSelector(getShell());
    printerSelector.show(this.button, 1024, new PopupSelector.IndexCallback<String>() {
      @Override
      public void onSelect(String t) {
        printerName = t;
        label.setText(printerName);
        fireEvent(new PrinterNameChange(printerName));
      }
    });
  }
  
  /**
   * Matches exactly and case-sensitively against the installed names. A null or unknown name
   * clears the panel to null with an empty label, without firing an event.
   */
  public void setPrinter(String printerName) {
    for (PrinterData data:Printer.getPrinterList()) {
      if (!data.name.equals(printerName)) continue;
      this.printerName = printerName;
      label.setText(printerName);
      return;
    }
    this.printerName = null;
    label.setText("");
  }

  public String getPrinter() { return printerName; }
  
  public class PrinterNameChange {
    public String printerName;
    private PrinterNameChange(String printerName) { this.printerName = printerName; }
    
  }
}
