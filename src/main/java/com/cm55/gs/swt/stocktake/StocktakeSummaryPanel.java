/*
 * Shows a stocktake summary as a list of locations beside a grid of the goods counted at the
 * selected location. setSummary stores the summary, fills the list with "depot-loc" labels and
 * clears the selection; locSelection picks the LocSummary at the chosen index and sizes the grid
 * to its goods. The four column objects read selectedLoc for every cell, so the grid shows rows
 * only while a location is selected. The window wrapper hands the summary to the panel before
 * opening it with the session.
 */
package com.cm55.gs.swt.stocktake;

import com.cm55.gs.db.stocktake.StocktakeSummary;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.SelectList;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui2.DialogShell.ModalType;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;

public class StocktakeSummaryPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(StocktakeSummaryPanel.class);

  /**
   * Source of the location list; a list index maps directly to getLocSummary of the same index.
   */
  protected StocktakeSummary summary;

  @FieldMarker
  public SelectList locList;

  @FieldMarker
  public GridControl2 goodsGrid;

  /**
   * The location list takes weight 10 and the goods grid weight 90 of the width.
   */
  public StocktakeSummaryPanel() {
    Item2 locList = new Bind("locList", SelectList.class);
    Item2 goodsTable = new Bind("goodsGrid", GridControl2.class);
    panelItem = new ControllerItem(this,
      new WeightedColumnGroup(null, new Item2[]{locList, goodsTable}, new int[]{10, 90})
    );
  }

  @Override protected void initialize() {
    if (log.isTraceEnabled()) log.trace("sessionSet");
    
    // List selection events are routed by name to locSelection.
    locList.addNamedListener(SelectList.SelectionInfo.class, this, "locSelection");

    goodsGrid.setMultiSelect(true);
    goodsGrid.setColumns(new Column[]{
        goodsDateColumn,
        goodsNameColumn,
        quantityColumn,
        otherLocColumn
    });
  }

  /**
   * 棚卸サマリーを設定.
   */
  public void setSummary(StocktakeSummary summary) {

    // サマリーの保存
    this.summary = summary;
    // A new summary invalidates the previous location, so the selection and the goods rows are
    // cleared before the list is refilled.
    selectedLoc = null;
    goodsGrid.setRowCount(0);

    // ロケリストの項目配列を準備
    String[] items = new String[summary.getLocSummaryCount()];
    for (int i = 0; i < items.length; i++) {
      StocktakeSummary.LocSummary loc = summary.getLocSummary(i);
      // Depot 1 with location 12 gives the label "1-12".
      items[i] = loc.getDepotNo() +"-"+ loc.locNo;
    }
    locList.setItems(items);
  }

  private final void clear() {

  }

  @MethodAnnotation
  protected void locSelection(SelectList.SelectionInfo e) {
    if (log.isTraceEnabled()) log.trace("locSelection");
    // A negative index means nothing is selected, so the grid is emptied and the columns are no
    // longer called.
    if (e.index < 0) {
      selectedLoc = null;
      goodsGrid.setRowCount(0);
      return;
    }

    // 選択されたLocSummary
    selectedLoc  = summary.getLocSummary(e.index);

    // 商品表の行数を再設定
    goodsGrid.setRowCount(selectedLoc.getGoodsSummaries().length);

    // 再描画
    goodsGrid.redraw();
  }

  /**
   * Location whose goods fill the grid; null when no location is selected, in which case the row
   * count is zero.
   */
  protected StocktakeSummary.LocSummary selectedLoc;

  /**
   * The column objects are field initializers, so they already exist when initialize passes them
   * to the grid.
   */
  private Column goodsDateColumn = new GridControl.Column("調査日時", "1111/11/11 11:11:11***") {
    @Override
    public String getCellText(int row) {
      StocktakeSummary.LocGoods goodsSum = selectedLoc.getGoodsSummaries()[row];
      return goodsSum.getTimestamp().toString();
    }
  };

  private Column goodsNameColumn = new GridControl.Column("商品名称", null) {
    @Override
    public String getCellText(int row) {
      StocktakeSummary.LocGoods goodsSum = selectedLoc.getGoodsSummaries()[row];
      return goodsSum.getGoods().getFullName();
    }
  };

  private Column quantityColumn = new RightAlignedColumn("数量", "123456789") {
    @Override
    protected String getCellText(int row) {
      StocktakeSummary.LocGoods goodsSum = selectedLoc.getGoodsSummaries()[row];
      return goodsSum.getQuantity().toString();
    }
  };

  private Column otherLocColumn = new Column("他ロケ", "1-111, 1-111, 1-111, 1-111") {
    @Override
    public String getCellText(int row) {
      StocktakeSummary.LocGoods goodsSum = selectedLoc.getGoodsSummaries()[row];
      // Each other location is appended as "depot-loc" plus a space, so locations 1-12 and 2-3
      // give "1-12 2-3 " with a trailing space.
      StringBuilder buf = new StringBuilder();
      for (StocktakeSummary.LocSummary loc: goodsSum.getOtherLocations()) {
        buf.append(loc.getDepotNo() + "-" + loc.locNo+" ");
      }
      return buf.toString();
    }
  };

  /**
   * Opens the panel as a primary-modal window with the caller's title.
   */
  public static class StocktakeSummaryWindow extends PanelFactory<StocktakeSummaryPanel> {
    public StocktakeSummaryWindow(Control parentControl, String title) {
      super(parentControl, title, new StocktakeSummaryPanel(), ModalType.PRIMARY_MODAL);
    }

    public void open(Session session, StocktakeSummary stocktakeSummary) {
      // The summary is handed to the panel before the window is opened with the session.
      panel.setSummary(stocktakeSummary);
      super.open(session);
    }

  }
}
