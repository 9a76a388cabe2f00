/*
 * Lists goods as "code：full name" lines in the order they were given, fires a GoodsSelectionEvent
 * when a line is picked, and offers a button that adds the ids of all listed goods to the shared
 * goods clipboard. goodsArray always holds the array last passed to setGoods, and it runs parallel
 * to the list rows. Because of that, a selection index maps straight to a Goods, and the clipboard
 * gets the same goods the user sees.
 */
package com.cm55.gs.swt.goods.chart;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.SelectList;
import com.cm55.ui.SelectList.SelectionInfo;
import com.cm55.ui.UDButton;
import com.cm55.ui.RightAligned;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 商品リストパネル。
 * <p>
 * Goodsの配列をセットすること。セットすると、その配列が持つ順番で表示がなされる。
 * イベントが登録される。
 *
 */
public class GoodsListPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(GoodsListPanel.class);
  
  public GoodsListPanel() {
    ControllerItem controlItem = new ControllerItem(
      this,
      new VerticalAttachments(
        null, 
        new Bind("goodsList", SelectList.class),
        new RightAligned(new UDButton("toClipButton", "ｸﾘｯﾌﾟヘ", "toClip"))
    ));
    
    this.panelItem = controlItem;
  }
  
  @FieldMarker public SelectList goodsList;
  @FieldMarker public Button toClipButton;
 
  /**
   * Starts empty rather than null, so the selection handler and toClip can index the array and
   * read its length before setGoods is first called.
   */
  private Goods[] goodsArray = new Goods[0];
  
  @Override
  protected void bindEvents() {
    
    goodsList.addListener(SelectionInfo.class, new Object() {
      @MethodAnnotation
      public void processEvent(SelectionInfo e) {
        if (log.isTraceEnabled()) log.trace("selection "+e.index);
        // A negative index means nothing is selected (setGoods clears the selection with -1), so
        // no event is fired.
        if (e.index < 0) return;
        // The index is valid only because the list rows were built from this same array in the
        // same order.
        fireEvent(new GoodsSelectionEvent(goodsArray[e.index]));
      }
    });
    
    // The button stays disabled until setGoods supplies at least one goods.
    toClipButton.setEnabled(false);
  }
  
  /**
   * 商品リストをセットする。
   * @param goodsArray 商品配列。nullの場合は空とする
   */
  public void setGoods(Goods[] goodsArray) {
    
    // Null is normalized to an empty array, so later length checks and lookups need no null test.
    if (goodsArray == null) goodsArray = new Goods[0];
    
    this.goodsArray = goodsArray;
    
    // The old selection is cleared before the items are replaced, so no selection is carried over
    // onto the new rows.
    goodsList.select(-1);
    goodsList.setItems(
      new ArrayConverter<Goods, String>(String.class) {
        @Override
        public String convert(Goods t) {
          return t.gds_code+"："+t.getFullName();
        }
      }.convertToArray(goodsArray)  
    );
    
    // For example, an empty result disables the button and three goods enable it.
    toClipButton.setEnabled(goodsArray.length > 0);   
  }       
  
  @MethodAnnotation
  public void toClip(SelectionEvent e) {
    // An empty list returns without touching the clipboard.
    if (goodsArray.length == 0) return;
    
    // Each listed goods is converted to its f_id, in display order, and the ids are added to the
    // clipboard for the current session.
    GoodsClipboard.getInstance().addIds(session, new ArrayConverter<Goods, Long>(Long.class) {
      @Override
      public Long convert(Goods t) {
        return t.f_id;
      }
    }.convertToArray(goodsArray));
    
  }
  
  /**
   * Carries the goods the user picked. The constructor is private, so only this panel creates the
   * event.
   */
  public class GoodsSelectionEvent {
    public final Goods goods;
    private GoodsSelectionEvent(Goods goods) {
      this.goods = goods;
    }
  }
}
