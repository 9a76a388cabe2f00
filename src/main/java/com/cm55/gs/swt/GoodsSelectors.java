/*
 * Panel for picking one product. AltGoodsSelector shows the chosen product's code and full name in
 * a label. "選択" picks a product through the search dialog, and the optional "無し" clears the
 * choice. Every change goes through select, but only the two button handlers pass byUser true and
 * post GoodsSelected. setValue and setGoods update the display without posting.
 */
package com.cm55.gs.swt;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.goods.GoodsSearchPanel.GoodsSearchDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

/**
 * 商品を一つ選ぶパネル。
 */
public class GoodsSelectors {

  /** 商品が選ばれた（nullは「無し」） */
  public static class GoodsSelected {
    public final Goods goods;

    public GoodsSelected(Goods goods) {
      this.goods = goods;
    }
  }

  /**
   * 「選択」で商品検索ダイアログから商品を選び、withNone なら「無し」で外す。選ばれた商品をコードと名前で表示する。
   * 選択は{@link #select(Goods, boolean)}を通る。画面はこれを上書きして、利用者の選択を断れる。
   */
  public static class AltGoodsSelector extends BasePanel {

    @FieldMarker
    public Label2 goodsLabel;

    @FieldMarker
    public Button selectButton;

    @FieldMarker
    public Button noneButton;

    protected Goods goods;

    public AltGoodsSelector(String title) {
      this(title, false);
    }

    public AltGoodsSelector(String title, boolean withNone) {
      // When withNone is false the group holds null instead of the "無し" button; the code checks
      // noneButton for null before using it.
      Item2 item = new ItemGroup(new Item2[] {
        new NamedLabel("goodsLabel", ""),
        new UDButton("selectButton", "選択", "selectGoods"),
        withNone? new UDButton("noneButton", "無し", "clearGoods"):null
      });
      // A non-null title wraps the group in a titled item; with null the group is shown bare.
      if (title != null) item = new TextItem(null, title, item);
      panelItem = new ControllerItem(this, item);
    }

    public Goods getValue() {
      return goods;
    }

    public Goods getGoods() {
      return goods;
    }

    /** 商品を表示する。知らせない */
    public void setValue(Goods value) {
      select(value, false);
    }

    public void setGoods(Goods value) {
      setValue(value);
    }

    /** 商品を選ぶ。byUser なら利用者の選択で、{@link GoodsSelected}を送る */
    protected void select(Goods value, boolean byUser) {
      goods = value;
      refreshView();
      if (byUser) post(new GoodsSelected(value));
    }

    @Override
    protected void refreshView() {
      // The label may not exist yet or may already be disposed when this runs, so the update is
      // skipped then.
      if (goodsLabel == null || goodsLabel.isDisposed()) return;
      // Product code 123 with full name N shows as "123：N"; no product shows an empty label.
      goodsLabel.setText(goods == null? "":goods.gds_code + "：" + goods.getFullName());
    }

    @Override
    protected void initialize() {
      refreshView();
    }

    @Override
    protected void updateEnabled() {
      if (selectButton != null && !selectButton.isDisposed()) selectButton.setEnabled(enabled);
      if (noneButton != null && !noneButton.isDisposed()) noneButton.setEnabled(enabled);
    }

    @MethodAnnotation
    public void selectGoods(SelectionEvent e) {
      Goods picked = new GoodsSearchDialog(getShell()).select(session);
      // A cancelled search returns null and leaves the current product unchanged; only "無し" clears
      // it.
      if (picked == null) return;
      select(picked, true);
    }

    @MethodAnnotation
    public void clearGoods(SelectionEvent e) {
      // Posts GoodsSelected with null goods, which listeners read as "無し".
      select(null, true);
    }
  }
}
