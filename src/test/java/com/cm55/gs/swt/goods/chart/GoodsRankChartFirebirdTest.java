/*
 * Opens the sales rank window through a ChartPanelItem carrying the button's title, then fills the
 * panel with a one-day chart of two goods and two values. The first combo found in the window's
 * control tree is switched to its second entry, with its Selection listeners notified by hand, and
 * the goods list must then be ordered by that value. The sold helper builds one chart row per
 * goods, and find searches the controls depth-first.
 */
package com.cm55.gs.swt.goods.chart;

import static com.cm55.gs.db.setup.DatabaseCreatorTest.FreshDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.SampleChart;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueDefs;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.TestDisplay;
import com.cm55.gs.swt.chart.ChartPanelItem;

/**
 * 商品分類別売上集計の売上順位：ボタンの名前でウィンドウが開き、集計項目を変えると商品リストがグラフの順位に並ぶ
 * （Xvfb上で動かす）。
 */
public class GoodsRankChartFirebirdTest {

  @Test
  void rankWindowTakesItsButtonsTitleAndItsListFollowsTheChosenValue() throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("rank");
    Session session = fresh.database.getSession();
    Shell owner = TestDisplay.owner();
    try {
      Terminal.setCurrent(terminal(session, depot(session, 0, null), null));
      owner.setLayout(new FillLayout());
      // The window takes its title from this label.
      ChartPanelItem item = new ChartPanelItem("売上順位", GoodsRankChartPanel.GoodsRankChartWindow.class);
      item.createControl(owner);
      item.bindSession(session, owner);
      item.open();
      GoodsRankChartPanel panel = (GoodsRankChartPanel)item.getPanel();
      assertEquals("売上順位", panel.getShell().getText());

      // りんごは数量で、みかんは売上で上
      ValueDef quantity = new ValueDef("数量");
      ValueDef sales = new ValueDef("売上(込)");
      panel.goodsResult = new SampleChart<>("商品売上順位", new Domain<>("日", new String[] { "12/13" }), new ValueDefs(quantity, sales));
      // りんご: quantity 3, sales 660; みかん: quantity 2, sales 990, so quantity puts りんご first and
      // sales puts みかん first.
      sold(panel.goodsResult, 3, "りんご", quantity, 3, sales, 660);
      sold(panel.goodsResult, 4, "みかん", quantity, 2, sales, 990);
      panel.rankChart.setModel(panel.goodsResult);

      Combo combo = find(panel.getShell());
      // Combo.select sends no Selection event, so listeners are notified explicitly.
      combo.select(1);
      combo.notifyListeners(SWT.Selection, new Event());
      // With entry 1 chosen, みかん (990) ranks above りんご (660), shown as code：name.
      assertArrayEquals(new String[] { "4：みかん", "3：りんご" }, panel.goodsListPanel.goodsList.getItems());
    } finally {
      owner.dispose();
      session.close();
      fresh.drop();
    }
  }

  /**
   * Adds one row to the model: a goods with the given code and name carrying its quantity and
   * sales values.
   */
  private static void sold(SampleChart<String, Goods> model, int code, String name, ValueDef quantity, double count, ValueDef sales, double amount) {
    Goods goods = new Goods();
    goods.gds_code = code;
    goods.gds_name = name;
    // RowHolder is an inner class, so it is created through the model it belongs to.
    SampleChart<String, Goods>.RowHolder holder = model.new RowHolder();
    holder.setObject(goods);
    holder.addRowValue(quantity, count);
    holder.addRowValue(sales, amount);
    model.addRowHolder(holder);
  }

  /** 集計項目の選択 */
  private static Combo find(Control c) {
    // Depth-first; once a combo is found, the rest of the children are skipped, and null comes
    // back when there is none.
    if (c instanceof Combo) return (Combo)c;
    Combo found = null;
    if (c instanceof Composite) for (Control child : ((Composite)c).getChildren()) if (found == null) found = find(child);
    return found;
  }
}
