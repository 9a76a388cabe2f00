/*
 * Shows one month's incoming history in a grid, shows the selected entry's contents beside it, and
 * starts the four incoming workflows. The constructor only lays out items, and initialize, once
 * fields are set, wires the grid columns to IncomingSlots, registers the month and selection
 * listeners, and loads the data. Every workflow that ends with a result calls reset, which reloads
 * the slots for the chosen month so the grid picks up the new records. Selecting a row passes that
 * slot's incoming group to the content panel.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.gs.bl.supplier.incoming.IncomingModel;
import com.cm55.gs.bl.supplier.incoming.IncomingSlots;
import com.cm55.gs.db.supplier.SupplierIncomingGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.dialog.MonthSelector;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.select.SupplierSelectDialog;
import com.cm55.gs.swt.supplier.incoming.IncomingPanel.IncomingEditorPart;
import com.cm55.gs.swt.supplier.incoming.entry.IncomingEntryDialog;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.RightAligned;
import com.cm55.ui.TopAligned;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.Task;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class IncomingListWindow extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(IncomingListWindow.class);

  /**
   * Source of the month that reset loads; changing it fires ymChanged.
   */
  private MonthSelector yearMonthPanel;

  private IncomingContentPanel incomingContentPanel;
  
  @FieldMarker
  public GridControl2 historyGrid;
  
  /**
   * Holds the loaded history rows; grid row indexes map straight to indexes in it.
   */
  private IncomingSlots incomingSlots;

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/buying/IncomingList.html");
  }

  public IncomingListWindow() {

    addChild(yearMonthPanel = new MonthSelector());
    addChild(incomingContentPanel = new IncomingContentPanel());
    
    // Grid on the left with a top-aligned button column; each button's third argument matches the
    // name of a handler method below, and the empty labels add gaps between button groups.
    Item2 historyItem = new TextItem(null, "入荷履歴",
      new BorderAttachments.HorizontalAttachments(null, 
        new Bind("historyGrid", GridControl2.class),
        new TopAligned(
          new ItemList(new Item2[] {
            new UDButton(null, "新規入荷", "newIncoming"),
            new UDButton(null, "新規POT", "newPot"),
            new LabelItem(null, ""),
            new UDButton(null, "ｻｰﾋﾞｽ処理", "procService"),
            new LabelItem(null, ""),
            new UDButton(null, "保留処理", "procSuspended")
          })
        )
      )
    );
    
    Item2 contentItem = new TextItem(null, "入荷内容",
      incomingContentPanel.getItem()
    );
    
    // The month selector sits right-aligned on top, and the history and content sections below it
    // share the height in a 40 to 60 ratio.
    Item2 allItem= new BorderAttachments.VerticalAttachments(
      new RightAligned(new TextItem(null, "年月", yearMonthPanel.getItem())),
      new WeightedRowGroup(
        null, new Item2[] {historyItem, contentItem}, 
        new int[] {40, 60}
      ),
      null
    );
    
    this.panelItem = new ControllerItem(this, allItem);
  }

  @Override
  protected void initialize() {
    //fieldが初期化済み
    incomingSlots = new IncomingSlots(session);


    // Every cell is read from incomingSlots by row index, so the row count set in reset must match
    // incomingSlots.size() or getSlot would be asked for a row it does not have.
    historyGrid.setColumns(new Column [] {
      new Column("処理日時", "1111/11/11 11:11:11**") {

        @Override
        protected String getCellText(int row) {
          IncomingSlots.IncomingSlot slot = incomingSlots.getSlot(row);
          return slot.date.toString() + " " + slot.time.toString();
        }
      },    
      new Column("スタッフ", "スタッフスタッフスタッフ") {

        @Override
        protected String getCellText(int row) {
          IncomingSlots.IncomingSlot slot = incomingSlots.getSlot(row);
          return slot.staffName;
        }
      },
      
      new Column("仕入先", "仕入先仕入先仕入先") {

        @Override
        protected String getCellText(int row) {
          IncomingSlots.IncomingSlot slot = incomingSlots.getSlot(row);
          String name = slot.supplierName;
          // A slot whose supplier name is null spans more than one supplier, so a fixed label is
          // shown instead of an empty cell.
          if (name == null) name = "（複数仕入先）";
          return name;
        }
      },
      
      new Column("", null) {

        @Override
        protected String getCellText(int row) {
          return "";
        }
      },
      
    });
    historyGrid.setMultiSelect(true);
    
    // Both listeners are bound by method name to the @MethodAnnotation handlers ymChanged and
    // historySelection.
    yearMonthPanel.addListener(MonthSelector.MonthChangedEvent.class, this, "ymChanged");
    historyGrid.addListener(GridEvents.GridSelectionEvent.class, this, "historySelection");
    reset();
  }


  /**
   * Reloads slots for the current month, resizes the grid and selects the last row; for example,
   * with 5 slots, row 4 is selected and later scrolled into view.
   */
  protected void reset() {

    //年月から履歴リストを構築する
    incomingSlots.load(yearMonthPanel.getMonth());
    
    // 履歴リストを設定する
    int count = this.incomingSlots.size();
    historyGrid.setRowCount(count);
    historyGrid.setSelection(count-1, 0);
    // The guard keeps showRow from getting -1 on an empty month, and invokeLater queues the scroll
    // to run later on the UI thread rather than during this call.
    if (count > 0) SwtUtils.invokeLater(new Runnable() { public void run() {
      historyGrid.showRow(count - 1);
    }});
    
  }

  /**
   * 新規入荷
   */
  @MethodAnnotation
  public void newIncoming(SelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("newIncoming");
    
    // Stops before any dialog if incoming settings are not configured.
    if (!checkSettings()) return;
    
    //入荷先選択
    SupplierSelectDialog ss = new SupplierSelectDialog(getShell(), "仕入先選択", "仕入先選択", "仕入先を選択してください");
    Supplier supplier = ss.select(session);
    if (supplier == null) return;
    
    //入荷入力
    IncomingEntryDialog ied = new IncomingEntryDialog(getShell());
    // reset runs after the entry dialog whatever its outcome, since open returns nothing to test.
    ied.open(session, supplier);
    //ウィンドウの内容を更新
    reset();
  }
  
  @MethodAnnotation
  public void newPot(SelectionEvent e) {
    // Same supplier selection as newIncoming, but the data comes from a POT file through
    // IncomingLoader and is edited in IncomingEditorPart.
    if (!checkSettings()) return;
    
    SupplierSelectDialog ss = new SupplierSelectDialog(getShell(), "仕入先選択", "仕入先選択", "仕入先を選択してください");
    Supplier supplier = ss.select(session);
    if (supplier == null) return;
    
    IncomingModel model = IncomingLoader.load(getShell(), session, supplier);
    // Null here means the file choice or data acceptance was cancelled or failed, so nothing was
    // loaded and the grid is left as is.
    if (model == null) return;
    
    HelpPage helpPage = new HelpPage("window/buying/IncomingList.html#POT");
    model = new IncomingEditorPart(getShell(), "POT入荷", helpPage).edit(session, model);
    if (model == null) return;
    
    reset();
  }
  
  @MethodAnnotation
  public void procService(SelectionEvent e) {
    
    IncomingModel model;
    
    try {
      // Builds the service model inside a cancellable progress dialog; a ProgressException from it
      // ends with a "cancelled" alert and no editor.
      model = new ProgressDialog(getShell(), "仕入済未入荷サービス取得中",  true).run(new Task<IncomingModel>() {

        public IncomingModel execute(ProgressTracker config) {
          return new IncomingModel.ServiceModel(config, session);
        }
        
      });
    } catch (ProgressTracker.ProgressException e1) {
      SwtUtils.showAlert((Control) getShell(), "中止しました");
      return;
    }
    
    HelpPage helpPage = new HelpPage("window/buying/IncomingList.html#Service");
    model = new IncomingEditorPart(getShell(), "仕入済未入荷サービス処理", helpPage).edit(session, model);
    // A null model means the editor was closed without a result, so the grid is not reloaded.
    if (model == null) return;
    reset();
  }
  

  @MethodAnnotation
  public void procSuspended(SelectionEvent e) {

    IncomingModel model;
    try {
      // Same pattern as procService, but it loads suspended records into a SuspendedModel.
      model = new ProgressDialog(getShell(),"保留記録取得中", true).run(new Task<IncomingModel>() { public IncomingModel execute(ProgressTracker tracker) {
        IncomingModel model = new IncomingModel.SuspendedModel(tracker, session); 
        return model;
      }});
    } catch (ProgressTracker.ProgressException ex) {
      SwtUtils.showAlert((Control) getShell(), "中止しました");
      return;
    }
    
    HelpPage helpPage = new HelpPage("window/buying/IncomingList.html#Suspended");
    model = new IncomingEditorPart(getShell(), "保留処理", helpPage).edit(session, model);
    if (model == null) return;
    
    reset();
  }
  
  
  
  /**
   * Returns false after showing a notice when IncomingSetting is not configured for the session;
   * both new-entry handlers check this first.
   */
  protected boolean checkSettings() {
    if (!IncomingSetting.isConfigured(session)) {
      SwtUtils.showNotice(getShell(), "入荷設定をしてください");
      return false;
    }
    return true;
  }
  
  @MethodAnnotation
  protected void historySelection(GridEvents.GridSelectionEvent e) {
    int row = historyGrid.getSelectedRow();
    // No row selected clears the content panel by passing null.
    if (row < 0) {
      incomingContentPanel.showGroup(null);
      return;
    }
    
    // With multi-select on, only the row that getSelectedRow reports is shown.
    SupplierIncomingGroup group = incomingSlots.getSlot(row).getIncGroup();
    incomingContentPanel.showGroup(group);
    
  }
  
  @MethodAnnotation
  public void ymChanged(MonthSelector.MonthChangedEvent e) { reset(); }

  /**
   * Wraps a new IncomingListWindow in a PanelFactory with the history window title.
   */
  public static class HistoryWindow extends PanelFactory<IncomingListWindow> {

    public HistoryWindow(Control parent) {
      super(parent, "入荷履歴・入力", new IncomingListWindow());
    }
  }



}
