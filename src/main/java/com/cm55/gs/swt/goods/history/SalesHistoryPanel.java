/*
 * Shows the sales of one goods record totalled per period, where a radio row chooses the span
 * kind. A grid lists one row per period, a label shows the grand totals, and a SalesDetailPanel
 * child shows details for the date range of the selected row. A radio change or a new record
 * updates the SalesModel and then calls reset. Choosing a grid row turns that row's start date and
 * the span kind into a DateSpan for the detail panel. reset clears both the grid selection and the
 * detail target, so the details stay empty until a row is picked again.
 */
package com.cm55.gs.swt.goods.history;

import com.cm55.gs.bl.pricing.SalesModel;
import com.cm55.gs.bl.pricing.SalesModel.SalesSlot;
import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.swt.goods.select.GoodsRecordPanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class SalesHistoryPanel extends RecordPanel<Goods> {

  private static final Log log = LogFactory.getLog(SalesHistoryPanel.class);

  /** 使用する集計スパン種類ラジオ */
  @FieldMarker
  public RowPanel sumSpanRadios;

  /** 集計スパンテーブル */
  @FieldMarker
  public GridControl2 sumHistoryGrid;

  public SalesHistoryPanel() {
    super(Goods.class, false);

    // The child panel is created and registered first because its panel item is placed in the
    // right-hand column below.
    addChild(detailPanel = new SalesDetailPanel());
    
    // The left column stacks the period grid above the totals label. The names "sumHistoryGrid"
    // and "sumTotalLabel" bind to the fields of those names.
    Item2 leftItem = new TextItem(null, "",
      new VerticalAttachments(
        null,
        new Bind("sumHistoryGrid", GridControl2.class),
        new LabelItem("sumTotalLabel", "")
      )
    );
    
    Item2 rightItem = new TextItem(null, "", detailPanel.getPanelItem());
    
    // The radios sit on top and the grid and detail columns share the rest in a 30 to 70 width
    // ratio.
    panelItem = new ControllerItem(this,
      new TextItem(null, "",
        new VerticalAttachments(
          new RadioItem("sumSpanRadios", SumSpan.LABELS, "sumSpanSelection"),
          new WeightedColumnGroup(
            new Item2[] { leftItem, rightItem }, new int[] { 30, 70 }
          ),
          null
        )
      )
    );
  }

  @Override
  protected void setup() {
    // The model needs the session, so it is created here once widgets and session exist.
    sumModel = new SalesModel(session);

    // The radio buttons follow SumSpan.LABELS, so the model's kind is selected by its
    // ordinal. sumSpanSelection maps the index back the same way.
    sumSpanRadios.select(sumModel.getSumSpanKind().ordinal());
    sumHistoryGrid.setMultiSelect(true);
    // Selections are routed by name to sumHistorySelection, which drives the detail panel.
    sumHistoryGrid.addListener(GridSelectionEvent.class, this, "sumHistorySelection");
    sumHistoryGrid.setColumns(new Column[] {
        new Column("期間", "1111/11/11*") {
          @Override
          public String getCellText(int row) {
            // Each column reads the period slot at the same row index, so the grid row count must
            // equal sumModel.size().
            return sumModel.get(row).getName();
          }
        },
        new RightAlignedColumn("数量", "111111") {
          @Override
          public String getCellText(int row) {
            return sumModel.get(row).getQuantity().toString();
          }
        },
        new RightAlignedColumn("金額", null) {
          @Override
          public String getCellText(int row) {
            return sumModel.get(row).getAmount().toString();
          }
        } });
    // Right alignment lines the totals up with the right-aligned number columns above.
    sumTotalLabel.setAlignment(SWT.RIGHT);
  }

  @Override
  protected void refreshView() {
    // Changing the record reloads the model and clears any selection and detail left from the
    // previous goods.
    sumModel.setGoods(record);
    reset();
  }

  /** リセットします。 */
  protected void reset() {
    sumHistoryGrid.setRowCount(sumModel.size());
    // Passing -1, -1 deselects all, and the detail panel is cleared to match, so it never shows
    // data for a row that is not selected.
    sumHistoryGrid.setSelection(-1, -1);
    detailPanel.setTarget(null, null);
    // The totals come from the model for all periods, not only the visible or selected ones.
    sumTotalLabel.setText("数量計：" + sumModel.getTotalQuantity() + "　金額計：" + sumModel.getTotalAmount());
  }

  /** 集計ラジオの選択によるスパン変更 */
  public void sumSpanSelection(SelectionEvent e) {
    sumModel.setSumSpanKind(SumSpan.values()[sumSpanRadios.getSelectionIndex()]);
    reset();
  }

  /** 集計スパン一覧の変化 */
  public void sumHistorySelection(GridSelectionEvent e) {
    // The row is read from the grid, not the event. A value below zero means nothing is selected,
    // and the detail panel is then left as it is.
    int row = sumHistoryGrid.getSelectedRow();
    if (row < 0) {      //未選択
      return;
    }
    SalesSlot slot = sumModel.get(row);
    EDate startDate = slot.summary.bgs_date;
    EDate endDate = null;
    // The end date is inclusive. A DAY period ends on its start date. A MONTH period ends one
    // month later minus one day, so a period starting on the first of a 30-day month ends on the
    // 30th. YEAR works the same way with one year. Any other range leaves endDate null.
    switch (sumModel.getSumSpanKind().range) {
    case DAY:
      endDate = startDate;
      break;
    case MONTH:
      endDate = startDate.addMonths(1).addDays(-1);
      break;
    case YEAR:
      endDate = startDate.addYears(1).addDays(-1);
      break;
    default:
      break;
    }
    // The goods come from the model rather than from the panel's record field.
    detailPanel.setTarget(sumModel.getGoods(), new DateSpan(startDate, endDate));
  }

  protected SalesModel sumModel;

  protected SalesDetailPanel detailPanel;

  /** 期間内集計データ */
  @FieldMarker
  public Label sumTotalLabel;
  
  /**
   * Wraps a new sales panel in a GoodsRecordPanel window.
   */
  public static class SalesHistoryWindow extends GoodsRecordPanel {
    public SalesHistoryWindow(Control parentControl) {
      super(parentControl, "仕入履歴", new SalesHistoryPanel());
    }
  }

}
