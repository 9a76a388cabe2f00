/*
 * Record panel for the prices of one goods record, holding a GoodsPricePanel that does the actual
 * display and editing. Editor builds the panel in non-editor mode and is what GoodsPriceDialog
 * shows on its own; PriceTab builds it in editor mode as view-only for use inside the goods
 * editor. In both, refreshView hands the current record to the price panel, and in PriceTab
 * buildResult passes the write on to that panel.
 */
package com.cm55.gs.swt.goodsprice;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.SizedDialog.ValueConsumer;
import com.cm55.gs.swt.goods.select.GoodsRecordPanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.lock.RecordPanel.RecordResult;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;

// 商品単体の価格編集パネル //////////////////////////////////////////////////////////////////////////
public abstract class GoodsPriceEditorBase extends RecordPanel<Goods> {
  private static final Log log = LogFactory.getLog(GoodsPriceEditorBase.class);
  /**
   * Set by each subclass constructor and registered there as a child panel before its item is
   * created.
   */
  protected GoodsPricePanel priceEditor;

  /**
   * 商品価格編集パネルを初期化します。
   * @param editorMode
   */
  public GoodsPriceEditorBase(boolean editorMode) {
    super(Goods.class, editorMode);
  }
  
  // 商品単体編集パネル /////////////////////////////////////////////////////////////
  public static class Editor extends GoodsPriceEditorBase {
    public Editor() {
      super(false);
      // The price panel is added as a child before its item is built, and that item becomes the
      // whole content of this panel.
      addChild(priceEditor = new GoodsPricePanel(false));
      Item2 priceItem = priceEditor.createItem();
      panelItem = new ControllerItem(this, priceItem);
    }
    @Override protected void initControls() {
      super.initControls();
    }
    @Override protected void refreshView() {
      if (log.isTraceEnabled()) log.trace("Editor.setupControls");
      // Each refresh gives the price panel the record currently held by this record panel.
      priceEditor.setGoods(record);
    }
  }
  
  // 商品単体編集ダイアログ /////////////////////////////////////////////////////////////
  public static class GoodsPriceDialog extends GoodsRecordPanel implements ValueConsumer {
    public GoodsPriceDialog(Control pc) {
      // Shows an Editor inside a goods record dialog titled for goods prices.
      super(pc, "商品価格", new Editor());
    }
  }
  
  public static class PriceTab extends GoodsPriceEditorBase {
    public PriceTab() {
      super(true);
      // Editor mode for both, so the goods editor's price tab can be edited; past prices are hidden.
      addChild(priceEditor = new GoodsPricePanel(true).setViewOnly(true));
      Item2 priceItem = priceEditor.createItem();
      panelItem = new ControllerItem(this, priceItem);
    }
    @Override protected void refreshView() {
      if (log.isTraceEnabled()) log.trace("Editor.setupControls");
      priceEditor.setGoods(record);
    }
    @Override
    public RecordResult buildResult() {
      
      // The price panel writes the edited prices; this tab returns null as its own result.
      priceEditor.buildResult();
      
      return null;
    }
  }
  
}
