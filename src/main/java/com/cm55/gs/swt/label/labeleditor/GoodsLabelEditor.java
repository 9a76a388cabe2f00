/*
 * Builds the goods label design screen: a label design editor at top left, a goods picker at
 * bottom left and a preview on the right. The design editor and the goods panel each fire a
 * selection event. The handlers keep the latest design and goods and call reset. reset renders the
 * design's layout against a model built from the goods, or shows a message when either is missing.
 * The page factory saves all designs when the page closes.
 */
package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.label.GoodsLabelDesigns;
import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.db.label.Layout;
import com.cm55.gs.db.label.RenderingTree;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.TextItem;
import com.cm55.ui.Layouts.VerticalAttachments;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.widgets.Control;

/**
 * 商品ラベルエディタ
 * <p>
 * 商品ラベルの設計を行う。
 * </p>
 * <p>
 * 左上はラベル設計エディタ、左下はテストデータとしての商品選択リストであり、
 * 右側に、それらから生成されるプレビューを表示する。
 * </p>
 */
public class GoodsLabelEditor extends BasePanel {

   private static final Logger log = LogFactory2.getLogger(GoodsLabelEditor.class);

   @Override
   protected HelpPage getHelpPage() {
      return new HelpPage("window/setting/GoodsLabelList.html");
   }

   // 商品選択パネル
   private GoodsSelectionPanel goodsPanel;

   // ラベルデザインの編集
   private LabelDesignEditor<GoodsLabelDesigns> goodsDesigns;

   // プレビュー・パネル
   private LabelPreviewPanel previewPanel;

   /**
    * コンストラクタ
    */
   public GoodsLabelEditor() {
      // 商品ラベルのデザインエディタ
      add(goodsDesigns = new LabelDesignEditor<>(GoodsLabelDesigns.class));

      // 商品選択パネル
      add(goodsPanel = new GoodsSelectionPanel());

      // The preview panel gets content only from reset.
      add(previewPanel = new LabelPreviewPanel());

      // 水平アレンジメント
      Item2 reportGroup = new TextItem(null, "ラベル設計", goodsDesigns.toItem());
      Item2 dataGroup = new TextItem(null, "テストデータ", goodsPanel.toItem());
      Item2 previewGroup = new TextItem(null, "プレビュー", new VerticalAttachments(null, previewPanel.toItem(), null));

      // Left column: design editor over test data at 50/50 height. The left column and the preview
      // share the width 50/50.
      Item2 item = new WeightedColumnGroup(
         new Item2[] {
            new WeightedRowGroup(
               new Item2[] {reportGroup, dataGroup},
               new int[] {50,50}
            ),
            previewGroup
         },
         new int[] {50, 50}
      );

      panelItem = new ControllerItem(this, item);
   }

   @Override
   protected void setup() {
      // ラベルデザイン選択がなされたイベントを捕捉
      goodsDesigns.listen(LabelDesignEditor.LabelDesignSelectedEvent.class, this, "testEvent");
      // 商品選択がなされたイベントを捕捉
      goodsPanel.listen(GoodsSelectionPanel.GoodsSelectedEvent.class, this, "goodsSelection");
   }

   /**
    * These stay null until the first event and return to null when a child panel reports no
    * selection.
    */
   private LabelDesign selectedDesign;
   private Goods selectedGoods;

   /**
    * 別のテスト設計が選択された場合は、プレビューを作成する
    * @param event イベントオブジェクト
    */
   @MethodAnnotation
   public void testEvent(LabelDesignEditor.LabelDesignSelectedEvent event) {
      if (log.isTraceEnabled()) log.trace("test");
      // The design is null while the editor has no selection or unverified edits, and reset then
      // shows the message.
      selectedDesign = event.design;
      reset();
   }

   /**
    * 商品が選択された場合は、プレビューを生成する
    * @param event イベントオブジェクト
    */
   @MethodAnnotation
   public void goodsSelection(GoodsSelectionPanel.GoodsSelectedEvent event) {
      // This is null when the grid selection is cleared.
      selectedGoods = event.goods;
      reset();
   }

   /**
    * ラベルデザイン選択、ラベルデータ選択の両者が揃ってなければならない
    */
   private void reset() {
      // Rendering needs both a design and goods, so the message is shown while either is null.
      if (selectedDesign == null || selectedGoods == null) {
         previewPanel.setErrorMessage("ラベル設計が存在しないか、あるいはテストデータ指定がありません。\nラベル設計編集中の場合は「検証」ボタンをクリックしてください。");
         return;
      }

      // ラベル定義と画像を取得
      Layout renderer = selectedDesign.getLayout();

      // A new source is created on each call from this panel's session, and the extra data passed
      // to getModel is null.
      GoodsLabelSource modelGetter = new GoodsLabelSource(session);
      // The model is keyed by the goods' f_id.
      Object model = modelGetter.getModel(selectedGoods.f_id, null);
      RenderingTree data = renderer.render(model);
      // The tree rendered from the layout replaces the preview content.
      previewPanel.preview(data);
   }

   /**
    * 保存する
    */
   private void save() {
      // Copies pending edit text into the selected design, then stores the full design collection.
      goodsDesigns.save();
   }

   public static class GoodsLabelEditorPage extends PanelFactory<GoodsLabelEditor> {
      public GoodsLabelEditorPage(Control parent) {
         // Each page creates its own editor.
         super(parent, "商品ラベル編集", new GoodsLabelEditor());
      }

      @Override protected void onClose() {
         // The base close runs before the save, so edits are kept when the page closes.
         super.onClose();
         panel.save();
      }

   }

}
