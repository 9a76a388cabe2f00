/*
 * Offers the Span choices as radio buttons and turns the selected one into a time domain that ends
 * today: a day range, or a month range for monthly spans. The last chosen index is kept in a
 * static field, so new panels open with it, and each change fires a SpanChangedEvent.
 */
package com.cm55.gs.swt.goods.chart;

import com.cm55.gs.bl.chart.Domain.DateDomain;
import com.cm55.gs.bl.chart.Domain.MonthDomain;
import com.cm55.gs.bl.chart.Domain.SpanDomain;
import com.cm55.gs.db.span.Span;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.YearMonth;

import org.eclipse.swt.events.SelectionEvent;

public class SpanSelectPanel extends BasePanel {

  /**
   * The 30-day span is selected until a user picks another one. After that, the pick carries over
   * to panels created later.
   */
  private static int defaultSpanIndex = Span.DAYS_30.ordinal();
  
  public SpanSelectPanel(boolean isVertical) {
    
    ControllerItem panelItem = new ControllerItem(
      this,
        new TextItem(null, "集計期間", new RadioItem("spanRadio", Span.getLabels(), "parameterChanged", isVertical))     
    );
    
    this.panelItem = panelItem;

  }
  
  @FieldMarker 
  public RowPanel spanRadio;
  
  @Override
  protected void bindEvents() {
    spanRadio.select(defaultSpanIndex);
  }

  public SpanDomain buildTimeDomain() {
    // 期間選択        
    Span span = Span.values()[spanRadio.getSelectionIndex()];

    // 日
    if (!span.isMonthly()) {
      // The start is count-1 days back, so today is included; for example, a 30-day span starts 29
      // days before today and covers 30 dates.
      EDate startDate = new EDate()
        .addDays(-(span.count()-1));    
      return new DateDomain("", startDate, span.count());
    } else {
      // The start is the first day of the month count-1 months back; for example, a 12-month span
      // covers the current month and the 11 before it.
      EDate startDate = new EDate()
        .withDay(1)
        .addMonths(-(span.count()-1));
      return new MonthDomain("", new YearMonth(startDate), span.count());
    }
  }

  
  @MethodAnnotation
  public void parameterChanged(SelectionEvent e) {
    // Saved before the event fires, so later panels and listeners agree on the span.
    defaultSpanIndex = spanRadio.getSelectionIndex();
    fireEvent(new SpanChangedEvent());
  }
  
  public class SpanChangedEvent {
    
  }

}
