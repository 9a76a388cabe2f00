/*
 * Lists a customer's past debit notes in a grid and lets the user preview or print the selected
 * note. As a RecordPanel over Customer, refreshView loads the current record into a DebitNoteModel
 * and sets the grid's row count from it. Every column reads its cell by row index from that same
 * model, so the row count and model size must agree. Grid selection enables or disables the two
 * buttons, and their handlers pass the selected row's debit note to NotePrinter, showing a notice
 * if it throws.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.bl.billing.DebitNoteModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.SizedDialog.ValueConsumer;
import com.cm55.gs.swt.customer.debtnote.NotePrinter;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.LongColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class RequestHistoryPanel extends RecordPanel<Customer> {

  private static final Log log = LogFactory.getLog(RequestHistoryPanel.class);
  
  @FieldMarker public GridControl2 historyGrid;

  @FieldMarker public Button previewButton;
  @FieldMarker public Button printButton;
  
  protected DebitNoteModel historyModel;
  
  public RequestHistoryPanel() {
    super(Customer.class, false);
    panelItem = new ControllerItem(this, new VerticalAttachments(null, 
        new Bind("historyGrid", GridControl2.class), 
        new RightAligned(new ItemGroup(
          new UDButton("previewButton", "ﾌﾟﾚﾋﾞｭｰ", "preview"),
          new UDButton("printButton", "印刷", "print")
        ))
    ));
  }
  
  @SuppressWarnings("rawtypes")
  @Override
  protected void initialize() {
        
    // The columns and refreshView all dereference historyModel, so initialize must run before the
    // grid draws or a record is shown.
    historyModel = new DebitNoteModel(session);
    
    // Several rows can be selected, but preview and print act only on the row returned by
    // getSelectedRow.
    historyGrid.setMultiSelect(true);
    
    historyGrid.setColumns(new Column[] {
      new Column("日時", "1111/11/11 11:11:11*") {
        @Override
        protected String getCellText(int row) {
          // The time column joins the note's trace date and time with a space.
          Trace t = historyModel.getItem(row).debitNote.getTrace();
          return t.trc_date.toString() + " " + t.trc_time.toString();
        }
      },
      new Column("締日", "1111/11/11 ") {
        @Override
        protected String getCellText(int row) { 
          // The closing date comes from the binder of the debit note.
          return historyModel.getItem(row).debitNote.getBinder().cdb_closed_date.toString();
        }
      },
      new RightAlignedColumn("前回請求額", "0123456789012") {
        @Override
        protected String getCellText(int row) {
          return historyModel.getItem(row).debitNote.cdn_old_charge.format();          
        }
      },
      new RightAlignedColumn("訂正額", "0123456789012") {
        @Override
        protected String getCellText(int row) {
          // The 訂正額 column always shows an empty string.
          return "";
        }
      },
      new RightAlignedColumn("入金額", "0123456789012") {
        @Override
        protected String getCellText(int row) {
          return historyModel.getItem(row).debitNote.getReceived().format();          
        }
      },
      new RightAlignedColumn("繰越額", "0123456789012") {
        @Override
        protected String getCellText(int row) {
          // The 繰越額 column is filled from getTotalReceived, unlike 入金額, which uses getReceived.
          return historyModel.getItem(row).debitNote.getTotalReceived().format();          
        }
      },
      new RightAlignedColumn("購入額", "0123456789012") {
        @Override
        protected String getCellText(int row) {
          return historyModel.getItem(row).debitNote.cdn_new_purchase.format();          
        }
      },
      new RightAlignedColumn("返品額", "0123456789012") {
        @Override
        protected String getCellText(int row) {
          return historyModel.getItem(row).debitNote.getReturned().format();          
        }
      },
      new RightAlignedColumn("返金額", "0123456789012") {
        @Override
        protected String getCellText(int row) {
          return historyModel.getItem(row).debitNote.getRefunded().format();          
        }
      },
      new LongColumn("今回請求額", "0123456789012") {
        @Override
        protected String getCellText(int row) {
          return historyModel.getItem(row).debitNote.cdn_new_charge.format();
        }        
      }
    });
    historyGrid.addListener(GridSelectionEvent.class, this, "historySelection");

  }
  
  @Override
  protected void refreshView() {
    // The model is reloaded for the current record on each refresh before the grid is resized.
    historyModel.setCustomer(record);
    historyGrid.setRowCount(historyModel.size());
    // Selects the newest row, at index size - 1; with no history the index passed is -1.
    historyGrid.setSelection(historyModel.size() - 1, 0);
  }
  
  @MethodAnnotation
  public void historySelection(GridSelectionEvent e) {  
    // Both buttons follow the event: enabled when it reports a row at or above 0, disabled
    // otherwise.
    previewButton.setEnabled(e.row >= 0);
    printButton.setEnabled(e.row >= 0);
  }
  
  @MethodAnnotation
  public void preview(SelectionEvent e) {
    int row = historyGrid.getSelectedRow();
    // Guards against a press with nothing selected, which gives -1.
    if (row < 0) return;
    try {
      NotePrinter.previewNote(getShell(), historyModel.getItem(row).debitNote);
    } catch (Exception ex) {      
      // A failing preview only shows a notice with the exception message; the grid and selection
      // stay as they were.
      SwtUtils.showNotice(getShell(), "表示できません：" + ex.getMessage());
    }
  }
  
  @MethodAnnotation
  public void print(SelectionEvent e) {
    int row = historyGrid.getSelectedRow();
    if (row < 0) return;
    try {
      NotePrinter.printNote(getShell(), historyModel.getItem(row).debitNote);
    } catch (Exception ex) {      
      SwtUtils.showNotice(getShell(), "印刷できません：" + ex.getMessage());
    }
  }
  
  public static class RequestHistoryDialog extends CustomerChooser implements ValueConsumer {

    public RequestHistoryDialog(Control parent) {
      // The dialog is a CustomerChooser that supplies this panel and the window title.
      super(parent, "請求履歴", new RequestHistoryPanel());
    }
    
  }

}
