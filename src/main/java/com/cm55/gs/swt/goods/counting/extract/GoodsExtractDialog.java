/*
 * Dialog around a GoodsCountingPanel that returns the ids of goods matching the chosen conditions,
 * or null when it is cancelled.
 */
package com.cm55.gs.swt.goods.counting.extract;

import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.goods.counting.GoodsCountingPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.SwtUtils;

import org.eclipse.swt.widgets.Control;

/**
 * 商品抽出ダイアログ。条件を指定して商品を抽出し、ＯＫでその商品のIDを返す。キャンセルではnull。
 */
public class GoodsExtractDialog extends BasePanel.InputResultDialog<GoodsCountingPanel, Object, Long[]> {

  public GoodsExtractDialog(Control parent) {
    super(parent, "商品抽出", new GoodsCountingPanel());
    getShell().setSize(400, 450);
  }

  /** 抽出された商品が無ければ閉じない */
  @Override
  protected Long[] getOutput() {
    Long[] ids = panel.getGoodsIds();
    // With no matching goods, a notice is shown and null is returned in place of an empty array.
    if (ids.length == 0) {
      SwtUtils.showNotice(getShell(), "抽出された商品がありません");
      return null;
    }
    return ids;
  }

  /** 抽出した商品のID。キャンセルされればnull */
  public Long[] selectGoodsIds(Session session) {
    return showDialog(session);
  }

  /** {@link #selectGoodsIds(Session)}と同じ */
  public Long[] selectGoods(Session session) {
    return showDialog(session);
  }
}
