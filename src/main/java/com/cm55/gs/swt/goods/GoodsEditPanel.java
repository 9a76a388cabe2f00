/*
 * Builds a tabbed goods panel whose six child panels each show one part of a Goods record.
 * Subclasses supply the children through create(), which the constructor calls before it wires the
 * tabs. setRecord hands the record to every tab once the base class accepts it. The selected tab
 * index is kept in a per-terminal Setting: initControls restores it, tabChanged updates it in
 * memory, and the two dialogs store it through saveSetting when they close. The editable variant
 * collects the tabs' edits in buildResult, while the other variant only builds different panel
 * classes.
 */
package com.cm55.gs.swt.goods;

import com.cm55.ui.MultiChoiceDefinition;
import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.goodsprice.GoodsPriceEditorBase;
import com.cm55.gs.swt.inventory.StockPanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.sum.CountingSpanSumPanel;
import com.cm55.gs.swt.usercolumn.GoodsRecordClasses.GoodsEditSource;
import com.cm55.gs.swt.usercolumn.GoodsRecordClasses.GoodsListSource;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.util.Bean;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;

/**
 * 商品編集パネル。
 * 商品の基本情報、画像その他のタブを持つ。
 */
public abstract class GoodsEditPanel extends RecordPanel<Goods> {

  @FieldMarker
  public TabFolder tabFolder;
  
  protected GoodsBasePanel basicTab;
  
  protected StockPanel stockTab;
  
  protected GoodsPriceEditorBase priceTab;
  
  protected GoodsImagePanel imageTab;
  
  protected RecordPanel<Goods> userColumnTab;
  
  protected CountingSpanSumPanel summaryTab;
  
  @SuppressWarnings("serial")
  protected GoodsEditPanel(boolean editorMode) {
    super(Goods.class, editorMode);
    
    // create() runs inside the superclass constructor, before panelItem is built, because the tab
    // definitions below read each tab field. A subclass must assign all six fields there, and
    // cannot rely on its own field initializers, which have not run yet.
    create();

    // The six tab labels and the six child panel items are paired by position, so reordering one
    // list means reordering the other.
    panelItem = new ControllerItem(this,
      new MultiChoiceDefinition("tabFolder",
        new String[] { "基本情報", "在庫情報", "価格情報", "商品画像", "ユーザ列", "集計値" },
        "tabChanged",
        new Item2[] {
          basicTab.getPanelItem(),
          stockTab.getPanelItem(),
          priceTab.getPanelItem(),
          imageTab.getPanelItem(),
          userColumnTab.getPanelItem(),
          summaryTab.getPanelItem()}));
  }
  
  protected abstract void create();

  @Bean 
  public static class Setting implements Serializable {
  private static final long serialVersionUID = 1L;
    public int tabIndex;
  }
  private Setting setting;
  
  @Override
  protected void initControls() {
    // The Setting is read per terminal through the session, so each terminal reopens on its own
    // last tab.
    setting = TerminalPreference.getForCurrentTerminal(session, Setting.class);
    // A negative stored index becomes 0, and a stored index above the tab count is lowered to that
    // count.
    int i = Math.max(0, setting.tabIndex);
    i = Math.min(tabFolder.getItemCount(), i);
    tabFolder.setSelection(i);
  }
  
  /**
   * 商品を各タブに設定する
   */
  @Override
  public boolean setRecord(Goods rec) {
    // If the base class rejects the record, no tab is touched and false is returned.
    if (!super.setRecord(rec)) return false;
    basicTab.setRecord(rec);
    stockTab.setRecord(rec);
    priceTab.setRecord(rec);
    imageTab.setRecord(rec);
    userColumnTab.setRecord(rec);
    summaryTab.setRecord(rec);
    return true;   
  }

  @Override
  protected void refreshView() {}
  
  /**
   * The selection is recorded only in memory; it reaches the terminal preference when saveSetting
   * runs on close.
   */
  @MethodAnnotation public void tabChanged(SelectionEvent e) {
    setting.tabIndex = tabFolder.getSelectionIndex(); 
  }
  
  /**
   * 設定を保存する
   */
  public void saveSetting() {
    TerminalPreference.setForCurrentTerminal(session, setting);
  }
  
  public static class NewGoodsEditPanel extends GoodsEditPanel {
    
    public NewGoodsEditPanel() {
      super(true);
    }

    @Override
    protected HelpPage getHelp() {
      return new HelpPage("window/common/GoodsEdit.html");
    }

    @Override
    protected void create() {
      // Each child has its events suppressed and is cast back to its field type, because
      // setSuppressEvents returns a wider type.
      addChildPanel(basicTab = (GoodsBasePanel)new GoodsBasePanel.GoodsEditPanel().setSuppressEvents(true));
      addChildPanel(stockTab = (StockPanel)new StockPanel.StockEditPanel().setSuppressEvents(true));
      addChildPanel(priceTab = (GoodsPriceEditorBase)new GoodsPriceEditorBase.PriceTab().setSuppressEvents(true));
      addChildPanel(imageTab = (GoodsImagePanel)new GoodsImagePanel.GoodsImageEditPanel().setSuppressEvents(true));
      addChildPanel(userColumnTab = new GoodsEditSource().setSuppressEvents(true));
      addChildPanel(summaryTab = (CountingSpanSumPanel)new CountingSpanSumPanel().setSuppressEvents(true));
    }
    
    /**
     * Each editable tab writes its edits into the shared record first, and then the record's id is
     * reported. The summary tab is not asked.
     */
    @Override
    public RecordResult buildResult() {
      // 各タブの情報をgoodsにセット
      basicTab.buildResult();
      stockTab.buildResult();
      priceTab.buildResult();
      userColumnTab.buildResult();
      imageTab.buildResult();
      return new ExistingRecordResult(record.f_id);
    }

  }
  
  public static class ExistingGoodsEditPanel extends GoodsEditPanel {
    
    public ExistingGoodsEditPanel() {
      super(false);
    }

    @Override
    protected void create() {
      // Builds the tabs from different panel classes than the editable variant, and leaves their
      // events unsuppressed.
      addChildPanel(basicTab = new GoodsBasePanel.GoodsLabelPanel());
      addChildPanel(stockTab = new StockPanel.StockViewPanel());
      addChildPanel(priceTab = new GoodsPriceEditorBase.Editor());
      addChildPanel(imageTab = new GoodsImagePanel.GoodsImageViewPanel());
      addChildPanel(userColumnTab = new GoodsListSource());
      addChildPanel(summaryTab = new CountingSpanSumPanel());
    }
  }
  
  public static class GoodsEditWindow extends RecordEditDialog<NewGoodsEditPanel> {

    public GoodsEditWindow(Control parentControl) {
      super(parentControl, "商品編集", new NewGoodsEditPanel());
    }

    @Override
    protected void onClose() {
      // The tab choice is saved before the base close logic runs.
      editPanel.saveSetting();
      super.onClose();
    }
  }
  
  public static class GoodsInfoDialog extends RecordViewDialog<Goods> {
    
    public GoodsInfoDialog(Control parentControl) {
      this(parentControl, false);
    }
    
    public GoodsInfoDialog(Control parentControl, boolean closeOnEscape) {
      super(parentControl, "商品情報", new ExistingGoodsEditPanel());
      setCloseOnEscape(closeOnEscape);  
    }
        
    @Override
    protected void onClose() {
      ((GoodsEditPanel)panel).saveSetting();
      super.onClose();
    }
  }
}
