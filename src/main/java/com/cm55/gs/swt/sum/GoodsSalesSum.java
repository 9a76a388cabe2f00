/*
 * Goods-classification sales summary that adds a goods-info button, sales-trend and ranking chart
 * launchers and a time-span selector to the base summary layout. The constructor registers these
 * children and hands the extra item to setup with a HandlerGoodsPanel. load subscribes to span
 * changes and to tree-node selection, and each event refreshes both charts. A refresh needs a
 * model, an open chart panel, a span domain and at least one selected node. It feeds the first
 * node's item ids to the chart as candidates. A goods selection inside a chart is sent on as a
 * changed-record notice through the goods store.
 */
package com.cm55.gs.swt.sum;

import com.cm55.gs.bl.chart.Domain.SpanDomain;
import com.cm55.gs.bl.sales.SessionDomain;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.chart.ChartPanelItem;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.goods.chart.GoodsListPanel;
import com.cm55.gs.swt.goods.chart.GoodsRankChartPanel;
import com.cm55.gs.swt.goods.chart.GoodsSalesChartPanel;
import com.cm55.gs.swt.goods.chart.SpanSelectPanel;
import com.cm55.gs.swt.goods.detail.HandlerGoodsPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.tree.TreeNodeSelectPanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.TextItem;
import com.cm55.ui.LeftAligned;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.widgets.Control;

/**
 * 商品分類別売上集計
 *
 */
public class GoodsSalesSum extends SalesSumBase {

  // ロガ
  private static final Logger log = LogFactory2.getLogger(GoodsSalesSum.class);

  /** 商品情報パネル */
  private GoodsInfoPanel infoButton;

  /** 売上動向 */
  private ChartPanelItem upTrendPanel;

  /** 順位 */
  private ChartPanelItem rankPanel;

  /** グラフの期間 */
  private SpanSelectPanel spanPanel;

  @Override
  protected HelpPage helpPage() {
    return new HelpPage("window/counting/GoodsTreeSalesSum.html");
  }

  public static class GoodsSalesSumFactory extends BasePanel.PanelFactory<GoodsSalesSum> {
    public GoodsSalesSumFactory(Control parentControl) {
      super(parentControl, "商品分類別売上集計", new GoodsSalesSum());
    }
    @Override
    public void prepare(Session session) {
      // The panel is attached before its model is set and before open, the same order as the
      // customer version.
      panel.attach(session, getShell());
      panel.setModel(new SessionDomain(session));
      open(session);
    }
  }

  public GoodsSalesSum() {
    // Each child is added and kept in a field before the layout is built, because the layout uses
    // their getItem results.
    addChild(infoButton = new GoodsInfoPanel());
    // Each chart launcher's refresh hook sends it back to the matching refresh method of this
    // panel.
    addChild(upTrendPanel = new ChartPanelItem(
      "売上動向", GoodsSalesChartPanel.GoodsSalesChartWindow.class) {
      @Override
      protected void onRefresh() {
        refreshUpTrend();
      }
    });

    addChild(rankPanel = new ChartPanelItem(
      "売上順位", GoodsRankChartPanel.GoodsRankChartWindow.class) {
      @Override
      protected void onRefresh() {
        refreshRank();
      }
    });

    addChild(spanPanel = new SpanSelectPanel(false));

    // A titled group with the three buttons aligned left, the span selector beside them and no
    // right item.
    Item2 additional =
      new ControllerItem(this,
      new TextItem(null, "商品情報",
      new BorderAttachments.HorizontalAttachments(
      new LeftAligned(
      new ItemGroup(new Item2[] {
        infoButton.getItem(), upTrendPanel.getItem(), rankPanel.getItem()
      })), spanPanel.getPanelItem(), null)));

    // Unlike CustomerSalesSum, the goods panel and extra item are given through setup after the
    // children exist.
    setup(new HandlerGoodsPanel(), additional);
  }

  @Override
  protected void load() {
    // The base loading runs before the listeners below are registered.
    super.load();

    // A span change can alter both the trend and the rank, so both are refreshed.
    spanPanel.addListener(SpanSelectPanel.SpanChangedEvent.class, new Object() {
      @MethodAnnotation
      public void processEvent(SpanSelectPanel.SpanChangedEvent e0) {
        if (log.isTraceEnabled()) log.trace("TimeSpan changed");
        refreshUpTrend();
        refreshRank();
      }
    });

    // A different classification node changes the candidate goods, so both charts refresh.
    nodeSelectPanel.addListener(TreeNodeSelectPanel.NodeSelectionEvent.class, new Object() {
      @MethodAnnotation
      public void processEvent(TreeNodeSelectPanel.NodeSelectionEvent e1) {
        if (log.isTraceEnabled()) log.trace("node selection changed");
        refreshUpTrend();
        refreshRank();
      }
    });
  }

  private void refreshUpTrend() {
    if (model == null) return;
    GoodsSalesChartPanel panel = (GoodsSalesChartPanel) upTrendPanel.getPanel();
    // Returns when the launcher holds no chart panel.
    if (panel == null) return;

    // Chart goods selections are routed to goodsSelection by method name.
    panel.listen(GoodsListPanel.GoodsSelectionEvent.class, this, "goodsSelection");

    SpanDomain domain = spanPanel.buildTimeDomain();
    ClassTree.Node[] nodes = nodeSelectPanel.getSelectedNodes();

    // Without a span or a selected node there is nothing to chart; when several nodes are
    // selected, only nodes[0] supplies candidates.
    if (domain == null || nodes.length <= 0) return;

    panel.setTimeDomainAndCandidates(domain, nodes[0].getAllItemIds());
  }

  /**
   * Same steps as refreshUpTrend, applied to the ranking chart.
   */
  private void refreshRank() {
    if (model == null) return;
    GoodsRankChartPanel panel = (GoodsRankChartPanel) rankPanel.getPanel();
    if (panel == null) return;

    panel.listen(GoodsListPanel.GoodsSelectionEvent.class, this, "goodsSelection");

    SpanDomain domain = spanPanel.buildTimeDomain();
    ClassTree.Node[] nodes = nodeSelectPanel.getSelectedNodes();

    if (domain == null || nodes.length <= 0) return;

    panel.setTimeDomainAndCandidates(domain, nodes[0].getAllItemIds());
  }

  // ////////////////////////////////////////////////////////////////////////
  //
  // 商品選択
  //
  // ////////////////////////////////////////////////////////////////////////

  @MethodAnnotation
  public void goodsSelection(GoodsListPanel.GoodsSelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("goodsSelection ... " + e.goods.getFullName());
    // Announces the chosen goods as a changed record through the goods store, with this panel as
    // the source, so other listeners of that store can react.
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getFinder(Goods.class);
    goodsStore.fireChangedRecord(this, e.goods);
  }
}
