/*
 * Shows purchase totals for one supplier over a chosen year or month, and lets the user browse,
 * print or inspect them. The supplier picker, year/month picker and year-or-month radio each
 * update the shared BuyingGroupList and then call reset. reset reloads that list under a progress
 * dialog and resizes the grid. Every grid column, the totals label, the print report and the
 * detail dialog read rows from that same list by index. initialize must finish, setting up the
 * list, listeners and columns, before the first reset, because reset and every cell callback
 * depend on them.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.gs.biz.supplier.BuyingGroupBase;
import com.cm55.gs.biz.supplier.BuyingGroupList;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.BuyingGroup.BuyingType;
import com.cm55.gs.db.supplier.Deduction;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.dialog.MonthSelector;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.gs.swt.supplier.SupplierSelectPanel.SupplierChangedEvent;
import com.cm55.gs.swt.supplier.buying.detail.BuyingDetailDialog;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.LongColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.ui.RightAligned;
import com.cm55.ui.Task;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;
import com.cm55.util.TextUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 仕入集計ウィンドウ
 *
 */
public class BuyingCountWindow extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(BuyingCountWindow.class);

  /**
   * Points help at a page path relative to the help root.
   */
  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/buying/BuyingCount.html");
  }

  //////////////////////////////////////////////////
  // @FieldMarker 付きのフィールドは、画面定義に従い自動的に設定される。
  /** 取引先選択。 */
  private SupplierSelectPanel supplierSelector;
  /** 集計年/月 */
  private MonthSelector yearMonthSelector;

  /**
   * Option index 0 means yearly totals and 1 means monthly, following the order of the options
   * given in the constructor.
   */
  @FieldMarker
  public RowPanel yearMonthRadio;
  /**
   * Grid row i shows buyingData group i, so the row count must always equal groupCount.
   */
  @FieldMarker
  public GridControl2 buyingGrid;
  @FieldMarker
  public Label2 totalLabel;
  /**
   * Enabled only while the grid reports a selected row, which gridSelection sets.
   */
  @FieldMarker
  public Button showButton;

  ////////////////////////////////////////////////////////////

  /** 仕入概要データ */
  private BuyingGroupList buyingData;
  
  /**
   * 仕入集計ウィンドウコンストラクタ
   */
  public BuyingCountWindow() {


    // 選択コントロールの初期化
    addChild(yearMonthSelector = new MonthSelector());
    // Both pickers are registered as children before their items are placed in the layout below.
    addChild(supplierSelector = new SupplierSelectPanel());

    // 取引先、年月
    Item2 supplierItem = new TextItem(null, "仕入先", supplierSelector.getItem());
    // The string "yearMonthChanged" names the handler method in this class that runs when the
    // radio choice changes.
    Item2 yearMonthItem = new TextItem(null, "計上日年月", new HorizontalAttachments(
      new RadioItem("yearMonthRadio", new String[] {"年集計", "月集計"}, "yearMonthChanged"), 
      yearMonthSelector.getItem(), null));

    Item2 controlItem = new HorizontalAttachments(
      null, supplierItem, yearMonthItem);
    
    Item2 totalItem = new HorizontalAttachments(
      null,
      new NamedLabel("totalLabel", ""),
      new UDButton(null, "印刷", "print")
    );
    
    // Stacks three rows: the pickers, the titled purchase grid with the show button under it, and
    // the totals row with the print button.
    panelItem = new ControllerItem(this, new VerticalAttachments(

      // 最上部にコントロール
      controlItem,

      new TextItem(null, "仕入履歴", new VerticalAttachments(

        // 中部にグリッド
        null, new Bind("buyingGrid", GridControl2.class),
        // 右詰めでボタン
        new RightAligned(new UDButton("showButton", "仕入表示", "showBuying")))),

      totalItem
    ));


  }

  @MethodAnnotation
  public void print(SelectionEvent e) {
    // When nothing is loaded for the current supplier and period, a notice is shown instead of an
    // empty report.
    if (buyingData.groupCount() == 0) {
      SwtUtils.showNotice(getShell(), "印刷対象がありません");
      return;
    }
    ExcelTable table = new ExcelTable();
    table.setTitle("仕入集計");
    // The twelve columns must stay in the same order as the twelve cells added for each row in the
    // loop below.
    table.setColumns(new ExcelColumn[] {
      new ExcelColumn("計上日",4,0),
      new ExcelColumn("仕入先",-45,0),
      new ExcelColumn("納品日", 4,0),
      new ExcelColumn("納品番号", 3,0),
      new ExcelColumn("仕入番号", 3,0),
      new ExcelColumn("仕入処理日", 4,0),
      new ExcelColumn("仕入スタッフ", -20,0),
      new ExcelColumn("総額", 5,2),
      new ExcelColumn("うち経費", 4,2),
      new ExcelColumn("値引", 4,2),
      new ExcelColumn("備考", -35,0),
      new ExcelColumn("被請求", 2,1)
    });
    
    
    for (int i1 = 0; i1 < buyingData.groupCount(); i1++) {
      BuyingGroup group = buyingData.getGroup(i1);
      ExcelRow row = table.addRow();
      
      row.addCell().setText(group.sbp_charged_date.toString());
      row.addCell().setText(group.getSupplier().getName());
      row.addCell().setText(group.sbp_delivery_date.toString());
      row.addCell().setText(group.sbp_delivery_number);
      row.addCell().setText(group.sbp_serial+"");
      row.addCell().setText(group.getTrace().trc_date.toString());
      row.addCell().setText(group.getTrace().getPerson().psn_name);
      // Returns are printed as negative amounts, matching the grid, so a return with a total of
      // 5000 prints as -5000. The total is converted to int before it is negated.
      if (group.getBuyingType() == BuyingType.RETURN) {
        row.addCell().setText((-group.sbp_total_price.getValue().intValue())+"");
        row.addCell().setText(group.sbp_biz_expense.negate().format());
      } else {
        row.addCell().setText(group.sbp_total_price.getValue()+"");
        row.addCell().setText(group.sbp_biz_expense.format());        
      }
      // When there is no deduction, a blank cell is still added so that later cells stay under
      // their headers. The print shows a deduction negated, while the grid shows it as stored, in
      // red.
      if (group.getDeduction() == null) {
        row.addCell().setText("");
      } else {
        row.addCell().setText(group.getDeduction().sdd_deduction.negate().format());
      }
      if (group.sbp_remarks == null) {
        row.addCell().setText("");
      } else {
        // Line breaks are stripped so that each remark fits on one report line.
        row.addCell().setText(TextUtil.removeLineBreaks(group.sbp_remarks));
      }
      row.addCell().setText(group.getDebtCompleted().desc);
    }
    
    // The footer reuses the same totals text that reset puts in the label.
    table.addFooter(buyingData.getGroupSet().toString(), 3.0F,  2);
    
    ReportDialog.show(getShell(), "仕入集計", new ExcelTable[] {table});
  }

  /**
   * 初期化する。
   */
  @Override
  protected void initialize() {

    // Today's date only sets the default period before the user picks one.
    EDate today = new EDate();
    
    // 年月選択の変更を受けるようリスナを設定
    yearMonthSelector.addListener(MonthSelector.MonthChangedEvent.class, this, "yearMonthSelection");
    // 集計はデフォルトで月
    yearMonthRadio.select(1);

    // 仕入データ初期化。現時点は仕入先未定。
    buyingData = new BuyingGroupList(context);
    // These defaults give the current month in monthly mode, matching the radio selection of index
    // 1 just above.
    buyingData.setYear(today.getYear());
    buyingData.setMonth(today.getMonth());
    buyingData.setMonthly(true);
    
    // 仕入先変更を受けるようリスナを設定
    supplierSelector.addListener(SupplierChangedEvent.class, this, "supplierChanged");

    // Every callback reads buyingData by row index, so it relies on reset keeping the row count
    // equal to groupCount.
    buyingGrid.setColumns(new Column[] {
      new Column("計上日", "1111/11/11**") {
        @Override protected String getCellText(int row) {
          return buyingData.getGroup(row).sbp_charged_date.toString();
        }
      }

      , new Column("仕入先", "仕入先仕入先仕入先") {
        @Override protected String getCellText(int row) {
          return buyingData.getGroup(row).getSupplier().getName();
        }
      }

      , new Column("納品日", "1111/11/11****") {
        @Override protected String getCellText(int row) {
          // When no group comes back, the cell is left blank instead of failing.
          BuyingGroup buyingGroup = getBuyingGroup(row);
          if (buyingGroup == null) return "";
          return buyingGroup.sbp_delivery_date+"";
        }
      }

      , new RightAlignedColumn("納品番号", "01234567890123") {
        @Override protected String getCellText(int row) {
          BuyingGroup buyingGroup = getBuyingGroup(row);
          if (buyingGroup == null) return "";
          String s = buyingGroup.sbp_delivery_number;
          return s;
        }
      }

      , new RightAlignedColumn("仕入番号", "01234567890") {
        @Override protected String getCellText(int row) {
          BuyingGroup buyingGroup = getBuyingGroup(row);
          if (buyingGroup == null) return "";
          return "" + buyingGroup.sbp_serial;
        }
      }

      , new Column("仕入処理日", "1111/11/11**") {
        @Override protected String getCellText(int row) {
          BuyingGroup buyingGroup = getBuyingGroup(row);
          if (buyingGroup == null) return "";
          return buyingGroup.getTrace().trc_date + "";
        }
      }
      
      , new Column("仕入スタッフ", "仕入スタッフ＊＊") {
        @Override protected String getCellText(int row) {
          BuyingGroup buyingGroup = getBuyingGroup(row);
          if (buyingGroup == null) return "";
          return buyingGroup.getTrace().getPerson().psn_name + "";
        }
      }

      , new LongColumn("総額", "012345678901") {
        // Returns are drawn in red in the total column.
        @Override protected Color getForeground(int row) {
          BuyingGroup buyingGroup = getBuyingGroup(row);
          if (buyingGroup == null) return null;
          if (buyingGroup.getBuyingType() == BuyingType.RETURN) {
            return ColorDefs.RED;
          } else {
            return null;
          }
        }

        // Returns are shown negated, so a return with a total of 3000 appears as -3000 in red. A
        // missing group shows 0.
        @Override protected Number getNumber(int row) {
          BuyingGroup buyingGroup = getBuyingGroup(row);
          if (buyingGroup == null) return 0;
          double price = buyingGroup.sbp_total_price.getValue();
          if (buyingGroup.getBuyingType() == BuyingType.RETURN) {
            price = -price;
          }
          return price;
        }
      }

      , new RightAlignedColumn("うち経費", "012345678901") {
        @Override protected Color getForeground(int row) {
          BuyingGroup buyingGroup = getBuyingGroup(row);
          if (buyingGroup == null) return null;
          if (buyingGroup.getBuyingType() == BuyingType.RETURN) {
            return ColorDefs.RED;
          } else {
            return null;
          }
        }

        @Override protected String getCellText(int row) {
          BuyingGroup buyingGroup = getBuyingGroup(row);
          // A missing group shows the text form of a zero price, not a blank.
          if (buyingGroup == null) return GsPrice.ZERO.toString();
          GsMoney price = buyingGroup.sbp_biz_expense;
          // The expense amount is negated for returns, the same way as the total column.
          if (buyingGroup.getBuyingType() == BuyingType.RETURN) {
            price = price.negate();
          }
          return price.format();
        }
      }

      , new RightAlignedColumn("値引", "012345678901") {
        // Every cell in this column is drawn in red, including empty ones.
        @Override protected Color getForeground(int row) {
          return ColorDefs.RED;
        }
        
        @Override protected String getCellText(int row) {
          BuyingGroup buyingGroup = getBuyingGroup(row);
          if (buyingGroup == null) return GsPrice.ZERO.toString();
          Deduction deduction = buyingGroup.getDeduction();
          // A group with no deduction shows blank, while a missing group shows zero text.
          if (deduction == null) return "";
          return deduction.sdd_deduction.format();
        }
        
      }

      , new Column("備考", null) {
        @Override protected String getCellText(int row) {
          BuyingGroup bg = getBuyingGroup(row);
          if (bg == null) return "";
          if (bg.sbp_remarks != null) return TextUtil.removeLineBreaks(bg.sbp_remarks);
          else return "";
        }
      }

      , new TextColumn("被請求", "○○○○") {
        @Override protected String getCellText(int row) {
          BuyingGroup bg = getBuyingGroup(row);
          return bg.getDebtCompleted().desc;
        }
      }

    });

    // グリッド選択変更を受ける
    buyingGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
    // 複数選択可能とする
    buyingGrid.setMultiSelect(true);
    // 総額は右詰め
    totalLabel.setAlignment(SWT.RIGHT);

    // 仕入表示ボタンは無効化しておく
    showButton.setEnabled(false);

    // Loads the default period. This must come last because it uses the listeners, the columns and
    // buyingData set up above.
    reset();
  }

  private final void doNothing() {}
  
  /**
   * 取引先変更イベントだ。
   */
  @MethodAnnotation
  public void supplierChanged(SupplierChangedEvent e) {
    // A new supplier replaces the current filter and reloads everything for the same period.
    buyingData.setSupplier(e.supplier);
    reset();
  }

  /**
   * 年集計か月集計かが変更された。
   */
  @MethodAnnotation
  public void yearMonthChanged(SelectionEvent e) {
    // Index 1 selects monthly mode and any other index selects yearly mode. The data is then
    // reloaded.
    buyingData.setMonthly(yearMonthRadio.getSelectionIndex() == 1);
    reset();
  }

  /**
   * 集計年/月が変更された。
   * @param e 変更の詳細
   */
  @MethodAnnotation
  public void yearMonthSelection(MonthSelector.MonthChangedEvent e) {
    // The selector always gives a year and month; yearly totals use only the year.
    buyingData.setYear(e.month.getYear());
    buyingData.setMonth(e.month.getMonth());
    reset();
  }

  /**
   * グリッドの選択が変更。
   */
  @MethodAnnotation
  public void gridSelection(GridSelectionEvent e) {
    // 選択されたら仕入詳細表示が可能
    showButton.setEnabled(e.row >= 0);
  }

  /**
   * 取引先、年、月、
   * のいずれかが変更されるたびに呼び出される
   */
  protected void reset() {
    // Loading runs inside a progress dialog. The grid and the label are updated after run returns,
    // from whatever the load left in buyingData.
    new ProgressDialog(getShell(), "仕入データ取得").run(new Task<Object>() {
      public Object execute(ProgressTracker info) {
        buyingData.load(info);
        return null;
      }
    });

    int count = buyingData.groupCount();
    // The row count is set before the redraw so that cell callbacks only see indexes below
    // groupCount.
    buyingGrid.setRowCount(count);
    buyingGrid.redraw();
    // Selects the last row, passing -1 when no groups were loaded.
    buyingGrid.setSelection(count - 1, 0);
    
    // The totals object's string form becomes the label text, and print uses it again as the
    // report footer.
    BuyingGroup.BuyingGroupTotals total = buyingData.getGroupSet();
    totalLabel.setText(total.toString());
  }

  @MethodAnnotation
  public void showBuying(SelectionEvent e) {
    int row = buyingGrid.getSelectedRow();
    // A negative row means nothing is selected, so there is nothing to open.
    if (row < 0) return;

    BuyingGroup buyingGroup = buyingData.getGroup(row);
    // The group is wrapped as a PlainBuyingGroup and opened read-only, so the dialog only displays
    // it.
    new BuyingDetailDialog(getShell()).setReadOnly(true).open(context, new BuyingGroupBase.PlainBuyingGroup(buyingGroup));
  }

  /**
   * Row indexes map directly to list positions, with no sorting or filtering in between.
   */
  private BuyingGroup getBuyingGroup(int row) {
    return buyingData.getGroup(row);
  }
  
  /**
   * Creates the panel with its title under the given parent control, and builds a new
   * BuyingCountWindow each time a creator is constructed.
   */
  public static class BuyingCountWindowCreator extends BasePanel.PanelFactory<BuyingCountWindow> {
    public BuyingCountWindowCreator(Control parentControl) {
      super(parentControl, "仕入集計", new BuyingCountWindow());
    }

  }
}
