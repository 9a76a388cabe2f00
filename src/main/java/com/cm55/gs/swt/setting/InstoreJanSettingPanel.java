/*
 * Edits the in-store JAN code rules held in the Preference store. The constructor lays out five
 * labelled groups, and the names it gives to Bind, MethodItem, NamedLabel and CommandButton match
 * the @FieldMarker fields below. load() reads the InstoreJan record, keeps its six rules, copies
 * their values into those controls and hooks letter edits to letterModified(). save() pushes each
 * control's text back into its rule and persists the record through the same store. load() must
 * run before letterModified() or save(), because both use the store and rule fields that only
 * load() assigns; the nested dialog returns save()'s result from verify().
 */
package com.cm55.gs.swt.setting;

import com.cm55.ui.TextInput;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.TextItem;
import com.cm55.ui.Item2;
import com.cm55.ui.MethodItem;
import com.cm55.ui.CommandButton;
import com.cm55.ui.LabelItem;
import com.cm55.ui.Label2;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemList;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.orm.ConflictException;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * インストアJANコードを設定する。
 * <p>
 */
public class InstoreJanSettingPanel extends BasePanel {

  private static final Logger LOG = LogFactory2.getLogger(InstoreJanSettingPanel.class);
  
  /**
   * The names of these fields match the strings in the constructor's layout, such as "goodsText"
   * or "nonpluSpinner", so renaming one side alone breaks the pairing.
   */
  @FieldMarker public TextInput goodsText; // 商品ラベル
  
  @FieldMarker public TextInput nonpluText; // NP
  @FieldMarker public Spinner nonpluSpinner; // NP
  
  @FieldMarker public TextInput letterText; // 英字
  @FieldMarker public Label2 letterMapping; // 英字
  
  @FieldMarker public TextInput customerText; // 顧客ラベル
  @FieldMarker public Button showCustomerCheck; // 顧客ラベル
  
  @FieldMarker public TextInput receiptText; // 領収書
  
  @FieldMarker public TextInput lendingText; // 貸出品
  
  /**
   * Assigned in load() and reused by save() to write janSetting back.
   */
  private Preference.PreferenceStore store;
  
  /** インストアJAN設定 */
  private InstoreJan janSetting;
  
  /**
   * These rules are held between load() and save(); save() calls their setters with the current
   * field texts.
   */
  private InstoreJan.PrefixRule goodsRule; // 商品
  private InstoreJan.NonPluRule nonpluRule; // NON-PLU
  private InstoreJan.PrefixRule customerRule; // 顧客
  private InstoreJan.PrefixRule receiptRule; // 領収証
  private InstoreJan.LetterRule letterRule;
  private InstoreJan.PrefixRule lendingRule;

  @Override
  protected com.cm55.gs.help.HelpPage getHelpPage() {
    return new com.cm55.gs.help.HelpPage("window/setting/InstoreJan.html");
  }

  public InstoreJanSettingPanel() {

    // The last row shows letterMapping, which letterModified() refreshes while the letter text is
    // being typed.
    Item2 janItem = new TextItem(null, "商品ラベル", new PairedGroup(
      new NamedLabel(null, "インストアコード開始"), new Bind("goodsText", TextInput.class),
      new NamedLabel(null, "内部価格記号"), new Bind("letterText", TextInput.class),
      new LabelItem(null, "数字・記号対応"), new NamedLabel("letterMapping", "")
    ));

    // NON-PLU
    Item2 nonpluItem = new TextItem(null, "NON-PLU商品ラベル", new PairedGroup(
      new NamedLabel(null, "インストアコード開始"), new Bind("nonpluText", TextInput.class),
      new NamedLabel(null, "価格桁数"), new MethodItem("nonpluSpinner", null)));

    // This group holds the customer label controls: customerText and the showCustomerCheck button.
    Item2 letterItem = new TextItem(null, "顧客ラベル", new PairedGroup(
      new NamedLabel(null, "インストアコード開始"),new Bind("customerText", TextInput.class),
      new NamedLabel(null,"名前・電話を印刷"),
      new CommandButton("showCustomerCheck", "印刷する", null)));


    Item2 receiptItem = new TextItem(null, "レシート", new PairedGroup(
      new NamedLabel(null, "インストアコード開始"), new Bind("receiptText", TextInput.class)
      ));

    Item2 lendingItem = new TextItem(null, "貸出品ラベル", new PairedGroup(
      new NamedLabel(null, "インストアコード開始"), new Bind("lendingText", TextInput.class)
      ));

    
    

    // The five groups are listed in this order: goods, NON-PLU, customer, receipt, lending.
    panelItem = new ControllerItem(this, new ItemList(new Item2[] {
      janItem,
      nonpluItem,
      letterItem,
      receiptItem,
      lendingItem,
    }));

  }
  
  @Override
  protected void load() {
    
    store = (Preference.PreferenceStore) session.getStore(Preference.class);
    // load() reads all six rules from this one record, and save() later writes the same object
    // back.
    janSetting = store.getOrCreateInstance(InstoreJan.class, true);
    
    // 取り出す
    goodsRule = janSetting.getGoodsRule();
    nonpluRule = janSetting.getNonPluRule();
    customerRule = janSetting.getCustomerRule();
    letterRule = janSetting.getLetterRule();
    receiptRule = janSetting.getReceiptRule();
    lendingRule = janSetting.getLendingRule();
    
    
    //  商品情報
    goodsText.setText(goodsRule.get());
    
    // NPコード
    nonpluText.setText(nonpluRule.getHead());
    
    // NP価格部分の桁数
    nonpluSpinner.setMaximum(8);
    // The range is set before the selection, and SWT's Spinner adjusts an out-of-range value to
    // fit, so a stored digit count of 10 shows as 8 and a count of 1 shows as 2.
    nonpluSpinner.setMinimum(2);
    nonpluSpinner.setSelection(nonpluRule.getDigits());
    
    // 顧客情報
    customerText.setText(customerRule.get());

    // 英字
    letterText.setText(letterRule.get());
    
    // 英数字マッピング
    letterMapping.setText(letterRule.getMapping());
    // The method is bound by its name string, so renaming letterModified silently breaks the live
    // mapping update; it is registered only after letterText has been filled.
    letterText.addListener(TextInput.TextChangedEvent.class, this, "letterModified");
    
    // showCustomerInfo is a public field of the record, read here directly and written back
    // directly in save().
    showCustomerCheck.setSelection(janSetting.showCustomerInfo);

    // レシート
    receiptText.setText(receiptRule.get());

    // 貸出品
    lendingText.setText(lendingRule.get());
  }
  
  /**
   * Sets letterRule from the current text on every change and ignores set()'s boolean result, then
   * shows whatever mapping the rule now reports; save() sets the same text again and rejects it
   * there if set() returns false.
   */
  @MethodAnnotation protected void letterModified() {
    if (LOG.isTraceEnabled()) LOG.trace("letterModified " + letterText.getText());
    letterRule.set(letterText.getText());
    letterMapping.setText(letterRule.getMapping());
  }
  
  /**
   * Checks run in a fixed order: goods, NON-PLU head, NON-PLU digits, customer, letter, receipt,
   * lending. The first setter that returns false shows a notice and returns false before anything
   * is persisted, but rules earlier in that order have already been given their new values.
   */
  protected boolean save() {
    
    if (!goodsRule.set(goodsText.getText())) {
      SwtUtils.showNotice(getShell(), "不適当なコードです");
      return false;
    }
    
    if (!nonpluRule.setHead(nonpluText.getText())) {
      SwtUtils.showNotice(getShell(), "不適当なコードです");
      return false;
    }
    if (!nonpluRule.setDigits(nonpluSpinner.getSelection())) {
      SwtUtils.showNotice(getShell(), "不適当なコードです");
      return false;
    }
    
    if (!customerRule.set(customerText.getText())) {
      SwtUtils.showNotice(getShell(), "不適当なコードです");
      return false;
    }
    
    if (!this.letterRule.set(letterText.getText())) {
      SwtUtils.showNotice(getShell(), "不適当なコードです");
      return false;
    }
    
    if (!this.receiptRule.set(receiptText.getText())) {
      SwtUtils.showNotice(getShell(), "不適当なコードです");
      return false;
    }
    
    if (!this.lendingRule.set(lendingText.getText())) {
      SwtUtils.showNotice(getShell(), "不適当なコードです");
      return false;
    }
    
    // The checkbox is copied only after every rule has been accepted.
    janSetting.showCustomerInfo = showCustomerCheck.getSelection();
    try {
      // On ConflictException the user gets a notice and false is returned, so the record is not
      // reported as saved.
      store.savePreference(InstoreJan.class, janSetting);
      return true;
    } catch (ConflictException e) {
      SwtUtils.showNotice(getShell(), "競合しています");
      return false;
    }

  }
  
  public static class InstoreJanSettingDialog extends BasePanel.PanelFactory<InstoreJanSettingPanel> {

    public InstoreJanSettingDialog(Control parentControl) {
      super(parentControl, "インストアJANコード設定", new InstoreJanSettingPanel());
      this.resizable = true;
      this.getShell().pack();
      Point size = this.getShell().getSize();
      // Doubles the packed width and keeps the height, so a packed 300x400 shell becomes 600x400.
      this.getShell().setSize(new Point(size.x*2, size.y));
    }

    @Override
    protected boolean verify() {
      // Returns save()'s result as the verify outcome, so validation or conflict failures surface
      // here as false.
      return panel.save();
    }
    
  }
}
