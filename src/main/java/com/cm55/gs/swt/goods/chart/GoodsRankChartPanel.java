/*
 * Combines a panel of count and order options, a ranking chart and a goods list. Whenever the
 * candidate ids, the time span or the options change, refresh builds a new ranking model through
 * GoodsRankingReport and gives it to the chart. The list then shows the goods behind whichever
 * chart rows are chosen. A goods picked in the list is fired again from this panel. Nested classes
 * wrap the panel as a window, and pair it with a span selector that follows the session's
 * goods-selection events; a resizable dialog hosts that pair.
 */
package com.cm55.gs.swt.goods.chart;

import com.cm55.gs.bl.chart.SampleChart;
import com.cm55.gs.bl.chart.SampleChart.RowHolder;
import com.cm55.gs.bl.chart.Domain.SpanDomain;
import com.cm55.gs.bl.sales.GoodsRankingReport;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.RecordSelectionEvent;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.chart.RankChartPanel;
import com.cm55.gs.swt.chart.RankChartPanel.SelectionChangedEvent;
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
import com.cm55.util.ArrayConverter;
import com.cm55.util.MethodAnnotation;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 商品売上順位グラフと商品リストのパネル。
 */
public class GoodsRankChartPanel extends BasePanel {
  private static final Log log = LogFactory.getLog(GoodsRankChartPanel.class);
  
  // ----------------------------------------------------------------------
  // Construction
  
  /**
   * コンストラクタ。
   */
  public GoodsRankChartPanel() {
    
    // 商品リスト
    addChild(goodsListPanel = new GoodsListPanel());
    
    // ランキングチャート
    addChild(rankChart = new RankChartPanel(goodsListPanel.getPanelItem()));
    
    // 表示順、表示数設定
    addChild(optionsPanel = new GoodsCountPanel());
    // The goods list is not placed here because its layout item was handed to RankChartPanel, so
    // this layout only stacks the options above the chart.
    ControllerItem controlItem = new ControllerItem(
      this,
      new HorizontalAttachments(
        null,
        new TextItem(null, "グラフ", new HorizontalAttachments(
          null, 
          new VerticalAttachments(
            optionsPanel.getPanelItem(), 
            rankChart.getPanelItem(), 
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
    
    // A change of count or order runs a full refresh, which builds a new report rather than
    // reusing the current model.
    optionsPanel.addListener(CountChangedEvent.class, new Object() {
      @MethodAnnotation
      public void processEvent() {
        refresh();
      }
    });

    goodsListPanel.addListener(GoodsSelectionEvent.class, new Object() {
      @MethodAnnotation
      public void processEvent(GoodsSelectionEvent e) {
        // The same event object is fired again, so outer code can listen on this panel without
        // reaching into the list panel.
        fireEvent(e);
      }
    });
    
    // ランクチャートの選択内容が変化した
    rankChart.addListener(SelectionChangedEvent.class, new Object() {
      @MethodAnnotation
      public void processEvent() {
        // A change in chart selection only rebuilds the list from the existing model; no report is
        // built.
        updateGoodsList();
      }
    });
    
  }
  

  // ----------------------------------------------------------------------
  // Panel    
  protected RankChartPanel<String, Goods> rankChart;
  protected GoodsListPanel goodsListPanel;
  protected GoodsCountPanel optionsPanel;
  
  /**
   * refresh needs this and a non-empty candidateIds before it builds anything.
   */
  protected SpanDomain timeDomain;
  protected Set<Long> candidateIds;
 
  /**
   * Null means nothing is shown; updateGoodsList checks for null to decide whether to clear the
   * list.
   */
  protected SampleChart<String, Goods> goodsResult;
  
  /**
   * Each setter refreshes at once, so setTimeDomainAndCandidates changes both values with a single
   * report build instead of two.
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


    // A null or empty candidate set, or a missing span, clears the count, the chart and the list
    // instead of building a report.
    if (candidateIds==null || candidateIds.size()==0 || timeDomain==null) {
      goodsResult = null;
      optionsPanel.setCount(0);
      rankChart.setModel(null);
      updateGoodsList();
      return;
    }
    
    // The label shows the number of candidates, not the number of charted rows; for example, 40
    // candidates with a maximum of 5 shows "40 件".
    optionsPanel.setCount(candidateIds.size());
    
    GoodsRankingReport creator = new GoodsRankingReport(session);
    // Order and row limit are read from the options panel on every refresh, so the report always
    // uses the current settings.
    creator.setLowFirst(optionsPanel.isAscending());
    creator.setCount(optionsPanel.getMaxCount());
    creator.setCandidates(candidateIds);
    creator.setTimeDomain(timeDomain);
    goodsResult = creator.buildModel();
    goodsResult.prepare();
    rankChart.setModel(goodsResult);       
    updateGoodsList();
    
  }
  
  private void updateGoodsList() {
    if (goodsResult == null) {
      goodsListPanel.setGoods(null);
      return;
    }     
    // Only the rows chosen in the chart reach the list. The cast to Goods relies on the model rows
    // carrying Goods objects, which the Goods type parameter of goodsResult declares.
    RowHolder[] chosens = rankChart.getChosenHolders();
    Goods[] chosenGoods = new ArrayConverter<RowHolder, Goods>(Goods.class) {
      @Override
      public Goods convert(RowHolder t) {
        return (Goods) t.getObject();
      }
    }.convertToArray(chosens);
    goodsListPanel.setGoods(chosenGoods);
  }
  
  /**
   * A window whose value is the panel itself, so a caller gets the panel back through getValue.
   */
  public static class GoodsRankChartWindow extends BasePanel.BasePanelWindow<GoodsRankChartPanel>
    implements SizedDialog.ValueEditor {
    
    public GoodsRankChartWindow(Control parent) {
      super(parent, "", new GoodsRankChartPanel());
    }

    public Object getValue() {
      return getPanel();
    }    
    
  }
  
  /**
   * Puts a span selector under a rank chart panel and feeds the chart with the ids from the
   * session's latest goods selection.
   */
  public static class GoodsRankChartSpanPanel extends BasePanel {
    
    private GoodsRankChartPanel rankPanel;
    private SpanSelectPanel spanSelector;
    /**
     * This flag is true only while this panel publishes a goods selection to the store, and
     * goodsSelection ignores any event that arrives during that time.
     */
    private boolean suppressing;
    
    public GoodsRankChartSpanPanel() {
      
      addChild(rankPanel = new GoodsRankChartPanel());
      addChild(spanSelector = new SpanSelectPanel(false));
      
      ControllerItem controlItem = new ControllerItem(
        this,
        new VerticalAttachments(
          null, 
          rankPanel.getPanelItem(), 
          spanSelector.getPanelItem()
        )
      );
      this.panelItem = controlItem;
    }
    
    @Override
    protected void bindEvents() {
      // The initial span is set before any candidates exist, so this first refresh only clears the
      // display.
      rankPanel.setTimeDomain(spanSelector.buildTimeDomain());
      spanSelector.addListener(SpanChangedEvent.class, new Object() {
        @MethodAnnotation
        public void processEvent() {
          rankPanel.setTimeDomain(spanSelector.buildTimeDomain());
        }
      });
      // Listens on the inner list panel directly through its protected field, not on rankPanel's
      // re-fired event.
      rankPanel.goodsListPanel.addListener(GoodsSelectionEvent.class, new Object() {
        @MethodAnnotation
        public void processEvent(GoodsSelectionEvent e) {
          // Resetting the flag in finally means a failure in notifySelection cannot leave later
          // selections blocked.
          suppressing = true; try {
            Goods.GoodsStore goodsStore = session.getStore(Goods.class);
            goodsStore.notifySelection(GoodsRankChartSpanPanel.this, e.goods);
          } finally {
            suppressing = false;
          }
        }
      });
      Goods.GoodsStore goodsStore = session.getStore(Goods.class);
      // The handler is named by the string "goodsSelection", so renaming that method breaks the
      // subscription.
      goodsStore.subscribe(RecordSelectionEvent.class, this, "goodsSelection");
      // Replays the store's last selection, so a newly opened panel at once shows the goods
      // already selected elsewhere.
      RecordSelectionEvent<Goods> e = goodsStore.getLastEvent();
      if (e != null) goodsSelection(e);      
      
      
    }
    
    @MethodAnnotation
    protected void goodsSelection(RecordSelectionEvent<Goods> e) {      
      if (suppressing) return;
      // Events can still arrive after disposal, and in that case they are dropped.
      if (isDisposed()) return;
      rankPanel.setCandidates(e.getIds());
    }    
    

    /**
     * A resizable dialog titled 商品売上順位グラフ that hosts a GoodsRankChartSpanPanel, with an initial
     * size of 300 by 400.
     */
    public static class GoodsRankChartSpanDialog extends SizedDialog implements SizedDialog.ValueConsumer {

      protected GoodsRankChartSpanPanel spanPanel;
      
      public GoodsRankChartSpanDialog(Control parent) {
        this(parent, null);
      }
      
      private GoodsRankChartSpanDialog(Control parent, DialogShell.ModalType modal) {
        super(parent, "商品売上順位グラフ", modal, true);
        setResizable(true);
        
        spanPanel = new GoodsRankChartSpanPanel();
        new Binder().bind(content, this, new MarginItem(spanPanel.getPanelItem()));
        
        getShell().setSize(300, 400);
      }

      public void accept(Session conn) {
        // The session becomes the dialog's value and is attached to the span panel together with
        // this dialog's shell before applyValue is called.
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
        // The span panel is disposed together with the dialog, and goodsSelection checks
        // isDisposed for any event delivered after this.
        spanPanel.dispose();
      }
    }
    
  }
  
}
