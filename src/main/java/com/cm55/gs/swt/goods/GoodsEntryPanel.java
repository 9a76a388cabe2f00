/*
 * Turns typed codes, or a pick from the goods selection window, into a GoodsEntryEvent. Text
 * changes from the search field go to codeEntered, which looks the code up with findGoods and then
 * either clears the field and fires the event, or shows a notice and selects the text for
 * retyping. The selection handler created in initialize routes picked goods to the same entry
 * method.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.search.SearchText;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 商品入力パネル。
 * 商品コードかJANコードを入力してリターン、または「商品選択」ウインドウから選ぶと
 * {@link GoodsEntryEvent}を通知する。
 */
public class GoodsEntryPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(GoodsEntryPanel.class);

  /** コード入力 */
  @FieldMarker public SearchText codeText;

  /** 商品選択ボタン */
  @FieldMarker public Button selectButton;

  /** 商品選択ウインドウのハンドラ */
  private GoodsSelectPanel.GoodsSelectHandler selectHandler;

  public GoodsEntryPanel() {
    panelItem = new ControllerItem(this, new ItemList(new Item2[] {
      new Bind("codeText", SearchText.class),
      new UDButton("selectButton", "商品選択", "selectGoods")
    }));
  }

  @Override
  protected void initialize() {
    // Listener dispatch is by the method name codeEntered.
    codeText.addListener(SearchText.TextChangedEvent.class, this, "codeEntered");
    selectHandler = new GoodsSelectPanel.GoodsSelectHandler() {
      @Override
      protected void onGoodsSelected(Goods goods) {
        entry(goods);
      }
    };
  }

  /** コード入力欄にフォーカスする */
  public void setFocus() {
    codeText.setFocus();
  }

  /** コードが入力された */
  @MethodAnnotation
  public void codeEntered(SearchText.TextChangedEvent e) {
    // A null or blank entry is ignored without a notice.
    String text = e.text == null ? "" : e.text.trim();
    if (text.length() == 0) return;
    Goods goods = findGoods(text);
    if (goods == null) {
      SwtUtils.showNotice(getShell(), "商品がありません：" + text);
      // The text stays selected so the next keystrokes replace it.
      codeText.selectAll();
      return;
    }
    // The field is cleared before the event fires so it is ready for the next code.
    codeText.setText("");
    entry(goods);
  }

  /**
   * 入力文字列から商品を探す。
   * 8桁以上の数字はJANコード、それより短い数字は商品コードとして探す。
   */
  protected Goods findGoods(String text) {
    Goods.GoodsStore store = session.getStore(Goods.class);
    // Any non-digit, such as a sign or an inner space left after trimming, means no goods is
    // found.
    if (!text.matches("[0-9]+")) return null;
    // Length picks the lookup: 49012345 with 8 digits searches by JAN, while 1234 searches by
    // goods code.
    if (text.length() >= 8) {
      Goods[] found = store.findByJan(text);
      // With several goods on one JAN the first is taken.
      return found.length == 0 ? null : found[0];
    }
    // At most 7 digits reach here, which always fits an Integer, so valueOf cannot overflow.
    return store.findByCode(Integer.valueOf(text));
  }

  /** 商品選択ウインドウを開く */
  @MethodAnnotation
  public void selectGoods(SelectionEvent e) {
    // The chosen goods comes back through the handler's onGoodsSelected, not as the result of this
    // call.
    selectHandler.select(getShell(), session, null);
  }

  /** 商品が入力された */
  protected void entry(Goods goods) {
    if (log.isTraceEnabled()) log.trace("entry " + goods);
    fireEvent(new GoodsEntryEvent(goods));
  }

  /**
   * 商品入力イベント
   */
  public static class GoodsEntryEvent {
    public final Goods goods;
    public GoodsEntryEvent(Goods goods) {
      this.goods = goods;
    }
  }
}
