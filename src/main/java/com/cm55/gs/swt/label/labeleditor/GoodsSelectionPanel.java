/*
 * Lets the user pick test goods for the label preview. Goods can be typed into the entry panel one
 * at a time or pasted in bulk from the goods clipboard, and both are appended to goodsList, which
 * the grid shows by row index. Selecting a row makes those goods current in the session's goods
 * store and fires GoodsSelectedEvent. A deselection fires the event with null. Each button or
 * entry action returns keyboard focus to the entry panel in a finally block, so focus comes back
 * even when the action throws.
 */
package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel.GoodsEntryEvent;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Layouts.HorizontalAttachments;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.UDButton;
import com.cm55.ui.Layouts.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;

/**
 * 商品選択パネル
 * <p>
 * 商品ラベルエディタ用の商品を選択する
 * </p>
 *
 */
public class GoodsSelectionPanel extends BasePanel {

   private static final Logger log = LogFactory2.getLogger(GoodsSelectionPanel.class);

   // 商品一覧
   @FieldMarker public GridControl2 dataGrid;

   // 商品情報ボタン
   private GoodsInfoPanel infoButton;

   // 商品エントリ・パネル
   private GoodsEntryPanel entryPanel;

   /**
    * This list backs the grid: row i shows goodsList.get(i). It keeps duplicates, and its size
    * must equal the grid's row count.
    */
   private List<Goods>goodsList = new ArrayList<>();

   public GoodsSelectionPanel() {

      // 商品情報ボタン
      add(infoButton = new GoodsInfoPanel());

      // 商品選択
      add(entryPanel = new GoodsEntryPanel());

      // それらを水平配置
      Item2 item =
         new VerticalAttachments(null,
            new Bind("dataGrid", GridControl2.class),
            new HorizontalAttachments(
               infoButton.toItem(),
               entryPanel.toItem(),
               new ItemGroup(new Item2[] {
                  new UDButton(null, "ｸﾘｯﾌﾟ取得","getClip"),
                  new UDButton(null, "クリア", "clear")
               })
            )
         );

      this.panelItem = new ControllerItem(this, item);
   }

   @Override
   protected void setup() {
      dataGrid.setHeaderVisible(true);

      // 商品コードと名称・規格
      dataGrid.setColumns(
         new Column[] {
            new NumberColumn("ｺｰﾄﾞ", "1234567890") {
               @Override
               protected Number getNumber(int row) {
                  // The code column shows gds_code.
                  return goodsList.get(row).gds_code;
               }
            },
            new Column("名称･規格", null) {
               @Override
               protected String getCellText(int row) {
                  // The name column shows getFullName(), which is wider than the bare name.
                  return goodsList.get(row).getFullName();
               }
            }
         }
      );

      // アイテム選択イベントを捕捉
      dataGrid.addListener(GridSelectionEvent.class, this, "goodsSelection");

      // 商品が直接エントリされた場合を捕捉
      entryPanel.listen(GoodsEntryEvent.class, this, "goodsEntry");
   }

   /**
    * 商品が選択された
    *
    * @param event
    */
   @MethodAnnotation
   public void goodsSelection(GridSelectionEvent event) {

      // A negative row means the selection was cleared.
      int row = dataGrid.getSelectedRow();

      if (row < 0) {
         // 選択解除された
         fire(new GoodsSelectedEvent(null));
         return;
      }

      // The index is in range because every list change also sets the grid row count to the list
      // size.
      Goods goods = goodsList.get(row);

      Goods.GoodsStore tableModel = session.getStore(Goods.class);
      // Makes the goods the store's current record, with this panel as the source.
      tableModel.setCurrent(this, goods);

      fire(new GoodsSelectedEvent(goods));
   }

   /**
    * 直接のエントリから商品が選択された
    *
    * @param event
    */
   @MethodAnnotation
   public void goodsEntry(GoodsEntryEvent event) {
      try {
         // Entering the same goods twice adds a second row.
         goodsList.add(event.goods);
         dataGrid.setRowCount(goodsList.size());
         // Selects the new last row: after a third entry the list holds 3 and row 2 is selected.
         dataGrid.setSelection(goodsList.size() - 1, 0);
      } finally {
         // Focus goes back to the entry panel so the next code can be typed at once.
         entryPanel.setFocus();
      }
   }

   /**
    * クリップボードから商品が取得（貼り付け）された
    *
    * @param event
    */
   @MethodAnnotation
   public void getClip(SelectionEvent event) {
      try {
         // This local array shadows the field, so the field is reached through this.goodsList
         // below.
         Goods[] goodsList = GoodsClipboard.getInstance().readGoods(session);
         this.goodsList.addAll(Arrays.asList(goodsList));
         dataGrid.setRowCount(this.goodsList.size());
         // Selects the last pasted item. If the list stays empty the index is -1, which means no
         // selection.
         dataGrid.setSelection(this.goodsList.size() - 1, 0);

      } finally {
         entryPanel.setFocus();
      }
   }

   /**
    * クリア
    *
    * @param event
    */
   @MethodAnnotation
   public void clear(SelectionEvent event) {
      try {
         // The list is replaced, and the column callbacks read the field, so they see the new
         // empty list.
         goodsList = new ArrayList<>();
         dataGrid.setRowCount(0);
         // -1 removes the selection.
         dataGrid.setSelection(-1, 0);
      } finally {
         entryPanel.setFocus();
      }
   }

   /**
    * A private constructor means only this panel fires the event. Null goods means no selection.
    */
   public class GoodsSelectedEvent {
      public final Goods goods;
      private GoodsSelectedEvent(Goods goods) {
         this.goods = goods;
      }
   }

}
