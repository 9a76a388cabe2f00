/*
 * Panel for choosing a LabelPrinter's printer, its position adjustments and its label design. The
 * constructor declares the layout with items whose names match the annotated fields and handler
 * methods. initialize sets the spinner ranges, and setPrinter must then be called to attach the
 * printer and show its settings before any handler runs. The handlers write straight into the
 * printer's Def and LabelOutput: printer and adjustment changes reach the terminal when printing
 * saves them, while a design change is saved at once through refreshDesignAndSave.
 */
package com.cm55.gs.swt.label;

import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.db.label.LabelDesigns;
import com.cm55.gs.db.label.LabelOutput;
import com.cm55.gs.swt.barcode.BarcodeSettings;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.menu.ContextMenu;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.MethodItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.ArrayUtil;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

/**
 * ラベル印刷プリンタの設定パネル。
 *
 */
public class SettingsPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(SettingsPanel.class);

  /** プリンタ名ラベル */
  @FieldMarker
  public Label2 printerLabel;

  /** 微調整Xスピナ */
  @FieldMarker
  public Spinner xSpinner;

  /** 微調整Yスピナ */
  @FieldMarker
  public Spinner ySpinner;

  /**
   * Range in tenths of a millimetre, so 0 to 10000 covers 0 to 1000 mm.
   */
  public static final int MIN_ADJUST = 0;
  public static final int MAX_ADJUST = 10000;

  /** デザイン選択ボタン */
  @FieldMarker
  public Button designButton;

  /** デザインラベル */
  @FieldMarker
  public Label2 designLabel;

  /**
   * コンストラクタ
   */
  public SettingsPanel() {

    // プリンタアイテム
    Item2 printerItem = new TextItem(null, "プリンタ", new BorderAttachments.HorizontalAttachments(null,
        new NamedLabel("printerLabel", "") , 
        new UDButton(null, "プリンタ選択", "selectPrinter") 
      ));

    // 微調整アイテム
    Item2 adjustItem = new TextItem(null, "微調整", new ItemGroup(new Item2[] {
        new NamedLabel.DefaultNamedLabel(null, "Ｘ(0.1mm)"),
        new MethodItem("xSpinner", "adjustChanged"), 
        new NamedLabel.DefaultNamedLabel(null, "Ｙ(0.1mm)"),
        new MethodItem("ySpinner", "adjustChanged") }));

    // デザインアイテム
    Item2 designItem =
        new TextItem(null, "デザイン", new BorderAttachments.HorizontalAttachments(new UDButton("designButton", "選択","selectDesign"),
            new NamedLabel("designLabel", ""), null));

    // 最上位アイテム
    panelItem = new ControllerItem(this, new WeightedColumnGroup(new Item2[] {
        printerItem, adjustItem, designItem }, new int[] { 34, 33, 33 }));
  }

  /**
   * 初期化
   */
  @Override
  protected void initialize() {
    xSpinner.setMinimum(MIN_ADJUST);
    ySpinner.setMinimum(MIN_ADJUST);
    xSpinner.setMaximum(MAX_ADJUST);
    ySpinner.setMaximum(MAX_ADJUST);
  }

  private LabelPrinter<?> labelPrinter;
  
  /**
   * プリンタを設定する
   * @param printer プリンタ
   */
  public void setPrinter(LabelPrinter<?> printer) {
    this.labelPrinter = printer;
    
    BarcodeSettings.Def def = labelPrinter.getBarcodePrinterDef();
    // Shown as "name(driver)", or left empty when no printer is chosen.
    if (def.printerName == null)
      printerLabel.setText("");
    else
      printerLabel.setText(def.printerName + "(" + def.driverName + ")");
    xSpinner.setSelection(def.adjustX);
    ySpinner.setSelection(def.adjustY);
    // A null design means the default drawing of drawLabel is used.
    LabelDesign labelDesign = labelPrinter.getLabelOutput().getDesign(session);
    if (labelDesign == null) 
      designLabel.setText("(デフォルト)");
    else 
      designLabel.setText(labelDesign.getTitle());
  }

  /**
   * プリンタ選択
   */
  @MethodAnnotation
  public void selectPrinter(SelectionEvent event) {
    PrintDialog dialog = new PrintDialog(getShell());
    PrinterData printerData = dialog.open();
    // Cancelling the dialog returns null and leaves the settings unchanged.
    if (printerData == null) return;
    BarcodeSettings.Def def = labelPrinter.getBarcodePrinterDef();
    // Changes the printer's Def in place; it reaches the terminal record the next time printing
    // saves it.
    def.driverName = printerData.driver;
    def.printerName = printerData.name;
    printerLabel.setText(def.printerName + "(" + def.driverName + ")");
  }

  /**
   * 微調整が変更された
   */
  @MethodAnnotation
  public void adjustChanged(SelectionEvent event) {
    BarcodeSettings.Def def = labelPrinter.getBarcodePrinterDef();
    // Both spinners are read on each change, so either spinner's event updates both values.
    def.adjustX = xSpinner.getSelection();
    def.adjustY = ySpinner.getSelection();
  }
  
  /**
   * デザイン選択
   */
  @MethodAnnotation
  public void selectDesign(SelectionEvent event) {
    LabelOutput labelOutput = labelPrinter.getLabelOutput();
    LabelDesigns labelDesigns = labelOutput.getDesigns(session);
    
    // Entry 0 is the default, so design titles are shifted by one: menu index 3 maps to
    // labelDesigns.get(2).
    String[] titles = ArrayUtil.flatten(String.class, new String[][] { 
      new String[] { "(デフォルト)" },
      labelDesigns.getTitles()
    });
        
    new ContextMenu(getShell(), titles).show(designButton, SWT.DOWN, new PopupMenu.IndexCallback() {
      @Override
      public void onSelected(Integer index) {
        if (index == 0) {
          // Design number 0 stands for the default layout drawn by drawLabel.
          labelOutput.designNumber = 0; //  デフォルトデザイン      
          designLabel.setText("(デフォルト)");
        } else {
          LabelDesign labelDesign = labelDesigns.get(index - 1); 
          labelOutput.designNumber = labelDesign.getNumber();
          designLabel.setText(labelDesign.getTitle());
        }
        // Rebuilds the renderer for the new choice and saves the LabelOutput for this terminal.
        labelPrinter.refreshDesignAndSave();
      }
    });
  }
  

}
