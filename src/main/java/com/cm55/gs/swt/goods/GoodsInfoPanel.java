/*
 * Keeps a single Info button tied to the goods store's selection events. Each RecordSelectionEvent
 * sets the remembered goods, or clears it when the selection is not unique, and enables the button
 * to match. Pressing the button opens the info dialog for the remembered goods.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.RecordSelectionEvent;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 商品情報ボタン。
 * 商品ストアで選択された（fireChangedRecord()された）最後の商品を覚えておき、ボタンが押されると
 * その商品の情報ダイアログを開く。
 */
public class GoodsInfoPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(GoodsInfoPanel.class);

  /** 商品情報ボタン */
  @FieldMarker public Button infoButton;

  /** 最後に選択された商品。無ければnull */
  private Goods goods;

  public GoodsInfoPanel() {
    panelItem = new ControllerItem(this, new UDButton("infoButton", "商品情報", "showInfo"));
  }

  @Override
  protected void initialize() {
    // Starts disabled because no goods has been selected yet.
    infoButton.setEnabled(false);
    // Events come from the session's goods store, which may still fire after the button is
    // disposed; goodsSelected checks for that.
    session.getStore(Goods.class).addNamedListener(RecordSelectionEvent.class, this, "goodsSelected");
  }

  /** ボタン部分のアイテム */
  public Item2 getButtonItem() {
    return panelItem;
  }

  /** 画面に組み込むアイテム（ボタン一つ）。getButtonItemと同じ */
  public Item2 getPanel() {
    return panelItem;
  }

  /** 現在の商品 */
  public Goods getGoods() {
    return goods;
  }

  /** 商品ストアで商品が選択された */
  @MethodAnnotation
  public void goodsSelected(RecordSelectionEvent<Goods> e) {
    // Goods selections from any panel are followed; a selection of several goods clears the
    // button.
    goods = e.isUnique() ? e.getRecord() : null;
    if (log.isTraceEnabled()) log.trace("goodsSelected " + goods);
    // The remembered goods is updated even when the button is gone; only the widget update is
    // skipped.
    if (infoButton.isDisposed()) return;
    infoButton.setEnabled(goods != null);
  }

  /** 商品情報を表示する */
  @MethodAnnotation
  public void showInfo(SelectionEvent e) {
    if (goods == null) return;
    // The dialog is opened with the button as its parent control.
    new GoodsEditPanel.GoodsInfoDialog(infoButton).showRecord(session, goods);
  }
}
