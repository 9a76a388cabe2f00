/*
 * Combines a panel of count and order options, a rate chart and a goods list, and rebuilds them
 * through GoodsSalesReport whenever the candidate ids, the time span or the options change. Unlike
 * the rank chart panel, the list shows every row of the built model in row order, and there is no
 * chart-selection listener. A goods picked in the list is fired again from this panel. Nested
 * classes pair the panel with a span selector that follows the session's goods-selection events,
 * host that pair in a dialog, and wrap the bare panel as a window.
 */
package com.cm55.gs.swt.goods.chart;

import com.cm55.gs.bl.chart.SampleChart;
import com.cm55.gs.bl.chart.Domain.SpanDomain;
import com.cm55.gs.bl.sales.GoodsSalesReport;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.RecordSelectionEvent;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.chart.RateChartPanel;
import com.cm55.gs.swt.goods.chart.GoodsCountPanel.CountChangedEvent;
import com.cm55.gs.swt.goods.chart.GoodsListPanel.GoodsSelectionEvent;
import com.cm55.gs.swt.goods.chart.SpanSelectPanel.SpanChangedEvent;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.TextItem;
import com.cm55.ui2.DialogShell;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class GoodsSalesChartPanel extends BasePanel {
  private static final Logger log = LogFactory2.getLogger(GoodsSalesChartPanel.class);
  
  // ----------------------------------------------------------------------
  // Construction
  
  /**
   * コンストラクタ。
   */
  public GoodsSalesChartPanel() {
    
    // 商品リスト
    addChild(goodsListPanel = new GoodsListPanel());
    
    // 売上チャート
    addChild(salesChart = new RateChartPanel(goodsListPanel.getPanelItem()));
    
    // 表示順、表示数設定
    addChild(optionsPanel = new GoodsCountPanel());
    // The goods list layout item was handed to RateChartPanel, so this layout only stacks the
    // options above the chart.
    ControllerItem controlItem = new ControllerItem(
      this,
      new HorizontalAttachments(
        null,
        new TextItem(null, "グラフ", new HorizontalAttachments(
          null, 
          new VerticalAttachments(
            optionsPanel.getPanelItem(), 
            salesChart.getPanelItem(), 
            null
          ), 
          null
        )),
        null
      )
    );
    panelItem = controlItem;
    
 
  }
  
  @Override
  protected void bindEvents() {
    
    optionsPanel.addListener(CountChangedEvent.class, new Object() {
      @MethodAnnotation
      public void processEvent() {
        // A change of count or order builds a new report through a full refresh.
        refresh();
      }
    });

    goodsListPanel.addListener(GoodsSelectionEvent.class, new Object() {
      @MethodAnnotation
      public void processEvent(GoodsSelectionEvent e) {
        // The same event object is fired again, so outer panels such as GoodsSalesChartSpanPanel
        // can listen on this panel alone.
        fireEvent(e);
      }
    });
    
  }
  

  // ----------------------------------------------------------------------
  // Panel    
  protected RateChartPanel salesChart;
  private GoodsListPanel goodsListPanel;
  private GoodsCountPanel optionsPanel;
  protected Set<Long> candidateIds;
  protected SpanDomain timeDomain;
 
  /**
   * Null means nothing is shown. It is replaced on every successful refresh.
   */
  protected SampleChart<?, Goods> goodsResult;
  
  /**
   * Each setter refreshes at once, so setTimeDomainAndCandidates updates both values with one
   * report build.
   */
  public void setCandidates(Set<Long> candidates) {
    this.candidateIds = candidates;
    refresh();
  }
  public void setTimeDomain(SpanDomain timeDomain) {
    this.timeDomain = timeDomain;    
    refresh();
  }
  public void setTimeDomainAndCandidates(SpanDomain timeDomain, Set<Long> candidates) {
    this.timeDomain = timeDomain;
    this.candidateIds = candidates;
    refresh();
  }
  
  protected void refresh() {

    // A null or empty candidate set, or a missing span, clears the count, the list and the chart
    // instead of querying.
    if (candidateIds==null || candidateIds.size()==0 || timeDomain==null) {
      optionsPanel.setCount(0);
      goodsListPanel.setGoods(null);
      goodsResult = null;
      salesChart.setModel(null);
      return;
    }
    
    // 商品総数が変わったことを更新
    optionsPanel.setCount(candidateIds.size());
    
    // The report reads order, limit, candidates and span from the current state on each refresh.
    GoodsSalesReport creator = new GoodsSalesReport(session);
    creator.setCandidates(candidateIds);
    creator.setLowFirst(optionsPanel.isAscending());
    creator.setCount(optionsPanel.getMaxCount());
    creator.setTimeDomain(timeDomain);
    
    // 作成
    goodsResult = creator.getGoodsSalesChartModel();
    
    // グラフ作成        
    salesChart.setModel(goodsResult);
    
    // 商品リストを作成
    Goods[] goodsArray = new Goods[goodsResult.getRowCount()];
    // List position i holds the goods of model row i, so the list follows the chart's row order.
    for (int i = 0; i < goodsArray.length; i++) goodsArray[i] = goodsResult.getSample(i);
    goodsListPanel.setGoods(goodsArray);
       
  }
  
  /**
   * Puts a span selector under a sales chart panel and feeds the chart with the ids from the
   * session's latest goods selection.
   */
  public static class GoodsSalesChartSpanPanel extends BasePanel {
    
    private GoodsSalesChartPanel chartPanel;
    private SpanSelectPanel spanSelector;
    private boolean suppressing;
    
    public GoodsSalesChartSpanPanel() {
      
      addChild(chartPanel = new GoodsSalesChartPanel());
      addChild(spanSelector = new SpanSelectPanel(false));
      
      ControllerItem controlItem = new ControllerItem(
        this,
        new VerticalAttachments(
          null, 
          chartPanel.getPanelItem(), 
          spanSelector.getPanelItem()
        )
      );
      this.panelItem = controlItem;
    }
    

    @Override
    protected void bindEvents() {
      
      // The selection arrives through the event that chartPanel fires again for its inner list.
      chartPanel.addListener(GoodsSelectionEvent.class, new Object() {
        @MethodAnnotation
        public void processEvent(GoodsSelectionEvent e) {
          if (log.isTraceEnabled()) log.trace("goodsSelection ");
          // While the flag is set, goodsSelection ignores incoming events. The finally block
          // resets it even if notifySelection throws.
          suppressing = true; try {
            Goods.GoodsStore goodsStore = session.getStore(Goods.class);
            goodsStore.notifySelection(GoodsSalesChartSpanPanel.this, e.goods);
          } finally {
            suppressing = false;
          }
        }
      });

      // The initial span is set before any candidates exist, so this refresh only clears the
      // display.
      chartPanel.setTimeDomain(spanSelector.buildTimeDomain());
      
      spanSelector.addListener(SpanChangedEvent.class, new Object() {
        @MethodAnnotation
        public void processEvent() {
          // setTimeDomain refreshes the chart with the newly built span.
          chartPanel.setTimeDomain(spanSelector.buildTimeDomain());
          chartPanel.refresh();
        }
      });
      
      Goods.GoodsStore goodsStore = session.getStore(Goods.class);
      // The handler is named by the string "goodsSelection", so it must keep that name.
      goodsStore.subscribe(RecordSelectionEvent.class, this, "goodsSelection");
      RecordSelectionEvent<Goods> e = goodsStore.getLastEvent();
      // Replays the last selection, so the chart opens with goods already selected elsewhere.
      if (e != null) goodsSelection(e);            
    }
    
    @MethodAnnotation
    protected void goodsSelection(RecordSelectionEvent<Goods> e) {      
      if (suppressing) return;
      // Events delivered after disposal are dropped.
      if (isDisposed()) return;
      if (log.isTraceEnabled()) log.trace("goodsSelection"+e);
      chartPanel.setCandidates(e.getIds());
    }    
    

    /**
     * A resizable dialog titled 商品売上動向グラフ that hosts a GoodsSalesChartSpanPanel, with an initial
     * size of 300 by 400.
     */
    public static class GoodsSalesChartSpanDialog extends SizedDialog implements SizedDialog.ValueConsumer {

      protected GoodsSalesChartSpanPanel spanPanel;
      
      public GoodsSalesChartSpanDialog(Control parent) {
        this(parent, null);
      }
      
      private GoodsSalesChartSpanDialog(Control parent, DialogShell.ModalType modal) {
        super(parent, "商品売上動向グラフ", modal, true);
        setResizable(true);
        
        spanPanel = new GoodsSalesChartSpanPanel();
        new Binder().bind(content, this, new MarginItem(spanPanel.getPanelItem()));
        
        getShell().setSize(300, 400);
      }

      public void accept(Session conn) {
        // The session becomes the dialog's value and is attached to the span panel with this shell
        // before applyValue is called.
        value = conn;
        spanPanel.attach(conn, getShell());
        applyValue(conn);        
      }

      public void close(SelectionEvent e) {
        close();        
      }
      
      @Override
      protected void onDisposed() {
        super.onDisposed();
        // The span panel is disposed together with the dialog.
        spanPanel.dispose();
      }
    }
    
  }
  
  /**
   * A window whose value is the panel itself, so a caller gets the panel back through getValue.
   */
  public static class GoodsSalesChartWindow extends BasePanel.BasePanelWindow<GoodsSalesChartPanel>
    implements SizedDialog.ValueEditor {
    
    public GoodsSalesChartWindow(Control parent) {
      super(parent, "", new GoodsSalesChartPanel());
    }

    public Object getValue() {
      return getPanel();
    }    
    
  }
}
