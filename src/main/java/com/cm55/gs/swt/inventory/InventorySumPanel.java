/*
 * Sums stock value for the goods classes picked in a tree, as of a chosen day or the present. The
 * tree panel reports selections; nodeSelection hands them to InventoryPriceView and refresh
 * redraws. Day buttons go through loadDate, which keeps the date field and the view's loaded data
 * in step. A null date stands for the present throughout, and forward navigation switches back to
 * null once it would reach today.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.stock.InventoryPriceView;
import com.cm55.gs.swt.goods.detail.HandlerGoodsPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.tree.TreeNodeSelectPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 在庫金額。選択した商品分類ごとに、指定日の在庫金額を集計する。
 */
public class InventorySumPanel extends BasePanel {

  public static class InventorySumDialog extends BasePanel.PanelFactory<InventorySumPanel> {
    public InventorySumDialog(Control parent) {
      super(parent, "在庫金額", new InventorySumPanel());
    }
  }

  @FieldMarker public Label2 dateLabel;
  @FieldMarker public GridControl2 priceGrid;
  @FieldMarker public Label2 totalsLabel;
  @FieldMarker public Label2 messageLabel;

  /**
   * Child tree panel whose node selections decide which classes the view sums.
   */
  private final HandlerGoodsPanel treePanel;

  /**
   * Created in initPanel; every grid cell and label reads from it.
   */
  private InventoryPriceView view;

  /** 集計日。nullは現時点 */
  private EDate date;

  public InventorySumPanel() {
    // Registered as a child so it shares this panel's lifecycle; the tree takes 30 and the totals
    // 70 of the row's weight.
    addChild(treePanel = new HandlerGoodsPanel());
    Item2 sumItem = new BorderAttachments.VerticalAttachments(
        new ItemGroup(new Item2[] {
            new UDButton(null, "前日", "previousDay"),
            new NamedLabel("dateLabel", "2000/00/00"),
            new UDButton(null, "翌日", "nextDay"),
            new UDButton(null, "現時点", "today") }),
        new Bind("priceGrid", GridControl2.class),
        new BorderAttachments.VerticalAttachments(null,
            new NamedLabel("totalsLabel", ""), new NamedLabel("messageLabel", "")));
    panelItem = new ControllerItem(this, new WeightedRowGroup(
        new Item2[] { treePanel.getPanelItem(), sumItem }, new int[] { 30, 70 }));
  }

  @Override
  protected void initPanel() {
    view = new InventoryPriceView(session);
    priceGrid.setColumns(new GridControl.Column[] {
        new GridControl.TextColumn("分類", "あいうえおかきくけこさしすせそ") {
          @Override protected String getCellText(int row) { return view.getSlot(row).getLabel(); }
        },
        new GridControl.RightAlignedColumn("税別本体", "000000000") {
          @Override protected String getCellText(int row) { return String.valueOf(view.getSlot(row).getBodyPrice()); }
        },
        new GridControl.RightAlignedColumn("税額", "000000000") {
          @Override protected String getCellText(int row) { return String.valueOf(view.getSlot(row).getTaxPrice()); }
        },
        new GridControl.RightAlignedColumn("運賃", "000000000") {
          @Override protected String getCellText(int row) { return String.valueOf(view.getSlot(row).getCarfare()); }
        }
    });
    treePanel.addListener(TreeNodeSelectPanel.NodeSelectionEvent.class, this, "nodeSelection");
    // Starts at the present, the null date.
    loadDate(null);
  }

  @MethodAnnotation
  public void nodeSelection(TreeNodeSelectPanel.NodeSelectionEvent e) {
    // Passes the tree and the selected nodes to the view, then redraws without reloading the date.
    view.setTree(e.classTree, e.selectedNodes);
    refresh();
  }

  @MethodAnnotation
  public void previousDay(SelectionEvent e) {
    // From the present, the step back goes to one day before today; otherwise it goes one day
    // before the shown date.
    loadDate((date == null ? new EDate() : date).addDays(-1));
  }

  @MethodAnnotation
  public void nextDay(SelectionEvent e) {
    // Already at the present, so there is no later day.
    if (date == null) return;
    EDate next = date.addDays(1);
    // A next day that reaches today switches to the present. For example, from yesterday next
    // equals today, compareTo gives 0, and null is loaded. From three days back, two days back is
    // loaded.
    loadDate(next.compareTo(new EDate()) >= 0 ? null : next);
  }

  @MethodAnnotation
  public void today(SelectionEvent e) {
    loadDate(null);
  }

  /** 指定日の在庫データを読む。無ければ日付を変えない */
  private void loadDate(EDate newDate) {
    // On failure the view reloads the previous date, so the view and the date field still match
    // and the label stays unchanged.
    if (!view.loadForDate(newDate)) {
      SwtUtils.showNotice(getShell(), newDate + "の在庫データがありません");
      view.loadForDate(date);
    } else {
      date = newDate;
    }
    dateLabel.setText(date == null ? "現時点" : date.toString());
    refresh();
  }

  private void refresh() {
    priceGrid.setRowCount(view.slotCount());
    priceGrid.redraw();
    // The totals text is left blank when there are no slots.
    totalsLabel.setText(view.slotCount() == 0 ? "" : view.getTotalsText());
    messageLabel.setText(view.getMessage());
  }
}
