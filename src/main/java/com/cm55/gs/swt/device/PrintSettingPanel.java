/*
 * Edits a PrintSetting: printer name, font face, and whole-number point size and margins.
 * setConfig must be called before commitOutput does anything, and both work on the same config
 * object, which is updated in place.
 */
package com.cm55.gs.swt.device;

import com.cm55.gs.dev.DeviceConfig.PrintSetting;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.MethodItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Spinner;

/**
 * PrintSettingの設定パネル。
 *
 */
public class PrintSettingPanel extends DeviceConfigPanel<PrintSetting>{

  private static final Logger log = LogFactory2.getLogger(PrintSettingPanel.class);

  protected PrintSetting config;

  private PrinterNamePanel printerPanel;

  public @FieldMarker Label2 fontLabel;
  public @FieldMarker Spinner basicPointSpinner;
  public @FieldMarker Spinner topMarginSpinner;
  public @FieldMarker Spinner leftMarginSpinner;
  public @FieldMarker Spinner bottomMarginSpinner;
  public @FieldMarker Spinner rightMarginSpinner;

  public PrintSettingPanel() {
    
    addPanel(printerPanel = new PrinterNamePanel());

    Item2 fontItem = new BorderAttachments.HorizontalAttachments(
        new UDButton(null,"選択", "selectFont"),
        new NamedLabel("fontLabel",""), null);

    Item2 pointAndMarginItem = new PairedGroup(new Item2[] {
      new NamedLabel(null, "基本フォントポイント数"), new MethodItem("basicPointSpinner", null),
      new NamedLabel(null, "上マージン(mm)"), new MethodItem("topMarginSpinner", null),
      new NamedLabel(null, "左マージン(mm)"), new MethodItem("leftMarginSpinner", null),
      new NamedLabel(null, "下マージン(mm)"), new MethodItem("bottomMarginSpinner", null),
      new NamedLabel(null, "右マージン(mm)"), new MethodItem("rightMarginSpinner", null),
    });
    panelItem = new ControllerItem(this, 
        new BorderAttachments.VerticalAttachments(new ItemList(new Item2[] { printerPanel.getItem(), fontItem}), pointAndMarginItem, null));  
  }

  @Override
  public Class<PrintSetting> getConfigClass() {
    return PrintSetting.class;
  }

  /**
   * Only the face name from the dialog is kept, shown in the label and later stored by
   * commitOutput as fontName. The size and style chosen in the dialog are discarded. Cancelling
   * returns null and leaves the label unchanged.
   */
  @MethodAnnotation
  public void selectFont(SelectionEvent e) {
    FontDialog dialog = new FontDialog(getShell());
    FontData fontData = dialog.open();
    if (fontData == null) return;
    fontLabel.setText(fontData.getName());
  }

  /**
   * Each spinner's range is set before its selection because Spinner.setSelection clamps to the
   * current range. For example, a stored point size of 0 shows as 1, and a stored 1200 mm margin
   * shows as 1000. Any fractional part of a stored value is dropped by the (int) cast.
   */
  @Override
  public void setConfig(PrintSetting config) {
    if (log.isTraceEnabled()) log.trace("setInput " + this.config);
    this.config = config;
    printerPanel.setPrinter(this.config.printerName);
    fontLabel.setText(this.config.fontName);
    
    basicPointSpinner.setMinimum(1);
    basicPointSpinner.setSelection((int)this.config.basicPoint);
    
    topMarginSpinner.setMaximum(1000);
    topMarginSpinner.setSelection((int)this.config.topMargin);
    
    leftMarginSpinner.setMaximum(1000);
    leftMarginSpinner.setSelection((int)this.config.leftMargin);
    
    bottomMarginSpinner.setMaximum(1000);
    bottomMarginSpinner.setSelection((int)this.config.bottomMargin);
    
    rightMarginSpinner.setMaximum(1000);
    rightMarginSpinner.setSelection((int)this.config.rightMargin);
  }
  
  /**
   * Writes back the clamped whole-number spinner values. So setConfig followed by commitOutput can
   * change the config even without edits; for example, a margin of 1200 becomes 1000.
   */
  @Override
  public boolean commitOutput() {
    if (config == null) return false;
    config.printerName = printerPanel.getPrinter();
    config.fontName = fontLabel.getText();
    config.basicPoint = basicPointSpinner.getSelection();
    config.topMargin = topMarginSpinner.getSelection();
    config.leftMargin = leftMarginSpinner.getSelection();
    config.bottomMargin = bottomMarginSpinner.getSelection();
    config.rightMargin = rightMarginSpinner.getSelection();
    if (log.isTraceEnabled()) log.trace("getOutput " + config);
    return true;
  }
}
