/*
 * Lists goods whose gross profit rate falls in a chosen percentage span, optionally only those
 * with a price expiry date, using a PriceStateList. The table is virtual: reset sets only the item
 * count, and fillItem builds each row on demand from the model slot at that index. The span input
 * and the expiry check each update the model and then call reset. Selecting goods notifies the
 * goods store. The buttons open the editor for the first selected goods or add every selected
 * goods id to the clipboard.
 */
package com.cm55.gs.swt.goods.pricing;

import com.cm55.gs.bl.pricing.PriceStateList;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.PriceState;
import com.cm55.gs.db.goods.PriceState.PriceStateStore;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.goods.GoodsEditPanel.GoodsEditWindow;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.span.SpanInput;
import com.cm55.gs.swt.span.SpanInputPanel;
import com.cm55.gs.swt.widget.table.DataSelectionEvent;
import com.cm55.gs.swt.widget.table.DataTable;
import com.cm55.gs.swt.widget.table.FillItemEvent;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class GrossProfitDialog extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(GrossProfitDialog.class);
  
  @Override
  protected HelpPage getHelp() {
    // Help for this panel is the page at this relative path.
    return new HelpPage("window/goods/GrossProfit.html");
  }

  private SpanInputPanel profitInput;
  private GoodsInfoPanel infoButton;
  
  public GrossProfitDialog() {
    
    // Both children are registered with addChild before their panel items are placed in the layout
    // below.
    addChild(profitInput = new SpanInputPanel("粗利率", "%"));
    addChild(infoButton = new GoodsInfoPanel());
    
    // The expiry button and the span input form the filter row above the table.
    Item2 controlItem = new ItemGroup(
        new TextItem(null, "期限あり",
          new CommandButton("expExistsCheck", "期限ありのみ（その翌日より価格変更予定）", "expExistsChecked")
        ),
        profitInput.getPanelItem()
    );
    
    // The goods info panel sits on the left, the count label in the middle, and the edit and
    // clipboard buttons on the right.
    Item2 bottomItem = new HorizontalAttachments(
        infoButton.getPanelItem(),
        new ItemGroup(new NamedLabel("countLabel", "")),
        new ItemGroup(
            new UDButton(null, "商品編集", "editGoods"),
            new UDButton(null, "クリップへ", "toClip")
        )
    );
    
    panelItem = new ControllerItem(this,
      new VerticalAttachments(
        controlItem,
        new Bind("goodsTable", DataTable.class),
        bottomItem
      )
    );
  }
  
  @Override
  protected void setup() {    
    PriceStateStore stateStore = session.getStore(PriceState.class);
    
    // Span changes are routed by name to profitChanged.
    profitInput.addListener(SpanInput.ChangeEvent.class, this, "profitChanged");
    
    goodsTable.setMultiSelect(true);
    // Seven columns are added, and their order must match the seven strings built in fillItem.
    goodsTable
      .addColumn("コード", 70, 2)
      .addColumn("商品名", 300, 0)
      .addColumn("メーカー", 100, 0)
      .addColumn("JAN", 100, 2)
      .addColumn("粗利", 70, 2)
      .addColumn("期限", 70, 0)
      .addColumn("実在庫", 70, 2)
    ;
    
    goodsTable.addListener(DataSelectionEvent.class, this, "selectionChanged");
    // The table asks fillItem for each row's text by index, which is how the virtual table gets
    // its content.
    goodsTable.addListener(FillItemEvent.class, this, "fillItem");
    
    countLabel.setAlignment(SWT.RIGHT);
    
    // The model is built last and reset is called at once, so the table and count show the model's
    // initial contents.
    grossModel = new PriceStateList(session);
    reset();
  }
  
  @FieldMarker
  public Button expExistsCheck;
  
  @FieldMarker
  public DataTable goodsTable;
  
  @FieldMarker
  public Label2 countLabel;
  
  private PriceStateList grossModel;
  
  /** リストをリセットします。 */
  protected void reset() {
    int count = grossModel.getSlotCount();    
    // Only the count is set. redraw makes the table request rows again through fillItem, so cells
    // reflect the model after a filter change.
    goodsTable.setItemCount(count);
    goodsTable.redraw();
    countLabel.setText(count + " 件");
  }
  
  @MethodAnnotation
  protected void fillItem(FillItemEvent e) {
    // Each row is filled from one slot: goods fields, the gross profit rounded to a whole percent
    // (23.6 shows as "24 %"), a blank when pst_exp_date is null, and the slot's stock.
    Goods goods = goodsAt(e.index);
    PriceState state = stateAt(e.index);
    e.item.setText(new String[] {
      goods.gds_code + "", goods.getFullName(), goods.getMakerName(),
      goods.getJanString(),
      Math.round(state.pst_gross_profit) + " %",
      state.pst_exp_date == null ? "" : state.pst_exp_date.toString(),
      grossModel.getSlot(e.index).getStock() + ""
    });
  }
  
  private final void noOp() {
  }
  
  /**
   * 指定位置の商品を返します。
   */
  protected Goods goodsAt(int row) {
    // Rows map one to one onto model slots by index.
    return grossModel.getSlot(row).getGoods();
  }
  
  /**
   * 指定位置の価格状態を返します。
   */
  protected PriceState stateAt(int row) {
    return grossModel.getSlot(row).getPriceState();
  }
  
  @MethodAnnotation
  public void profitChanged(SpanInput.ChangeEvent e) {
    // The current span is read from the input rather than from the event, and handed to the model
    // before the table is resized.
    IntSpan span = profitInput.getSpan();
    if (logger.isTraceEnabled()) logger.trace("profitChanged "+span);
    grossModel.setSpan(span);
    reset();
  }
  
  @MethodAnnotation
  public void expExistsChecked(SelectionEvent e) {
    // The button's selected state becomes the model's expiry filter.
    grossModel.setExpiryRequired(expExistsCheck.getSelection());
    reset();
  }
  
  /**
   * 商品選択が変化した場合
   */
  @MethodAnnotation
  protected void selectionChanged() {
    // Only the first selected index is reported, and nothing is sent when the selection is empty.
    int[] selections = goodsTable.getSelectionIndices();
    if (selections.length == 0) {
      return;
    }
    Goods goods = goodsAt(selections[0]);
    GoodsStore goodsStore = session.getStore(Goods.class);
    // The goods store is told about the selection so that listeners on goods selection can follow
    // it.
    goodsStore.notifySelection(null, goods);
  }

  /**
   * 商品編集
   */
  @MethodAnnotation
  public void editGoods(SelectionEvent e) {
    int[] selections = goodsTable.getSelectionIndices();
    if (selections.length == 0) {
      return;
    }
    // The editor opens for the first selected goods by its f_id, and no selection means no editor.
    new GoodsEditWindow(getShell()).edit(session, goodsAt(selections[0]).f_id);
  }
  
  /**
   * クリップへ
   */
  @MethodAnnotation
  public void toClip(SelectionEvent e) {
    // Every selected row's goods id is collected in selection order. With no selection an empty
    // array is passed to the clipboard.
    int [] selections = goodsTable.getSelectionIndices();
    Long[] ids = new Long[selections.length];
    for (int i = 0; i < ids.length; i++) ids[i] = goodsAt(selections[i]).f_id;
    GoodsClipboard.getInstance().addGoods(session, ids);
  }
  
  /**
   * Creates this panel under the title "粗利チェック".
   */
  public static class GrossProfitDialogCreator extends PanelFactory<GrossProfitDialog> {
    public GrossProfitDialogCreator(Control control) {
      super(control, "粗利チェック", new GrossProfitDialog());
    }
  }  
}
