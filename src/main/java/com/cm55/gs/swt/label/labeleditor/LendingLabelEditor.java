/*
 * Editor for lending-item labels. A label design editor and a test-data picker are stacked in the
 * left half, with a preview in the right half. Selecting a design or a test item updates the
 * matching field and re-renders the preview, which needs both to be set. The holder saves the
 * design panel's state whenever it reloads or closes.
 */
package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.db.label.Layout;
import com.cm55.gs.db.label.LendingLabelDesigns;
import com.cm55.gs.db.lend.LendIndiv;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.widgets.Control;

/**
 * 貸出品ラベル編集
 *
 */
public class LendingLabelEditor extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(LendingLabelEditor.class);

  private LabelDesignEditor<LendingLabelDesigns> designPanel;
  private DataPanel dataPanel;
  private LabelPreviewPanel previewPanel;

  private LabelDesign labelDesign;
  private LendIndiv selectedGoods;

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/setting/LendingLabelList.html");
  }

  /**
   * コンストラクタ
   *
   */
  public LendingLabelEditor() {

    addPanel(designPanel = new LabelDesignEditor<LendingLabelDesigns>(LendingLabelDesigns.class));
    addPanel(dataPanel = new DataPanel());
    addPanel(previewPanel = new LabelPreviewPanel());

    Item2 reportItem = new TextItem(null, "ラベル設計", designPanel.getItem());
    Item2 dataItem = new TextItem(null, "テストデータ", dataPanel.getItem());
    Item2 previewItem = new TextItem(null, "プレビュー", new BorderAttachments.VerticalAttachments(null, previewPanel.getItem(), null));

    panelItem = new ControllerItem(this, 
        new WeightedColumnGroup(
          new Item2[] {
            new WeightedRowGroup(new Item2[] {reportItem, dataItem},new int[] {50,50}),
            previewItem
          },
          new int[] {50,50}
    ));
  }

  /**
   * Handlers are given by name as strings, so testEvent and goodsSelection must keep these exact
   * names for the preview to update.
   */
  @Override
  protected void bindEvents() {
    designPanel.addListener(
      LabelDesignEditor.LabelDesignSelectedEvent.class, this, "testEvent");
    dataPanel.addListener(
      DataPanel.GoodsSelectedEvent.class, this, "goodsSelection");
  }

  @MethodAnnotation
  public void testEvent(LabelDesignEditor.LabelDesignSelectedEvent e) {
    if (log.isTraceEnabled()) log.trace("test");
    labelDesign = e.design;
    reset();
  }

  @MethodAnnotation
  public void goodsSelection(DataPanel.GoodsSelectedEvent e) {
    selectedGoods = e.goods;
    reset();
  }

  /**
   * Until both a design and a test item have arrived, the preview shows an instruction message
   * instead. Otherwise the design's layout renders the model that LabelDataProvider builds for the
   * selected item's f_id, with null as the second argument.
   */
  private void reset() {

    if (labelDesign == null || selectedGoods == null) {
      previewPanel.setErrorMessage("ラベル設計が存在しないか、あるいはテストデータ指定がありません。\nラベル設計編集中の場合は「検証」ボタンをクリックしてください。");
      return;
    }

    Layout renderer = labelDesign.getLayout();
    LabelDataProvider modelGetter = new LabelDataProvider(context);
    previewPanel.preview(renderer.render(modelGetter.getModel(selectedGoods.f_id, null)));
  }

  /**
   * Runs on holder reload and on close, and only saves the design panel's current state.
   */
  private void reloadDesigns() {
    designPanel.save();
  }

  /**
   * パネル
   *
   */
  public static class LendingLabelEditorHolder extends BasePanel.PanelFactory<LendingLabelEditor>{
    public LendingLabelEditorHolder(Control composite) {
      super(composite, "貸出品ラベル編集", new LendingLabelEditor());
    }
    /**
     * The base reload runs first, and then the design panel is saved.
     */
    @Override
    protected void reload() {
      super.reload();
      panel.reloadDesigns();
    }
    /** 閉じる時も、商品・顧客ラベルの編集と同じく設計を保存する */
    @Override
    protected void onClose() {
      super.onClose();
      panel.reloadDesigns();
    }
  }

}
