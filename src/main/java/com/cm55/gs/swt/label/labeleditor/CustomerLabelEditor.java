/*
 * Builds the customer label design screen: a label design editor at top left, a customer picker at
 * bottom left and a preview on the right. Both child panels fire selection events. The handlers
 * store the latest design or customer and call reset. reset renders the design's layout against a
 * model built from the customer, or shows a message while either choice is missing. Closing the
 * page through its factory saves every design.
 */
package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.label.CustomerLabelDesigns;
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
 * 顧客ラベルエディタ
 * <p>
 * 顧客ラベルの設計を行う。
 * </p>
 * <p>
 * 左上はラベル設計エディタ、左下はテストデータとしての顧客選択リストであり、
 * 右側に、それらから生成されるプレビューを表示する。
 * </p>
 */
public class CustomerLabelEditor extends BasePanel {

   private static final Logger log = LogFactory2.getLogger(CustomerLabelEditor.class);

   @Override
   protected HelpPage getHelpPage() {
      return new HelpPage("window/setting/CustomerLabelList.html");
   }

   // 顧客選択パネル
   private CustomerSelectionPanel customerPanel;

   // ラベルデザインの編集
      private LabelDesignEditor<CustomerLabelDesigns> designs;

   // プレビュー・パネル
   private LabelPreviewPanel previewPanel;

   /**
    * コンストラクタ
    */
   public CustomerLabelEditor() {
      // 顧客ラベルのデザインエディタ
      add(designs = new LabelDesignEditor<>(CustomerLabelDesigns.class));

      // 顧客選択パネル
      add(customerPanel = new CustomerSelectionPanel());

      // The preview panel receives content only from reset, as a rendered tree or an error
      // message.
      add(previewPanel = new LabelPreviewPanel());

      // 水平アレンジメント
      Item2 reportGroup = new TextItem(null, "ラベル設計", designs.toItem());
      Item2 dataGroup = new TextItem(null, "テストデータ", customerPanel.toItem());
      // The preview sits as the middle item of a vertical attachment that has no top or bottom
      // item.
      Item2 previewGroup = new TextItem(null, "プレビュー", new VerticalAttachments(null, previewPanel.toItem(), null));

      // The left column splits its height 50/50 between the design editor and the test data list,
      // and the two columns share the width 50/50.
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

   /**
    * イベントを捕捉する
    * <pre>{@code
    * - LabelDesignSelectedEvent .. ラベル設計が選択されたイベント
    * - CustomerSelectedEvent ...... 顧客が選択されたイベント
    * }</pre>
    */
   @Override
   protected void setup() {
      // ラベルデザイン選択がなされたイベントを捕捉
      designs.listen(LabelDesignEditor.LabelDesignSelectedEvent.class, this, "testEvent");
      // 顧客選択がなされたイベントを捕捉
      customerPanel.listen(CustomerSelectionPanel.CustomerSelectedEvent.class, this, "CustomerSelection");
   }

   /**
    * Both selections stay null until the first event and go back to null when a child panel
    * reports that nothing is selected.
    */
   private LabelDesign selectedDesign;
   private Customer selectedCustomer;

   /**
    * 別のテスト設計が選択された場合は、プレビューを作成する
    * @param event イベントオブジェクト
    */
   @MethodAnnotation
   public void testEvent(LabelDesignEditor.LabelDesignSelectedEvent event) {
      if (log.isTraceEnabled()) log.trace("test");
      // This is null when the design editor has no selection or its text is being edited, which
      // makes reset show the message instead of a preview.
      selectedDesign = event.design;
      reset();
   }

   /**
    * 顧客が選択された場合は、プレビューを生成する
    * @param event イベントオブジェクト
    */
   @MethodAnnotation
   public void CustomerSelection(CustomerSelectionPanel.CustomerSelectedEvent event) {
      // This is null when the grid row is deselected.
      selectedCustomer = event.customer;
      reset();
   }

   /**
    * ラベルデザイン選択、ラベルデータ選択の両者が揃ってなければならない
    */
   private void reset() {
      // A preview needs both a design and a customer, so a null in either field shows the message
      // and leaves rendering out.
      if (selectedDesign == null || selectedCustomer == null) {
         previewPanel.setErrorMessage("ラベル設計が存在しないか、あるいはテストデータ指定がありません。\nラベル設計編集中の場合は「検証」ボタンをクリックしてください。");
         return;
      }

      // ラベル定義と画像を取得
      Layout renderer = selectedDesign.getLayout();

      // A new source is created for each preview from this panel's session, and getModel gets null
      // as its extra data.
      CustomerLabelSource modelGetter = new CustomerLabelSource(session);
      // The model is looked up by the customer's f_id, not by the code shown in the grid.
      Object model = modelGetter.getModel(selectedCustomer.f_id,null);
      RenderingTree data = renderer.render(model);
      previewPanel.preview(data);
   }

   /**
    * 保存する
    */
   private void save() {
      // designs.save first copies the edit area into the selected design, then stores the whole
      // design collection.
      designs.save();
   }

   
   public static class CustomerLabelEditorPage extends PanelFactory<CustomerLabelEditor> {
      public CustomerLabelEditorPage(Control parent) {
         // Each page builds its own editor instance.
         super(parent, "顧客ラベル編集", new CustomerLabelEditor());
      }

      @Override protected void onClose() {
         // The base close logic runs first, then the designs are saved, so closing the page keeps
         // edits without a separate save action.
         super.onClose();
         panel.save();
      }

   }

}
