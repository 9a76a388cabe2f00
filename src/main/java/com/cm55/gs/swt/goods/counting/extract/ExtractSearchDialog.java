/*
 * Window that pairs a GoodsCountingPanel of filter conditions with a grid of the goods that pass
 * them. setUp loads the matching goods by id and listens for filter changes; the grid is reloaded
 * only when a change alters values or needs a re-sort. Clicking a row in either column fires a
 * change event on the goods store with that record's id. Subclasses use the protected constructor
 * to set their own title.
 */
package com.cm55.gs.swt.goods.counting.extract;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.bl.filter.FilterList;
import com.cm55.gs.swt.goods.counting.GoodsCountingPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl2;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.widgets.Control;

/**
 * 抽出検索ウィンドウ。条件で商品を抽出して一覧し、行をクリックするとその商品を選択として通知する
 * （商品ストアの選択イベント。商品分類ツリー等がそれに従う）。
 */
public class ExtractSearchDialog extends BasePanel.PanelFactory<ExtractSearchDialog.ExtractSearchPanel> {

  public ExtractSearchDialog(Control parent) {
    this(parent, "抽出検索");
  }

  protected ExtractSearchDialog(Control parent, String title) {
    super(parent, title, new ExtractSearchPanel());
    // The shell is given a fixed size of 700 by 450.
    getShell().setSize(700, 450);
  }

  /** 抽出条件と抽出された商品の一覧 */
  public static class ExtractSearchPanel extends BasePanel {

    /**
     * Child panel added in the constructor; its filter list decides which goods appear in the
     * grid.
     */
    protected GoodsCountingPanel countingPanel;

    /** 抽出された商品のグリッド */
    @FieldMarker
    public GridControl2 goodsGrid;

    protected GoodsStore goodsStore;

    /** 抽出された商品 */
    protected Goods[] goods = new Goods[0];

    public ExtractSearchPanel() {
      addChild(countingPanel = new GoodsCountingPanel());
      panelItem = new ControllerItem(this, new BorderAttachments.Horizontal(
        countingPanel.getPanelItem(),
        new TextItem(null, "抽出商品", new Bind("goodsGrid", GridControl2.class)),
        null));
    }

    public GoodsCountingPanel getCountingPanel() {
      return countingPanel;
    }

    /** 抽出された商品のID */
    public Long[] getGoodsIds() {
      return countingPanel.getGoodsIds();
    }

    @Override
    protected void setUp() {
      goodsStore = session.getStore(Goods.class);
      goodsGrid.setColumns(new Column[] {
        new Column("コード", "12345678") {
          @Override
          protected String getCellText(int row) {
            return "" + goods[row].gds_code;
          }
          @Override
          protected void onRowClicked(int row) {
            // Both columns fire the same event, so clicking anywhere in a row selects that record.
            goodsStore.fireChanged(ExtractSearchPanel.this, goods[row].f_id);
          }
        },
        new Column("商品名", null) {
          @Override
          protected String getCellText(int row) {
            return goods[row].getFullName();
          }
          @Override
          protected void onRowClicked(int row) {
            goodsStore.fireChanged(ExtractSearchPanel.this, goods[row].f_id);
          }
        }
      });
      // The listener is added before the first load, so every later condition change can refresh
      // the grid.
      countingPanel.getFilterList().addListener(FilterList.ChangeEvent.class, this, "filterChanged");
      goods = goodsStore.selectByIds(null, getGoodsIds());
      goodsGrid.setRowCount(goods.length);
    }

    @MethodAnnotation
    public void filterChanged(FilterList.ChangeEvent e) {
      // Change events that neither alter values nor need a re-sort leave the list as it is.
      if (!e.valueChanged && !e.resortNeeded) return;
      goods = goodsStore.selectByIds(null, getGoodsIds());
      goodsGrid.setRowCount(goods.length);
      goodsGrid.redraw();
    }
  }
}
