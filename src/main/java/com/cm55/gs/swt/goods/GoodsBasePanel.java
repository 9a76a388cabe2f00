/*
 * Shows and edits one goods record. GoodsLabelPanel is a read-only view, GoodsEditPanel is an
 * editor, and both extend GoodsBasePanel, which is a RecordPanel over Goods. Each panel's
 * constructor builds a tree of layout items whose names match its @FieldMarker fields. initialize
 * adjusts those widgets, and refreshView copies the current record into them, or clears them when
 * record is null. In the editor, buildResult copies the widgets back into the record and writes
 * it, and it also writes a purchase price when the main supplier's goods code was edited. The
 * limit-type widgets appear only when GOODS_LIMIT is available, so their fields can be null.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.SysConfig;
import com.cm55.gs.SysFunction;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.db.goods.StapleKind;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.MakerBarcodes;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.GoodsSelectors;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.input.MultiLineTextInput;
import com.cm55.gs.swt.goods.select.GoodsRecordPanel;
import com.cm55.gs.swt.goods.staple.StapleKindSource;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.maker.MakerSelector;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.ui.BaseControl;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MethodItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.NumberLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextInput;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * 商品情報入力基底クラス。
 */
public abstract class GoodsBasePanel extends RecordPanel<Goods> {

  /**
   * Used only for the trace line in refreshDupJanLabel.
   */
  private static final Logger log = LogFactory2.getLogger(GoodsBasePanel.class);

  /**
   * editorMode goes straight to RecordPanel; the label panel passes false and the edit panel
   * passes true.
   */
  protected GoodsBasePanel(boolean editorMode) {
    super(Goods.class, editorMode);
  }
  
  /////////////////////////////////////////////////////////////////////////
  // 初期化
  /////////////////////////////////////////////////////////////////////////
  
  @Override
  protected void initialize() {

  }
 
  /**
   * Does nothing here, but both subclasses call super.refreshView() first, so anything added here
   * runs before their widget updates.
   */
  @Override
  protected void refreshView() {
  }

  
  //////////////////////////////////////////////////////////////////
  /**
   * ラベルパネル
   *
   */  
  public static class GoodsLabelPanel extends GoodsBasePanel {

    /**
     * Each field is filled from the item of the same name in the constructor's layout, so renaming
     * a field means renaming the string in that item too.
     */
    @FieldMarker public Label codeLabel;
    @FieldMarker public Label nontaxableLabel;
    @FieldMarker public Label bizExpenseLabel;
    @FieldMarker public Label nameLabel;
    @FieldMarker public Label yomiLabel;
    @FieldMarker public Label specLabel;
    @FieldMarker public Label unitLabel;
    @FieldMarker public Label janCodeLabel;
    @FieldMarker public Label makerLabel;
    @FieldMarker public NumberLabel perBoardLabel;
    @FieldMarker public NumberLabel perCaseLabel;
    @FieldMarker public Label mainSuppLabel;
    @FieldMarker public Label mainSuppCodeLabel;
    @FieldMarker public Label stapleLabel;
    @FieldMarker public Label fracSellingLabel;
    @FieldMarker public Label fracQuantityLabel;
    @FieldMarker public Label registeredLabel;
    @FieldMarker public Label goodsGroupLabel;
    @FieldMarker public Label hasExtraNameLabel;
    @FieldMarker public Label varSalesPriceLabel;
    @FieldMarker public Label varPurchasePriceLabel;
    /**
     * Null when GOODS_LIMIT is off, because its item is then passed to the layout as null;
     * refreshView checks it before each use.
     */
    @FieldMarker public Label limitTypeLabel;
    @FieldMarker public Label isServiceLabel;
    @FieldMarker public Label dimensionLabel;
    @FieldMarker public Label altGoodsLabel;

    /**
     * Builds the read-only layout and hands it to the superclass through panelItem.
     */
    public GoodsLabelPanel() {
      super(false);

      // When false, both the caption and the value of the limit row are passed as null, which
      // leaves limitTypeLabel unset.
      boolean goodsLimit = SysConfig.isAvailable(SysFunction.GOODS_LIMIT);
      // PairedGroup takes caption and value items alternately, so entries must stay in pairs; the
      // pair of two blank LabelItems acts as a spacer row.
      Item2 basicItem = new TextItem("基本情報",
        new PairedGroup( 
          new LabelItem(null, "コード："), new LabelItem("codeLabel", ""),
          new LabelItem(null, "登録日："), new LabelItem("registeredLabel", ""),
          new LabelItem(null, "名称："), new LabelItem("nameLabel", ""),
          new LabelItem(null, "よみ:"), new LabelItem("yomiLabel", ""),
          new LabelItem(null, "規格："), new LabelItem("specLabel", ""),
          new LabelItem(null, "単位："), new LabelItem("unitLabel", ""),
          new LabelItem(null, "JANコード"), new LabelItem("janCodeLabel", ""),
          new LabelItem(null, "メーカー："), new LabelItem("makerLabel", ""),
          new LabelItem(null, "ﾎﾞｰﾙ入数："), new Bind("perBoardLabel", NumberLabel.class),
          new LabelItem(null, "ｹｰｽ入数："), new Bind("perCaseLabel", NumberLabel.class),
          new LabelItem(null, "主仕入先："), new LabelItem("mainSuppLabel", ""),
          new LabelItem(null, "主仕入先品番:"), new LabelItem("mainSuppCodeLabel", ""),
          new LabelItem(null, "定番区分："), new LabelItem("stapleLabel", ""),
          goodsLimit ? new LabelItem(null, "消費・賞味期限：") : null,
          goodsLimit ? new LabelItem("limitTypeLabel", "") : null,
          new LabelItem(null, "グループ："), new LabelItem("goodsGroupLabel", ""),
          new LabelItem(null, "サイズ："), new LabelItem("dimensionLabel", ""),
          new LabelItem(null, ""), new LabelItem(null, ""),
          new LabelItem(null, "非課税："), new LabelItem("nontaxableLabel", ""),
          new LabelItem(null, "経費："), new LabelItem("bizExpenseLabel", ""),
          new LabelItem(null, "税込売価小数点："), new LabelItem("fracSellingLabel", ""),
          new LabelItem(null, "数量小数点："), new LabelItem("fracQuantityLabel", ""),
          new LabelItem(null, "追加商品名："), new LabelItem("hasExtraNameLabel", ""),
          new LabelItem(null, "可変税込売価："), new LabelItem("varSalesPriceLabel", ""),
          new LabelItem(null, "可変税別仕入価："), new LabelItem("varPurchasePriceLabel", ""),
          new LabelItem(null, "サービス(在庫無し)："), new LabelItem("isServiceLabel", ""),
          new LabelItem(null, "代替商品："), new LabelItem("altGoodsLabel", "")
        )      
      );
      
      // ControllerItem ties the item tree to this panel, which owns the named fields.
      panelItem = new ControllerItem(this, new ItemList(basicItem));

    }
    
    /**
     * Left-aligns the two number labels; it dereferences the bound fields, so it relies on them
     * being filled when it runs.
     */
    @Override
    protected void initialize() {
      perBoardLabel.setAlignment(SWT.LEFT);
      perCaseLabel.setAlignment(SWT.LEFT);
    }
    
    @Override
    protected void refreshView() {
      // Runs the base refresh before any label is touched.
      super.refreshView();
      
      // With no record, every label is blanked and the method returns early; limitTypeLabel is
      // guarded because it may not exist.
      if (record == null) {
        codeLabel.setText("");
        nontaxableLabel.setText("");
        bizExpenseLabel.setText("");
        nameLabel.setText("");
        yomiLabel.setText("");
        makerLabel.setText("");
        specLabel.setText("");
        unitLabel.setText("");
        perBoardLabel.setText("");
        perCaseLabel.setText("");
        janCodeLabel.setText("");
        mainSuppLabel.setText("");
        mainSuppCodeLabel.setText("");
        stapleLabel.setText("");
        fracSellingLabel.setText("");
        fracQuantityLabel.setText("");
        registeredLabel.setText("");
        goodsGroupLabel.setText("");
        hasExtraNameLabel.setText("");
        varSalesPriceLabel.setText("");
        varPurchasePriceLabel.setText("");
        isServiceLabel.setText("");
        if (limitTypeLabel != null) limitTypeLabel.setText("");
        dimensionLabel.setText("");
        altGoodsLabel.setText("");
        return;
      }
      
      // The string concatenation turns the code into text whatever its declared type.
      codeLabel.setText(record.gds_code+"");
      // Boolean flags are shown as ○ or × followed by a short explanation, for example
      // gds_nontaxable true gives "○：消費税非課税".
      nontaxableLabel.setText(record.gds_nontaxable?"○：消費税非課税":"×：消費税課税");
      bizExpenseLabel.setText(record.gds_biz_expense?"○：経費":"×：通常商品");
      nameLabel.setText(record.gds_name);
      yomiLabel.setText(record.gds_yomi);
      makerLabel.setText(record.getMakerName());
      specLabel.setText(record.gds_spec);
      // The unit can be null and is shown as empty text, whereas name, yomi and spec are passed
      // through unchanged.
      unitLabel.setText(record.gds_unit == null ? "" : record.gds_unit);
      perBoardLabel.setIntValue(record.gds_qty_per_board);
      perCaseLabel.setIntValue(record.gds_qty_per_case);
      janCodeLabel.setText(record.getJanString());
      
      mainSuppLabel.setText(record.getMainSupplierName());
      // Cleared first, so the code stays empty when there is no main supplier.
      mainSuppCodeLabel.setText("");
      Supplier mainSupplier = record.getMainSupplier();
      // The supplier maps this goods id to its own item code.
      if (mainSupplier != null) mainSuppCodeLabel.setText(mainSupplier.getGoodsCode(record.f_id));
      
      StapleKind kind = record.getStaple();
      // A missing staple kind is shown as "(未指定)" instead of a blank.
      if (kind == null) stapleLabel.setText("(未指定)");
      else stapleLabel.setText(kind.stk_name);
      
      if (record.gds_frac_selling) fracSellingLabel.setText("○：税込売価に小数点");
      else fracSellingLabel.setText("×：税込売価は整数");
      
      if (record.gds_frac_quantity) fracQuantityLabel.setText("○：数量に小数点");
      else fracQuantityLabel.setText("×：数量は整数");
      
      // The registered date is optional; when present, its toString form is shown.
      if (record.gds_registered_date == null) { 
        registeredLabel.setText("");
      } else {
        registeredLabel.setText(record.gds_registered_date.toString());
      }
      
      hasExtraNameLabel.setText(record.gds_has_extra_name?"○：追加商品名有り":"×：追加商品名無し");
      varSalesPriceLabel.setText(record.gds_var_sales_price?"○：税込売価可変）":"×");
      varPurchasePriceLabel.setText(record.gds_var_purchase_price?"○：税別仕入価可変）":"×");
      isServiceLabel.setText(record.gds_is_service ? "○：サービス(在庫無し)" : "×通常商品");
      
      if (limitTypeLabel != null) {
        // describeLimit supplies the whole limit text, so this panel does no formatting of its own
        // for it.
        limitTypeLabel.setText(record.describeLimit());
      }
      
      // A null group id shows "(未指定)"; otherwise the group is loaded through the session by its
      // id.
      if (record.gds_goods_group_id == null) {
        goodsGroupLabel.setText("(未指定)");
      } else {
        GoodsGroup goodsGroup = (GoodsGroup) session.find(record.gds_goods_group_id);
        goodsGroupLabel.setText(goodsGroup.ggr_name);
      }
      
      dimensionLabel.setText("幅："+record.gds_width+"　高さ："+record.gds_height+"　奥行き："+record.gds_depth+"　　（mm）");
      
      // The alternative goods is shown as code and full name, for example "1234：name", or "無し"
      // when there is none.
      Goods altGoods = record.getAltGoods();
      if (altGoods == null) {
        altGoodsLabel.setText("無し");
      } else {
        altGoodsLabel.setText(altGoods.gds_code+"："+altGoods.getFullName());
      }
    }
  }

  
  //////////////////////////////////////////////////////////////////
  /**
   * 編集パネル
   *
   */  
  public static class GoodsEditPanel extends GoodsBasePanel {
    /**
     * Editable counterparts of the label panel's fields, bound by name in the same way.
     */
    @FieldMarker public Label codeLabel;
    @FieldMarker public Button nontaxableCheck;
    @FieldMarker public Button bizExpenseCheck;
    @FieldMarker public com.cm55.ui.TextInput nameText;
    @FieldMarker public MultiLineTextInput yomiText;
    @FieldMarker public com.cm55.ui.TextInput specText;
    @FieldMarker public com.cm55.ui.TextInput unitText;
    @FieldMarker public EditBase perBoardEdit;
    @FieldMarker public EditBase perCaseEdit;
    @FieldMarker public TextInput janCodeText;
    @FieldMarker public Button getMakerButton;
    @FieldMarker public Label2 dupJanLabel;    
    /**
     * The selector panels below are not bound by name; they are added as children, and their items
     * are placed in the layout through getItem().
     */
    protected MakerSelector makerSelector;
    protected SupplierSelectPanel mainSupplierSelector;
    @FieldMarker public TextInput mainSuppCodeText;
    @FieldMarker public Button fracSellingCheck;
    @FieldMarker public Button fracQuantityCheck;
    @FieldMarker public Label2 registeredLabel;
    protected StapleKindSource stapleSelector;
    protected GroupLabelPanel goodsGroupSelector;
    @FieldMarker public Button hasExtraNameCheck;
    @FieldMarker public Button varSalesPriceCheck;
    @FieldMarker public Button varPurchasePriceCheck;
    
    @FieldMarker public Button isServiceCheck;
    /**
     * These two exist only when GOODS_LIMIT is available; every use in this class is null-checked.
     */
    @FieldMarker public RowPanel limitTypeRadios;
    @FieldMarker public Spinner windowTimeSpinner;
    @FieldMarker public EditBase heightEdit;
    @FieldMarker public EditBase widthEdit;
    @FieldMarker public EditBase depthEdit;
    
    /**
     * An anonymous subclass that validates user picks before accepting them.
     */
    private GoodsSelectors.AltGoodsSelector altGoodsSelector;

    /**
     * Applies the inherited enabled flag to each input and child selector, guarding the optional
     * limit widgets, and then lets the superclass finish.
     */
    @Override
    protected void updateEnabled() {
      nontaxableCheck.setEnabled(enabled);
      bizExpenseCheck.setEnabled(enabled);
      nameText.setEnabled(enabled);
      yomiText.setEnabled(enabled);
      specText.setEnabled(enabled);
      unitText.setEnabled(enabled);
      perBoardEdit.setEnabled(enabled);
      perCaseEdit.setEnabled(enabled);
      janCodeText.setEnabled(enabled);
      getMakerButton.setEnabled(enabled);
      dupJanLabel.setEnabled(enabled);
      makerSelector.setEnabled(enabled);
      mainSupplierSelector.setEnabled(enabled);
      mainSuppCodeText.setEnabled(enabled);
      fracSellingCheck.setEnabled(enabled);
      fracQuantityCheck.setEnabled(enabled);
      registeredLabel.setEnabled(enabled);
      stapleSelector.setEnabled(enabled);
      goodsGroupSelector.setEnabled(enabled);
      hasExtraNameCheck.setEnabled(enabled);
      varSalesPriceCheck.setEnabled(enabled);
      varPurchasePriceCheck.setEnabled(enabled);
      isServiceCheck.setEnabled(enabled);
      if (limitTypeRadios != null) limitTypeRadios.setEnabled(enabled);
      if (windowTimeSpinner != null) windowTimeSpinner.setEnabled(enabled);
      heightEdit.setEnabled(enabled);
      widthEdit.setEnabled(enabled);
      depthEdit.setEnabled(enabled);
      altGoodsSelector.setEnabled(enabled);
      super.updateEnabled();
    }
    
    /**
     * The selectors are created and added as children before the layout is built, because the
     * layout embeds their items.
     */
    public GoodsEditPanel() {
      super(true);

      addChild(makerSelector = new MakerSelector());
      addChild(mainSupplierSelector = new SupplierSelectPanel());
      addChild(stapleSelector = new StapleKindSource(null));
      addChild(goodsGroupSelector = new GroupLabelPanel());
      

      // The override checks a pick only when a user chose a non-null goods while a record is
      // loaded; each rejection shows a notice and returns before super.select, so the pick is not
      // applied.
      addChild(altGoodsSelector = new GoodsSelectors.AltGoodsSelector(null, true) {

        @Override
        protected void select(Goods goods, boolean byUser) {
          if (goods != null && byUser && record != null) {
            // Rejects the pick when other goods already use this record as their alternative; with
            // three such goods the notice names the first and says "ほか、2 個".
            Goods[] sources=record.getAltGoodsList();
            if (sources.length>0) {
              SwtUtils.showNotice(getShell(), "この商品は既に「"
                  +sources[0].gds_code+"："+sources[0].getFullName()+"」ほか、"+(sources.length-1)+" 個の商品の代替商品に指定されています");
              return;
            }
            // A goods cannot be its own alternative.
            if (record.f_id.equals(goods.f_id)) {
              SwtUtils.showNotice(getShell(), "商品それ自身は設定できません");
              return;
            }
            // Rejects a goods that already has an alternative of its own, so alternatives never
            // form chains.
            if (goods.getAltGoods()!=null) {
              Goods setGoods=goods.getAltGoods();
              SwtUtils.showNotice(getShell(), "商品「"
                  +goods.gds_code+"："+goods.getFullName()+"」には\n" 
                  +"代替商品「"
                  +setGoods.gds_code+"："+setGoods.getFullName()
                  +"」が指定されています。");
              return;
            }
          }
          
          // Non-user selections, a null value, or having no record skip all checks and go straight
          // through.
          super.select(goods, byUser);
        }
        
        
      });
      
      // The JAN text and a button that calls getMakerFromJan share one row, with the duplicate
      // warning label below them.
      Item2 janItem = new ItemGroup(
        new BorderAttachments.HorizontalAttachments(null, 
          new Bind("janCodeText", TextInput.class),
          new UDButton("getMakerButton", "メーカー取得",  "getMakerFromJan")
        ),
        new NamedLabel("dupJanLabel", "")
      );
      
      // Same flag as in the label panel; when false, the limit pair is null and limitTypeRadios
      // and windowTimeSpinner stay unset.
      boolean goodsLimit = SysConfig.isAvailable(SysFunction.GOODS_LIMIT);
      
      // Same caption/value pairing as the label panel, but with inputs and the child selectors'
      // items in place of labels.
      Item2 basicItem = new TextItem("基本情報",
        new PairedGroup(
          new NamedLabel(null, "コード："), new LabelItem("codeLabel", ""),
          new NamedLabel(null, "登録日："), new NamedLabel("registeredLabel", ""),
          new NamedLabel(null, "名称："), new Bind("nameText", com.cm55.ui.TextInput.class),
          new NamedLabel(null, "よみ:"), new Bind("yomiText", MultiLineTextInput.class),
          new NamedLabel(null, "規格："), new Bind("specText", com.cm55.ui.TextInput.class),
          new NamedLabel(null, "単位："), new Bind("unitText", com.cm55.ui.TextInput.class),
          new NamedLabel(null, "JANコード"),
          janItem,
          new NamedLabel(null, "メーカー："), makerSelector.getItem(),
          new NamedLabel(null, "ﾎﾞｰﾙ入数："), new Bind("perBoardEdit", EditBase.class),
          new NamedLabel(null, "ｹｰｽ入数："), new Bind("perCaseEdit", EditBase.class),
          new NamedLabel(null, "主仕入先："), mainSupplierSelector.getItem(),
          new NamedLabel(null, "主仕入先品番："), new Bind("mainSuppCodeText", TextInput.class),
          new NamedLabel(null, "定番区分："),  stapleSelector.getItem(),
          goodsLimit ? new NamedLabel(null, "消費・賞味期限：") : null,
          goodsLimit ? new ItemGroup(
            new RadioItem("limitTypeRadios", Goods.LimitType.DESCRIPTIONS),
            new BorderAttachments.HorizontalAttachments(new NamedLabel(null, "猶予期間"), 
              new MethodItem("windowTimeSpinner", null), null)
          ) : null,
          new NamedLabel(null, "グループ："), goodsGroupSelector.getItem(),
          new NamedLabel(null, "サイズ："), new ItemGroup(
            new BorderAttachments.HorizontalAttachments(new NamedLabel(null, "幅："), new Bind("widthEdit", EditBase.class), null),
            new BorderAttachments.HorizontalAttachments(new NamedLabel(null, "　高さ："), new Bind("heightEdit", EditBase.class), null),
            new BorderAttachments.HorizontalAttachments(new NamedLabel(null, "　奥行き："), new Bind("depthEdit", EditBase.class), null),
            new NamedLabel(null, "（mm）")
          ),
          new LabelItem(null,  ""), new LabelItem(null,  ""),
          new NamedLabel(null, "非課税："), new CommandButton("nontaxableCheck", "消費税非課税", null),
          new NamedLabel(null, "経費："), new CommandButton("bizExpenseCheck", "経費", null),
          new NamedLabel(null, "税込売価小数点："), new CommandButton("fracSellingCheck", "税込売価価格に小数点が可能", null),
          new NamedLabel(null, "数量小数点："), new CommandButton("fracQuantityCheck", "数量に小数点が可能", null),
          new NamedLabel(null, "追加商品名："), new CommandButton("hasExtraNameCheck", "追加商品名", null),
          new NamedLabel(null, "可変税込売価："), new CommandButton("varSalesPriceCheck",  "可変税込売価", null),
          new NamedLabel(null, "可変税別仕入価："), new CommandButton("varPurchasePriceCheck",  "可変税別仕入価", null),
          new NamedLabel(null, "サービス(在庫無し)："), new CommandButton("isServiceCheck",  "サービス(在庫無し)", null),
          new NamedLabel(null, "代替商品："), new BorderAttachments.HorizontalAttachments(
            null, altGoodsSelector.getItem(), new UDButton(null, "表示", "showAltGoods")
          )
        )      
      );
      
      
      
      // Installs the layout, with this panel as its controller.
      panelItem = new ControllerItem(this, new ItemList(basicItem));
      // The handler is named by string, so renaming mainSupplierChanged also requires changing
      // this argument.
      mainSupplierSelector.subscribe(SupplierSelectPanel.SupplierChangedEvent.class, this, "mainSupplierChanged");

    }
    
    @Override
    protected void initialize() {
      // Starts disabled; refreshView enables the panel once a record is loaded.
      setEnabled(false);
      // The listener is added once here, so one modification runs refreshDupJanLabel once.
      janCodeText.addModifiedListener(new BaseControl.ModifiedListener() {
        @Override public void onModified(BaseControl control) {
          // Recomputes the duplicate-JAN warning as the JAN text changes.
          refreshDupJanLabel();
         }
      });
    }
    
    @Override
    protected void refreshView() {
      // Runs the base refresh first, as in the label panel.
      super.refreshView();
      // With no record, inputs are reset to empty or false, the child selectors to null, the sizes
      // to 0, and the panel is disabled.
      if (record == null) {
        codeLabel.setText("");
        nontaxableCheck.setSelection(false);
        bizExpenseCheck.setSelection(false);
        nameText.setText("");
        yomiText.setText("");
        specText.setText("");
        unitText.setText("");
        makerSelector.setMaker(null);
        perBoardEdit.setText("");
        perCaseEdit.setText("");
        janCodeText.setText("");
        mainSupplierSelector.setSupplier(null);
        stapleSelector.setValue(null);
        fracSellingCheck.setSelection(false);
        fracQuantityCheck.setSelection(false);
        hasExtraNameCheck.setSelection(false);
        varSalesPriceCheck.setSelection(false);
        isServiceCheck.setSelection(false);
        if (limitTypeRadios != null) limitTypeRadios.select(-1);
        if (windowTimeSpinner != null) windowTimeSpinner.setSelection(0);
        registeredLabel.setText("");
        goodsGroupSelector.setGroup(null);
        heightEdit.setInt(0); 
        widthEdit.setInt(0);
        depthEdit.setInt(0);
        altGoodsSelector.setValue(null);
        
        setEnabled(false);
        return;
      }
      
        
      codeLabel.setText(record.gds_code+"");
      nontaxableCheck.setSelection(record.gds_nontaxable);
      bizExpenseCheck.setSelection(record.gds_biz_expense);
      nameText.setText(record.gds_name);
      yomiText.setText(record.gds_yomi);
      specText.setText(record.gds_spec);
      unitText.setText(record.gds_unit);
      makerSelector.setMaker(record.getMaker());
      perBoardEdit.setInt(record.gds_qty_per_board);
      perCaseEdit.setInt(record.gds_qty_per_case);
      janCodeText.setText(record.getJanString());
      // The duplicate-JAN label uses the warning colour.
      dupJanLabel.setForeground(ColorDefs.WARNING);
      mainSupplierSelector.setSupplier(record.getMainSupplier());
      // Called directly so the supplier code field matches the record's main supplier right after
      // loading.
      mainSupplierChanged();
      stapleSelector.setValue(record.getStaple());
      widthEdit.setInt(record.gds_width);
      heightEdit.setInt(record.gds_height);
      depthEdit.setInt(record.gds_depth);
      fracSellingCheck.setSelection(record.gds_frac_selling);
      fracQuantityCheck.setSelection(record.gds_frac_quantity);
      hasExtraNameCheck.setSelection(record.gds_has_extra_name);
      varSalesPriceCheck.setSelection(record.gds_var_sales_price);
      varPurchasePriceCheck.setSelection(record.gds_var_purchase_price);
      isServiceCheck.setSelection(record.gds_is_service);
      if (limitTypeRadios != null) limitTypeRadios.select(record.gds_limit_type);
      if (windowTimeSpinner != null) windowTimeSpinner.setSelection(record.gds_window_time);
      if (record.gds_registered_date == null) {
        registeredLabel.setText("");
      } else {
        registeredLabel.setText(record.gds_registered_date.toString());
      }
        
      // The group id may be null here; whatever find returns is passed to the selector.
      GoodsGroup goodsGroup = (GoodsGroup) session.find(record.gds_goods_group_id);
      goodsGroupSelector.setGroup(goodsGroup);
      
      // Runs after the JAN text and the record are both in place, because the check compares
      // against record.f_id.
      refreshDupJanLabel();
      altGoodsSelector.setValue(record.getAltGoods());
      
      // Enables editing only after every widget holds the record's values.
      setEnabled(true);
    }

    //////////////////////////////////////////////////////////////////
    // 主仕入先選択
    //////////////////////////////////////////////////////////////////

    @MethodAnnotation
    public void mainSupplierChanged() {      
      // Clears the code field and enables it only when a supplier is chosen; with a supplier it
      // reads record.f_id, so a record must be loaded.
      mainSuppCodeText.setText("");
      Supplier suppl = mainSupplierSelector.getSupplier();
      mainSuppCodeText.setEnabled(suppl != null);
      if (suppl != null) mainSuppCodeText.setText(suppl.getGoodsCode(record.f_id));
    }
    
    /**
     * 代替商品を表示する
     */
    @MethodAnnotation
    public void showAltGoods(SelectionEvent e) {
      // Does nothing when no alternative goods is selected.
      Goods goods = altGoodsSelector.getValue();
      if (goods == null) return;
      
      // Fully qualified because this nested class is also named GoodsEditPanel; the dialog belongs
      // to the top-level class of that name in this package.
      new com.cm55.gs.swt.goods.GoodsEditPanel.GoodsInfoDialog(getShell()).show(session, goods);
    }
    
    
    /**
     * Looks up all goods with the typed JAN, drops the current record, and shows the first
     * remaining one; for example [A, current, B] gives "JANコード重複（codeA:nameA、ほか）", and an empty
     * result clears the label.
     */
    public void refreshDupJanLabel() {
      // With no record there is nothing to compare against, so the label is just cleared.
      if (record == null) {
        dupJanLabel.setText("");
        return;
      }
      String janCode = janCodeText.getText();

      if (log.isTraceEnabled()) log.trace("janCodeModified "+janCode);
      Goods.GoodsStore goodsStore = session.getStore(Goods.class);
      ArrayList<Goods> goodsList = new ArrayList<Goods>(Arrays.asList(goodsStore.findByJan(janCode)));
      
      // Scans from the end so that removing an element does not shift any index still to be
      // visited, and stops after the first match.
      for (int i = goodsList.size()-1; i>=0; i--) {
        Goods item = goodsList.get(i);
        if (item.f_id.equals(record.f_id)) {
          goodsList.remove(i);
          break;
        }
      }
      StringBuilder sb = new StringBuilder();
      if (goodsList.size() > 0) {
        Goods goods = goodsList.get(0);
        sb.append("JANコード重複（"+goods.gds_code+":"+goods.getFullName()+"");
        if (goodsList.size() > 1) sb.append("、ほか");
        sb.append("）");
      } 
      dupJanLabel.setText(sb.toString());
    }
    
   
    /**
     * JANコードからメーカーを取得する。
     */
    @MethodAnnotation
    public void getMakerFromJan(SelectionEvent e) {
      
      // Blank or whitespace-only input becomes null and ends with a notice.
      String jc = janCodeText.getText();
      jc = TextUtil.nullIfBlank(jc);
      if (jc == null) {
        SwtUtils.showNotice(getShell(), "JANコードを入力してください");
        return;
      }
      // The maker is looked up from the JAN through the session's MakerBarcodes instance.
      MakerBarcodes mc = MakerBarcodes.getInstance(session);
      String jan = jc;
      Maker maker = mc.findMaker(jan);
      if (maker == null) {
        SwtUtils.showNotice(getShell(), "メーカーが取得できません");
        return;
      }

      // 設定済みのメーカーと異なる場合は置き換えを確認する
      Maker currentMaker = makerSelector.getMaker();
      // Makers are compared by identity; when a different maker is already set, the user must
      // confirm before it is replaced.
      if (currentMaker != null && currentMaker != maker) {
        // A false answer keeps the current maker.
        boolean replace = SwtUtils.askRetry(getShell(), "現在設定されているメーカーと異なりますが、置き換えますか？\n取得したメーカー："+maker.getName());
        if (!replace) return;
      } 
      // Sets the maker when none was set, when it is the same object, or when replacement was
      // confirmed.
      makerSelector.setMaker(maker);
    }
 
    
    /**
     * Copies every input back into the loaded record, writes it, and returns its id; it returns
     * null when no record is loaded.
     */
    @Override
    public RecordResult buildResult() {
      if (record == null) return null;
      
      record.gds_nontaxable = nontaxableCheck.getSelection();
      record.gds_biz_expense = bizExpenseCheck.getSelection();
      record.gds_name = nameText.getText();
      // The yomi goes through setYomi rather than direct field assignment.
      record.setYomi(yomiText.getText());
      record.gds_spec = specText.getText();
      // A blank unit is stored as null, which the label panel then shows as empty text.
      record.gds_unit = TextUtil.nullIfBlank(unitText.getText()); 
      record.gds_maker_id = makerSelector.getMakerId();
      record.gds_qty_per_board = perBoardEdit.getInt();
      record.gds_qty_per_case = perCaseEdit.getInt();
      // The raw JAN text is handed to setJanCode.
      record.setJanCode(janCodeText.getText());
      
      Supplier mainSupplier = mainSupplierSelector.getSupplier();
      if (mainSupplier != null) {
        record.gds_main_supplier_id = mainSupplier.f_id;
        // The purchase price record is written only when the typed code differs from the
        // supplier's stored code, so an unchanged code causes no write; this happens before the
        // goods record itself is written.
        if (!mainSupplier.getGoodsCode(record.f_id).equals(mainSuppCodeText.getText())) {
          try {
            PurchasePrice.PurchasePriceStore store = session.getStore(PurchasePrice.class);
            // getOrCreate returns the supplier/goods price row, creating one when it does not
            // exist.
            PurchasePrice price = store.getOrCreate(mainSupplier.f_id, record.f_id);
            price.pcp_goods_code = mainSuppCodeText.getText();
            price.write(null);
          } catch (DbException e) {
          }
        }
      } else {
        // Clearing the supplier selection removes the main supplier from the record.
        record.gds_main_supplier_id = null;
      }
      
      StapleKind staple = stapleSelector.getValue();
      record.gds_staple_id = staple == null ? null : staple.f_id;
      
      record.gds_frac_selling = fracSellingCheck.getSelection();
      record.gds_frac_quantity = fracQuantityCheck.getSelection();
      
      record.gds_has_extra_name = hasExtraNameCheck.getSelection();
      record.gds_var_sales_price = varSalesPriceCheck.getSelection();
      record.gds_var_purchase_price = varPurchasePriceCheck.getSelection();
      
      record.gds_is_service = isServiceCheck.getSelection();
      
      // When the limit widgets do not exist, the stored limit type and window time are left
      // unchanged.
      if (limitTypeRadios != null) {
        record.gds_limit_type =limitTypeRadios.getSelectionIndex();
      }
      if (windowTimeSpinner != null) {
        record.gds_window_time = windowTimeSpinner.getSelection();
      }
      
      record.gds_height = heightEdit.getInt();
      record.gds_width = widthEdit.getInt();
      record.gds_depth = depthEdit.getInt();
      
      
      Goods altGoods = altGoodsSelector.getValue();
      // Stores only the id, or null when no alternative goods is chosen.
      record.gds_alt_goods_id = altGoods==null ? null : altGoods.f_id;
      
      // The write passes this panel as its argument.
      record.write(this);
      
      // Reports the saved record by its id.
      return new ExistingRecordResult(record.f_id);
    }    
  }
  
  //////////////////////////////////////////////////////////////////
  /**
   * 基本情報ページ
   */  
  public static class BasicInfoPage extends GoodsRecordPanel implements SizedDialog.ValueConsumer {
    /**
     * Wraps a read-only GoodsLabelPanel in a GoodsRecordPanel titled "基本情報".
     */
    public BasicInfoPage(Control parent) {
      super(parent, "基本情報", new GoodsLabelPanel());
    }

  }
    
}
