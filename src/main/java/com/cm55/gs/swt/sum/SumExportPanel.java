/*
 * Offers two actions on a SumTable model that the owner supplies through setModel. The print
 * button passes the model to SalesSumSheet.print. The Excel button opens a two-entry menu under
 * itself, asks for an .xls file, and writes the model there. The menu is created in initialize
 * because it needs the panel's shell.
 */
package com.cm55.gs.swt.sum;

import com.cm55.ui.FileChooser;

import com.cm55.gs.bl.sales.SumTable;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.menu.ContextMenu;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.sum.print.SalesSumSheet;
import com.cm55.ui.Item2;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class SumExportPanel<T extends SumTable> extends BasePanel {
  private static final Logger log = LogFactory2.getLogger(SumExportPanel.class);

  /**
   * Excel書出しボタン  
   */
  @FieldMarker
  public Button excelButton;
  
  private ContextMenu sumDialog;  
  private T model;
  
  public SumExportPanel() {
    this.panelItem = new ControllerItem(this, new ItemGroup(new Item2[] {
      new UDButton(null, "表印刷", "print"),
      new UDButton("excelButton", "excel出力", "toExcel")
    }));
  }

  @Override
  protected void initialize() {
    sumDialog = new ContextMenu(getShell(), new String[] {
      "項目を分離しない",
      "項目をシートに分離"
    });
  }
  
  public void setModel(T model) {
    this.model = model;
  }
  
  @MethodAnnotation
  public void print(SelectionEvent e) {
    // With no model set, printing does nothing.
    if (model == null) return;
    try {
      SalesSumSheet.print(getShell(), session, model);
    } catch (OutOfMemoryError e2) {
      SwtUtils.showNotice(getShell(), "実行するためのメモリが足りません");
    }    
  }

  @MethodAnnotation
  public void toExcel(SelectionEvent e) {
    sumDialog.show(excelButton, SWT.DOWN, new PopupMenu.IndexCallback() {
      @Override
      public void selected(Integer index) {
        File file = FileChooser.chooseFile(
          getShell(), "書き込み先Excelファイルの指定", "xls", 
          null, true
        );        
        // If the file dialog is cancelled (null), nothing is written.
        if (file == null) return;
        try {
          // Menu entry 1 (项目をシートに分離, split items into sheets) passes true as the second argument;
          // entry 0 passes false. The first argument is always true.
          model.writeExcel(true, index == 1, file);
        }
        catch (IOException ex) {
          // Write failures are shown with the exception message, and the panel stays usable.
          SwtUtils.showNotice(getShell(), "書き込みできません：" + ex.getMessage());
        }
      }
    });
  }
}
