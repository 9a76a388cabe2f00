package com.cm55.gs.swt.goods.discontinued;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.Item2;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.widgets.Control;

/**
 * 商品コード初期値設定。
 * 次に発行される商品コードを決める。既に使われているコードより小さくはできない。
 */
public class GoodsCodeInitPanel extends BasePanel {

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/setting/GoodsCodeInit.html");
  }

  @FieldMarker
  public EditBase valueEdit;

  public GoodsCodeInitPanel() {
    Item2 item = new TextItem(null, "商品コードの初期値を決めてください", new Bind("valueEdit", EditBase.class));
    panelItem = new ControllerItem(this, item);
  }

  /**
   * Returns true only when the next goods code became exactly the entered value; null means the
   * input was rejected or could not be applied.
   */
  public Boolean applyInitialValue() {
    int initialValue = valueEdit.getInt();
    // Zero, negative, or unparsed entries that come back below 1 are refused before the store is
    // touched.
    if (initialValue < 1) {
      SwtUtils.showNotice(getShell(), "初期値は１以上でなければいけません");
      return null;
    }
    GoodsStore store = session.getStore(Goods.class);
    // The counter may not go below a code that is already used, nor move backwards.
    Integer used = session.queryValue("select max(gds_code) from gs_goods");
    // The registered value is one below the wanted one, so the next code issued should be the
    // entered value. For example, an entry of 1000 registers 999.
    int lastUsed = initialValue - 1;
    // If a code at or above the entry is already in use, the highest used code is registered
    // instead. For example, an entry of 500 with 850 in use registers 850, and the result cannot
    // equal 500.
    if (used != null && used > lastUsed) lastUsed = used;
    int finalValue = store.registerUsedCode(lastUsed);
    // Success means the store's next code is exactly the entry. Any other value is reported to the
    // user and null is returned.
    if (finalValue == initialValue) {
      SwtUtils.showAlert(getShell(), initialValue + " に設定されました。");
      return true;
    }
    SwtUtils.showNotice(getShell(), "設定できません。次の値は " + finalValue + " です");
    return null;
  }

  public static class GoodsCodeDialog extends BaseDialog<GoodsCodeInitPanel, Boolean> {
    public GoodsCodeDialog(Control parent) {
      super(parent, "商品コード初期値設定", new GoodsCodeInitPanel());
      getShell().pack();
      // The dialog keeps its packed size rather than any bounds saved earlier.
      skipBounds = true;
    }

    @Override
    protected Boolean getOutput() {
      return panel.applyInitialValue();
    }
  }
}
