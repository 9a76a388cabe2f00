/*
 * Shows the results of one bargain. A window wrapper passes a bargain and an optional goods item
 * to the panel. The panel builds a BargainAchieveModel, hands it to two summary panels placed in a
 * two-tab folder, and loads it behind a progress dialog. A date-span bar lets the user step the
 * counting span or set it directly. Each change restricts the model's span and reruns the
 * panel-wide reset, which reloads the data and refreshes the span bar and both summary panels.
 * loadInput must run before any reset, because the span bar and both summary panels read the
 * shared summary field.
 */
package com.cm55.gs.swt.sum;

import com.cm55.ui.Task;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.MultiChoiceDefinition;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.gs.bl.sales.BargainAchieveModel;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.SpanMode;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.bargain.BargainPanel;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.span.DateSpanDialog;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;

public class BargainSummaryPanel extends BasePanel {

  /**
   * Window wrapper that gives the window its title and passes each input to the panel's loadInput.
   */
  public static class BargainSummaryWindow extends InputPanel<BargainSummaryPanel, BargainSummaryInput> {
    public BargainSummaryWindow(Control parent) {
      super(parent, "特売実績", new BargainSummaryPanel());
    }

    @Override
    protected void setInput(BargainSummaryInput input) {
      panel.loadInput(input);
    }
  }
  
  private static final Logger logger = LogFactory2.getLogger(BargainSummaryPanel.class);

  /**
   * Shared by the span bar, which reads it through the outer field, and by both summary panels,
   * which get it through setSummary. It is replaced on every loadInput.
   */
  private BargainAchieveModel summary;
  
  private BargainPanel bargainPanel;
  
  private DateSpanPanel spanPanel;
  
  /**
   * Bound to the folder built from lowerTabDef. Index 1 is the per-goods tab that loadInput
   * selects when goods are given.
   */
  @FieldMarker public TabFolder lowerTab;
  
  private BargainSumPanel bargainSumPanel;
  
  private GoodsSumPanel goodsSumPanel;

  private static final String sampleValue = "1234567890";

  public static class BargainSummaryInput {
    public final Bargain bargain;
    public final Goods goods;
    public BargainSummaryInput(Bargain bargain, Goods goods) {
      this.bargain = bargain;
      this.goods = goods;
    }
  }
  
  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/common/BargainAchieve.html");
  }
  
  public BargainSummaryPanel() {
    addChild(bargainPanel = new BargainPanel());
    addChild(spanPanel = new DateSpanPanel());
    
    addChild(bargainSumPanel = new BargainSumPanel());
    
    addChild(goodsSumPanel = new GoodsSumPanel());

    // Tab 0 holds the bargain totals and tab 1 the per-goods summary. loadInput depends on this
    // order.
    MultiChoiceDefinition lowerTabDef = 
        new MultiChoiceDefinition("lowerTab", null,
           new MultiChoiceDefinition.NamedItem("特売分合計", new TextItem(null, "", bargainSumPanel.getItem())),
           new MultiChoiceDefinition.NamedItem("各商品集計", new TextItem(null, "", goodsSumPanel.getItem())));
    
    // The bargain panel and span bar sit at the top, the tab folder fills the middle, and nothing
    // is attached at the bottom.
    panelItem = new ControllerItem(this,
      new VerticalAttachments(
        new ItemList(
          bargainPanel.getItem(),
          spanPanel.getItem()
        ),
        lowerTabDef,
        null
    ));
  }

  @Override
  protected void setup() {
  }
  
  public void loadInput(BargainSummaryInput input) {
    bargainPanel.setBargain(input.bargain);
    
    // A new model is built for each input. Both summary panels must receive it before reset runs,
    // because their own reset reads it.
    summary = new BargainAchieveModel(input.bargain);
    bargainSumPanel.setSummary(summary);
    goodsSumPanel.setSummary(summary);
    
    reset();
    
    // Switching to the goods tab and selecting the goods is queued with invokeLater. It therefore
    // runs after loadInput, and the reset that refilled the goods grid, have returned.
    if (input.goods != null) {
      SwtUtils.invokeLater(new Runnable() {public void run() {
        lowerTab.setSelection(1);
        goodsSumPanel.selectGoods(input.goods);
      }});
    }
  }

  private void reset() {
    // Loads the model inside a progress dialog, then refreshes the span bar and both summary
    // panels. The refreshes come second because they read the loaded data. The task's result is
    // not used, so it returns null.
    new ProgressDialog(getShell(), "データ取得中").run(new Task<BargainAchieveModel>() {      
      @Override
      public BargainAchieveModel execute(ProgressTracker prog) {
        summary.ensureLoaded(prog);
        return null;
      }  
    });
    spanPanel.reset();
    bargainSumPanel.reset();
    goodsSumPanel.reset();
  }
 
  /**
   * 期間指定パネルです。
   */
  public class DateSpanPanel extends BasePanel {
    
    @FieldMarker public Label2 spanLabel;
    @FieldMarker public Button prevButton;
    @FieldMarker public Button nextButton;
    @FieldMarker public Button setButton;
    
    public DateSpanPanel() {
      // Each UDButton names the handler called on click: prevDates, nextDates or setDates.
      panelItem = new ControllerItem(this,
        new TextItem(null, "集計範囲", new HorizontalAttachments(null,
          new NamedLabel("spanLabel", ""),
          new ItemGroup(
            new UDButton("prevButton", "前へ", "prevDates"),
            new UDButton("nextButton", "後へ", "nextDates"),
            new UDButton("setButton", "設定", "setDates")
          )
      )));
    }
    
    @Override
    protected void setup() {
    }

    /**
     * Shows the counting span and enables each step button only while a step could stay within the
     * covering span. A null bound on the covering span leaves that direction enabled.
     */
    public void reset() {
      DateSpan countingSpan = summary.getSpan();
      DateSpan coveringSpan = summary.getCoverSpan();
      spanLabel.setText(summary.getSpan().toString());
      
      // Example: if both spans start on the 1st, compareTo returns 0 and prev is disabled. If the
      // counting span starts on the 5th, prev stays enabled.
      if (coveringSpan.getFrom() != null &&
        coveringSpan.getFrom().compareTo(countingSpan.getFrom()) >= 0) {
        prevButton.setEnabled(false);
      } else {
        prevButton.setEnabled(true);
      }
      
      if (coveringSpan.getTo() != null &&
        countingSpan.getTo().compareTo(coveringSpan.getTo()) >= 0) {
        nextButton.setEnabled(false);
      } else {
        nextButton.setEnabled(true);
      }
      
      // "設定" is always enabled, so the counting span can be narrowed from the covering span.
      setButton.setEnabled(true);
    }
    
    /**
     * Moves the span back by its own length in getDays() days. If that returns 7, a span from the
     * 8th to the 14th becomes the 1st to the 7th.
     */
    @MethodAnnotation public void prevDates(SelectionEvent e) {
      DateSpan countingSpan = summary.getSpan();
      int days = countingSpan.getDays();
      applySpan(new DateSpan(countingSpan.getFrom().addDays(-days), countingSpan.getTo().addDays(-days)));
    }

    /**
     * Same as prevDates, but moves the span forward by the same number of days.
     */
    @MethodAnnotation public void nextDates(SelectionEvent e) {
      DateSpan countingSpan = summary.getSpan();
      int days = countingSpan.getDays();
      applySpan(new DateSpan(countingSpan.getFrom().addDays(days), countingSpan.getTo().addDays(days)));
    }

    @MethodAnnotation public void setDates(SelectionEvent e) {
      DateSpan newSpan = new DateSpanDialog.Selector(
        getShell(), SpanMode.BOTH).select(session, summary.getSpan());
      // A null result from the dialog means no span was chosen, so the model is left unchanged.
      if (newSpan == null) return;
      applySpan(newSpan);
    }
    
    /**
     * Every span change passes through here. The model's span is restricted first, then the outer
     * reset reloads the data and refreshes every view, including this bar.
     */
    private void applySpan(DateSpan newSpan) {
      summary.restrictSpan(newSpan);
      BargainSummaryPanel.this.reset();
    }
  }
  
}
