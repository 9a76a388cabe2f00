/*
 * Summarises one customer's sales into periods chosen by radio buttons. It lists count and amount
 * per period slot with totals below, and lists the trades of the selected slot in an embedded
 * TradeListPanel. SalesSummary holds the customer and the span and serves slots by row index. A
 * change of customer or span goes through reset, which also empties the trade list. Selecting a
 * slot turns its start date and the span's range into an inclusive date span for the trade panel.
 */
package com.cm55.gs.swt.customer.history;

import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.gs.bl.sales.SalesSummary;
import com.cm55.gs.bl.sales.SalesSummary.SummarySlot;
import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.swt.SizedDialog.ValueConsumer;
import com.cm55.gs.swt.customer.CustomerChooser;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class SalesSummaryPanel extends RecordPanel<Customer> {

  private static final Log log = LogFactory.getLog(SalesSummaryPanel.class);
  
  @FieldMarker
  public RowPanel sumSpanRadios;
  
  @FieldMarker
  public GridControl2 sumHistoryGrid;
  
  protected TradeListPanel tradePanel;
  
  @FieldMarker
  public Label sumTotalLabel;


  protected SalesSummary summary;

  public SalesSummaryPanel() {
    super(Customer.class, false);

    tradePanel = new TradeListPanel();
    // Registered as a sub-panel so it is set up together with this panel; init below does not
    // touch it.
    addSubPanel(tradePanel);
    
    Item2 qi = 
      new TextItem(null, "",
        new VerticalAttachments(null,
          new Bind("sumHistoryGrid", GridControl2.class),
          new LabelItem("sumTotalLabel", "")));
    
    Item2 ti = new TextItem(null, "", tradePanel.asItem());
    Item2 ali = 
      new TextItem(null, "",
        new VerticalAttachments(
          new RadioItem("sumSpanRadios", SumSpan.LABELS, "sumSpanSelection"),
          new WeightedColumnGroup(new Item2[] {qi, ti}, new int[] {30, 70}),
          null
          )
      );
    panelItem=new ControllerItem(this, ali);
  }

  @Override
  protected void init() {
    summary = new SalesSummary(db);

    // The radio index is the SumSpan ordinal, and sumSpanSelection maps it back through
    // SumSpan.values(), so SumSpan.LABELS must be in enum order.
    sumSpanRadios.select(summary.getSumSpan().ordinal());

    sumHistoryGrid.setMultiSelect(true);
    sumHistoryGrid.addListener(GridSelectionEvent.class, this, "sumHistorySelection");
    sumHistoryGrid.setColumns(new Column[] {

      new Column("期間", "1111/11/11*") {
        @Override
        public String getCellText(int row) {
          return summary.getSlot(row).getName();
        }
      },
      
      new NumberColumn("回数", "111111") {
        @Override
        public Number getNumber(int row) {
          return summary.getSlot(row).getCount();
        }
      },
      
      new RightAlignedColumn("金額", null) {
        @Override
        public String getCellText(int row) {
          return summary.getSlot(row).getAmount().toString();
        }
      }
    });
    
    sumTotalLabel.setAlignment(SWT.RIGHT);
  }

  @Override
  protected void refreshView() {
    summary.setCustomer(record);
    reset();
  }

  protected void reset() {
    sumHistoryGrid.setRowCount(summary.size());
    sumHistoryGrid.setSelection(-1, -1);
    
    // A new span or customer makes the old slot selection meaningless, so the trade list is
    // emptied until a slot is chosen.
    tradePanel.setCondition(null, null);
    
    sumTotalLabel.setText(
      "回数計：" + summary.getTotalCount() + "　" +
      "金額計：" + summary.getTotalAmount().toString());
  }

  /** 集計期間が選択された */
  @MethodAnnotation
  public void sumSpanSelection(SelectionEvent e) {
    summary.setSumSpan(SumSpan.values()[sumSpanRadios.getSelectionIndex()]);
    reset();
  }
  
  @MethodAnnotation
  public void sumHistorySelection(GridSelectionEvent e) {
    int row = sumHistoryGrid.getSelectedRow();
    // Clearing the selection leaves the trade list as it was.
    if (row < 0) return;
    SummarySlot qs = summary.getSlot(row);
    EDate start = qs.sum.scs_date;
    EDate end = null;
    // Derives an inclusive end date from the slot start: a day slot ends on its start, a month
    // slot on the day before the same date one month later, a year slot on the day before the same
    // date one year later.
    switch(summary.getSumSpan().range) {
    case DAY:
      end = start; break;
    case MONTH:
      end = start.addMonths(1).addDays(-1);
      break;
    case YEAR:
      end = start.addYears(1).addDays(-1);
      break;
    default:
      break;
    }
    
    // The customer is taken from the summary, the one its slots were computed for.
    tradePanel.setCondition(summary.getCustomer(), new DateSpan(start, end));
  }
  
  public static class SalesSummaryTab extends CustomerChooser implements ValueConsumer {
    public SalesSummaryTab(
      Control parent
      ) {
      super(parent, "販売履歴", new SalesSummaryPanel());
    }
    
    /**
     * This chooser describes a customer by name only.
     */
    @Override
    protected String describeRecord(Customer entity) {
      return entity.getName();
    }
  }
}
