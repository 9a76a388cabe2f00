/*
 * Shows the debit notes that belong to the current CustomerDnBinder record in a grid, with summary
 * counts, list printing, and preview or printing of one note. RecordPanel supplies record.
 * refreshView loads that binder's notes, sorted by customer code, into notes, which the grid
 * columns, printList and the row handlers all read. Selecting a row fires a customer change on the
 * Customer store so that other panels follow it. customerSelection does the reverse: it selects
 * the row of a customer chosen elsewhere and ignores events this page sent itself. The preview and
 * print buttons are enabled only while a row is selected.
 */
package com.cm55.gs.swt.customer.debtnote;

import com.cm55.util.MethodAnnotation;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerDnBinder;
import com.cm55.gs.db.customer.DebitNote;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.orm.RecordSelectionEvent;
import com.cm55.gs.swt.customer.CustomerInfoGroup;
import com.cm55.gs.swt.customer.CustomerSelectPanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.util.FieldMarker;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class NoteListPage extends RecordPanel<CustomerDnBinder> {

  public @FieldMarker GridControl2 noteGrid;
  public @FieldMarker Label2 statusLabel;
  
  /** 請求書 */
  protected DebitNote []notes;

  
  public NoteListPage() {
    super(CustomerDnBinder.class, false);
    // The filter and search panels are built and registered first, because their getItem results
    // are placed in the layout below.
    filterPanel = new CustomerInfoGroup();
    addPanel(filterPanel);
    customerSearchPanel = new CustomerSelectPanel("顧客検索");
    addPanel(customerSearchPanel);
    
    
    panelItem = new ControllerItem(this, 
     new VerticalAttachments(            //全体は上下合成
      null,                              // 一番上には何もなし
      new Bind("noteGrid", GridControl2.class),          // 真ん中は請求グリッド
      new HorizontalAttachments(         // 下は横方向合成
        // 左部は検索パネル
        new ItemGroup(        
          filterPanel.getItem(), 
          customerSearchPanel.getItem()
        ),
        // 真ん中にはNamedLabel
        new NamedLabel("statusLabel", ""),
      
        // 右部には印刷ボタン
        new ItemGroup(
          new UDButton(null, "一覧印刷", "printList"),
          new UDButton("previewButton", "選択分ﾌﾟﾚﾋﾞｭｰ", "previewNote"),
          new UDButton("printButton", "選択分印刷", "printNote")
            
        )
      )//横
    ));//縦
  }

  
 protected CustomerInfoGroup filterPanel;
 protected CustomerSelectPanel customerSearchPanel;
  
  public @FieldMarker Button previewButton;
  public @FieldMarker Button printButton;
  
  /** 一覧印刷処理。選ばれた締めの請求書の一覧を印刷する。締めが選ばれていなければ何もしない */
  public @MethodAnnotation void printList(SelectionEvent e) {
    // A null record means no closing has been chosen, and nothing is printed.
    if (record == null) return;
    ExcelTable table = new ExcelTable();
    table.setTitle(record.cdb_closed_date.toString() + "締　請求書リスト");
    StringBuilder sb;

    sb = new StringBuilder();
    // The customer count is the sum of the binder's stored counters, not notes.length; for
    // example, 7 with a balance and 3 without gives 顧客数：10.
    sb.append("顧客数：" + (record.cdb_chargeables + record.cdb_non_chargeables));
    sb.append("　売掛有：" + record.cdb_chargeables);
    sb.append("　売掛無：" + record.cdb_non_chargeables);
    sb.append("　売掛額：" + record.cdb_charged_total.toString());
    table.addDescription(sb.toString(), 3.0F, ExcelColumn.RIGHT);
    
    int priceWidth = 5;
    table.setColumns(new ExcelColumn[] { 
       new ExcelColumn("コード", 4, ExcelColumn.RIGHT),
       new ExcelColumn("顧客名", -100, ExcelColumn.LEFT),
       new ExcelColumn("前回請求額", priceWidth, ExcelColumn.RIGHT),
       new ExcelColumn("訂正額", priceWidth, ExcelColumn.RIGHT),
       new ExcelColumn("入金額", priceWidth, ExcelColumn.RIGHT),
       new ExcelColumn("繰越額", priceWidth, ExcelColumn.RIGHT),
       new ExcelColumn("購入額", priceWidth, ExcelColumn.RIGHT),
       new ExcelColumn("返品額", priceWidth, ExcelColumn.RIGHT),
       new ExcelColumn("返金額", priceWidth, ExcelColumn.RIGHT),
       new ExcelColumn("今回請求額", priceWidth, ExcelColumn.RIGHT)
    });

    // This relies on notes having been loaded by refreshView for the same record.
    for (DebitNote note: notes) {
      ExcelRow row = table.addRow();
      Customer cst = note.getCustomer();
      row.nextCell().setText(cst.cst_code + "");
      row.nextCell().setText(cst.getName());
      row.nextCell().setText(note.cdn_old_charge.format());
      // The correction column is always blank, the same as the grid's 訂正額 column.
      row.nextCell().setText("");
      row.nextCell().setText(note.getReceived().format());
      row.nextCell().setText(note.getTotalReceived().format());
      row.nextCell().setText(note.cdn_new_purchase.format());
      row.nextCell().setText(note.getReturned().format());
      row.nextCell().setText(note.getRefunded().format());
      row.nextCell().setText(note.cdn_new_charge.format());
    }
    // The single table is shown through ReportDialog under the title "請求書リスト".
    ReportDialog.show(getShell(), "請求書リスト", new ExcelTable[] {table});
  }

  @Override
  protected void initialize() {
    // Several rows can be highlighted, but preview and print use only getSelectedRow.
    noteGrid.setMultiSelect(true);
    noteGrid.setColumns(new Column[] {
      new NumberColumn("コード", "12345678") {
        @Override
        protected Number getNumber(int index) { return notes[index].getCustomer().cst_code; }
      }, 
      new Column("顧客", null) {
        @Override
        protected String getCellText(int index) { return notes[index].getCustomer().getName(); }
      },
      new RightAlignedColumn("前回請求額", "0123456789012") {
        @Override
        protected String getCellText(int index) { return notes[index].cdn_old_charge.format(); }
      },
      new RightAlignedColumn("訂正額", "0123456789012") {
        @Override
        protected String getCellText(int index) { return ""; }
      },
      new RightAlignedColumn("入金額", "0123456789012") {
        @Override
        protected String getCellText(int index) { return notes[index].getReceived().format(); }
      },
      new RightAlignedColumn("繰越額", "0123456789012") {
        @Override
        protected String getCellText(int index) { return notes[index].getTotalReceived().format(); }
      },
      new RightAlignedColumn("購入額", "0123456789012") {
        @Override
        protected String getCellText(int index) { return notes[index].cdn_new_purchase.format(); }
      },
      new RightAlignedColumn("返品額", "0123456789012") {
        @Override
        protected String getCellText(int index) { return notes[index].getReturned().format(); }
      },
      new RightAlignedColumn("返金額", "0123456789012") {
        @Override
        protected String getCellText(int index) { return notes[index].getRefunded().format(); }
      },
      new RightAlignedColumn("今回請求額", "0123456789012") {
        @Override
        protected String getCellText(int index) { return notes[index].cdn_new_charge.format(); }
      }
    });
    // The handler is bound by its method name, so the string must match noteSelection.
    noteGrid.addListener(GridEvents.GridSelectionEvent.class, this, "noteSelection");
    
    // Both buttons stay disabled until noteSelection reports a row of 0 or more.
    previewButton.setEnabled(false);
    printButton.setEnabled(false);
    
    Customer.CustomerStore store = database.getStore(Customer.class);
    // This listens to customer selections made anywhere through the store; customerSelection
    // filters out the ones this page fires.
    store.addListener(RecordSelectionEvent.class, this, "customerSelection");
  }

  @Override
  protected void refreshView() {
    if (record != null) {
      DebitNote.DebitNoteStore store = database.getStore(DebitNote.class);
      // The binder id is joined directly into the where clause, so only notes of this closing run
      // are loaded.
      notes = store.getRecordsWhere(null, "cdn_binder_id=" + record.f_id);
      // 得意先のコードでソートする
      Arrays.sort(notes, new Comparator<DebitNote>() {
        public int compare(DebitNote a, DebitNote b) { 
          // Ascending by customer code; for codes 120 and 35 the result is positive, so 35 comes
          // first.
          return a.getCustomer().cst_code - b.getCustomer().cst_code;
        }
      });
      noteGrid.setRowCount(notes.length);
      
      int chargeables = 0;
      // A note counts as chargeable when its new charge has an amount; for example, 10 notes with
      // 7 such charges shows 売掛有：7 and 売掛無：3.
      for (DebitNote note: notes) if (note.cdn_new_charge.hasAmount()) chargeables++;
      statusLabel.setText("総数：" + notes.length + "　売掛有：" + chargeables + "　売掛無：" + (notes.length-chargeables));
    } else {
      // With no record, notes goes back to null, which customerSelection checks before searching.
      notes = null;
      noteGrid.setRowCount(0);
      statusLabel.setText("");
    }
    // After each refresh the grid is left with no highlighted row.
    noteGrid.setSelection(-1, -1);
  }

  /**
   * Does nothing; there is no state here to clear.
   */
  protected void reset() {
  }

  @MethodAnnotation protected void noteSelection(GridEvents.GridSelectionEvent e) {
    // A row below 0 means nothing is selected, so the buttons are disabled and no event is fired.
    previewButton.setEnabled(e.row >= 0);
    printButton.setEnabled(e.row >= 0);    
    if (e.row < 0) return;
    DebitNote note = notes[e.row];
    Customer.CustomerStore store = database.getStore(Customer.class);
    // This page is passed as the sender, so customerSelection drops the echo of this event.
    store.fireChangedRecord(this, note.getCustomer());
  }
  
  @MethodAnnotation public void customerSelection(RecordSelectionEvent<Customer> e) {
    if (e.sender == this) return;
    // Only a selection of one record is followed; multiple selections are ignored.
    if (!e.isUnique()) return;
    Customer customer = e.getRecord();
    if (customer == null) return;
    if (notes == null) return;
    for (int i = 0; i < notes.length; i++) {
      DebitNote note = notes[i];
      // The first note whose customer id matches is selected in column 0, and the search stops
      // there.
      if (note.cdn_customer_id.equals(customer.f_id)) {
        noteGrid.setSelection(i, 0);
        return;
      }
    }
  }

  /**
   * 選択された請求データをプレビューする。一覧ではなく個別の請求データをプレビューする。
   */
  public @MethodAnnotation void previewNote(SelectionEvent e) {
    int index = noteGrid.getSelectedRow();
    if (index < 0) return;
    DebitNote note = notes[index];
    // A note without report data cannot be shown, so the user gets a notice and the preview is
    // skipped.
    if (note.getData().reportPrint == null) {
      SwtUtils.showNotice(getShell(), "印刷対象がありません");
      return;
    }

    // 印刷したものを作成する
    try {
      // Any failure while building or showing the preview is reported as a notice with the
      // exception message.
      NotePrinter.previewNote(getShell(), note);
    } catch(Exception ex) {
      SwtUtils.showNotice(getShell(), "プレビューできません：" + ex.getMessage());
    }
  }
  
  
  /**
   * 選択されたデータを印刷する。一覧ではなく個別の請求データを印刷する。
   */
  public @MethodAnnotation void printNote(SelectionEvent e) {
    int index = noteGrid.getSelectedRow();
    if (index < 0) return;
    DebitNote note = notes[index];
    // Same check as previewNote: without report data there is nothing to print.
    if (note.getData().reportPrint == null) {
      SwtUtils.showNotice(getShell(), "印刷対象がありません");
      return;
    }

    // 印刷したものを作成する
    try {
      // Whether this goes to the viewer or the printer is decided inside NotePrinter.printNote by
      // GlobalFlag.
      NotePrinter.printNote(getShell(), note);
    } catch(Exception ex) {
      SwtUtils.showNotice(getShell(), "印刷できません：" + ex.getMessage());
    }
  }
  

}
