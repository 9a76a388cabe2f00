/*
 * Edits one Bargain through its BargainData. setBargain shows the title and point multiplier and
 * takes the data. The buttons change that data in memory: date spans and goods slots with their
 * discounts. save checks the title and multiplier and writes them and the data back into the
 * bargain. It then writes the record and commits the session. BargainEditDialog calls setBargain
 * on open and save on OK, and gets null when the input is invalid. Grid rows are the data's slots.
 * The cell callbacks read them by row index, so each change ends with refresh to reset the row
 * count.
 */
package com.cm55.gs.swt.bargain;

import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.bargain.BargainData;
import com.cm55.gs.db.bargain.BargainData.AbstractGoods;
import com.cm55.gs.db.bargain.BargainData.AssemblyGoods;
import com.cm55.gs.db.bargain.BargainData.AssemblyMember;
import com.cm55.gs.db.bargain.BargainData.DiscountType;
import com.cm55.gs.db.bargain.BargainData.MixGoods;
import com.cm55.gs.db.bargain.BargainData.RealGoods;
import com.cm55.gs.db.bargain.BargainData.SetGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSelection;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.SpanMode;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.goods.GoodsSearchPanel.GoodsSearchDialog;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.span.DateSpanDialog;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ChoiceVar;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;

import java.util.ArrayList;
import java.util.List;

/**
 * 特売の編集。題名、特売時のポイント倍率、適用する日付の期間、対象の商品とその割引（特価・値引・割引率）を指定する。
 * 対象は単品か、セット（構成商品をそれぞれ一組あたりの個数ずつ）か、ミックス（構成商品のどれからでも個数分で一組）。
 * セット・ミックスは最初の商品で追加し、選んだ行に構成追加で商品を加える。
 */
public class BargainEditPanel extends BasePanel {

  /** 対象の種類 */
  private static final String[] KINDS = { "単品", "セット", "ミックス" };

  /**
   * Bound by name from the Bind and ChoiceVar items built in the constructor.
   */
  @FieldMarker public NameTextField titleEdit, rewardsEdit, codeEdit, valueEdit, countEdit;
  @FieldMarker public Combo discountCombo, kindCombo;
  @FieldMarker public Label2 dateLabel;
  @FieldMarker public GridControl2 goodsGrid;

  /**
   * The bargain being edited; data is its BargainData, edited in place and handed back through
   * setData in save.
   */
  private Bargain bargain;
  private BargainData data;

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/sales/BargainList.html#Edit");
  }

  public BargainEditPanel() {
    // Labels are placed by ordinal, so the combo's selection index equals the DiscountType
    // ordinal; addGoods and changeDiscount convert back through values().
    String[] discounts = new String[DiscountType.values().length];
    for (DiscountType type : DiscountType.values()) discounts[type.ordinal()] = type.label;
    panelItem = new ControllerItem(this, new VerticalAttachments(
      new ItemList(
        new ItemGroup(new TextItem(null, "題名", new Bind("titleEdit", NameTextField.class)),
          new TextItem(null, "特売時のポイント倍率", new Bind("rewardsEdit", NameTextField.class))),
        new TextItem(null, "適用日", new HorizontalAttachments(
          new NamedLabel("dateLabel", "1111/11/11-1111/11/11,1111/11/11-1111/11/11"), null,
          new ItemGroup(new UDButton(null, "期間追加", "addSpan"), new UDButton(null, "期間消去", "clearSpans"))))),
      new TextItem(null, "対象商品", new Bind("goodsGrid", GridControl2.class)),
      new ItemGroup(new TextItem(null, "種類", new ChoiceVar("kindCombo", KINDS, null)),
        new TextItem(null, "商品コード", new Bind("codeEdit", NameTextField.class)),
        new TextItem(null, "個数", new Bind("countEdit", NameTextField.class)),
        new TextItem(null, "割引", new ChoiceVar("discountCombo", discounts, null)),
        new TextItem(null, "値(円・%)", new Bind("valueEdit", NameTextField.class)),
        new UDButton(null, "追加", "addGoods"), new UDButton(null, "構成追加", "addMember"),
        new UDButton(null, "割引変更", "changeDiscount"),
        new UDButton(null, "削除", "removeGoods"))));
  }

  @Override
  protected void initialize() {
    goodsGrid.setColumns(new Column[] {
      new RightAlignedColumn("コード", "12345678") {
        @Override protected String getCellText(int row) { return slotText(row, true); }
      },
      new Column("商品名", "＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊") {
        @Override protected String getCellText(int row) { return slotText(row, false); }
      },
      new Column("割引", "特価*") {
        @Override protected String getCellText(int row) { return data.getGoodsAt(row).discountType.label; }
      },
      new RightAlignedColumn("値", "1234567") {
        @Override protected String getCellText(int row) { return String.valueOf(data.getGoodsAt(row).discountValue); }
      }
    });
    // Defaults to the PRICE discount and kind 0, "単品".
    discountCombo.select(DiscountType.PRICE.ordinal());
    kindCombo.select(0);
  }

  /** 行の商品コードか商品名。セットは構成商品ごとに「名前×個数」、ミックスは「ミックスn個：名前・名前」 */
  private String slotText(int row, boolean code) {
    // The store is looked up again for each cell drawn.
    Goods.GoodsStore store = session.getStore(Goods.class);
    AbstractGoods slot = data.getGoodsAt(row);
    if (slot instanceof RealGoods) {
      Goods goods = store.findRecord(((RealGoods)slot).goodsId);
      return code ? String.valueOf(goods.gds_code) : goods.getFullName();
    }
    List<String> texts = new ArrayList<>();
    // Any slot that is not RealGoods is treated as an assembly with members, which covers both
    // SetGoods and MixGoods.
    for (AssemblyMember member : ((AssemblyGoods)slot).getMembers()) {
      Goods goods = store.findRecord(member.goodsId);
      texts.add(code ? String.valueOf(goods.gds_code)
          : goods.getFullName() + (slot instanceof SetGoods ? "×" + member.itemCount : ""));
    }
    if (code) return String.join(",", texts);
    // A set of A×2 and B×1 shows "セット：A×2＋B×1", a mix of 3 over A and B shows "ミックス3個：A・B", and
    // the code column joins member codes as "101,102".
    return slot instanceof SetGoods ? "セット：" + String.join("＋", texts)
        : "ミックス" + ((MixGoods)slot).mixCount + "個：" + String.join("・", texts);
  }

  /** 特売を与える。保存していない新しい特売でもよい */
  public void setBargain(Bargain bargain) {
    this.bargain = bargain;
    data = bargain.getData();
    titleEdit.setText(bargain.bgn_title);
    // The multiplier is shown as decimal text; save parses it back.
    rewardsEdit.setText(String.valueOf(bargain.bgn_rewards_sale));
    refresh();
  }

  private void refresh() {
    dateLabel.setText(data.dateTimeSelection.toString());
    goodsGrid.setRowCount(data.getSlotCount());
    goodsGrid.redraw();
  }

  @MethodAnnotation
  public void addSpan(SelectionEvent e) {
    // SpanMode.BOTH with no initial span; a null result means the picker was cancelled.
    DateSpan span = new DateSpanDialog.Picker(getShell(), SpanMode.BOTH).pick(session, null);
    if (span == null) return;
    // Spans accumulate; clearSpans is the only way to remove them, all at once.
    data.dateTimeSelection.dateSelectionArray.add(new DateSelection(span));
    refresh();
  }

  @MethodAnnotation
  public void clearSpans(SelectionEvent e) {
    // Clears by replacing the array with a new empty one.
    data.dateTimeSelection.dateSelectionArray = new BargainData.DateSelectionArray();
    refresh();
  }

  /** 入力した割引の値。数でなければ示してnull */
  private Integer discountValue() {
    String text = valueEdit.getText().trim();
    // One to nine digits keeps the value within int range (at most 999,999,999); zero is accepted,
    // while "-5" and "1.5" are rejected.
    if (text.matches("\\d{1,9}")) return Integer.valueOf(text);
    SwtUtils.showNotice(getShell(), "割引の値を数で入力してください");
    return null;
  }

  /** 入力した個数。1以上の数でなければ示してnull */
  private Integer itemCount() {
    String text = countEdit.getText().trim();
    // The first digit must be 1 to 9, so "0" and "05" are rejected, and nine digits at most keep
    // the value within int.
    if (text.matches("[1-9]\\d{0,8}")) return Integer.valueOf(text);
    SwtUtils.showNotice(getShell(), "個数を1以上の数で入力してください");
    return null;
  }

  /** 商品コードの商品（空なら商品検索で選ぶ）。無ければ示してnull */
  private Goods inputGoods() {
    String code = codeEdit.getText().trim();
    Goods.GoodsStore store = session.getStore(Goods.class);
    // An empty code opens the search dialog; one to nine digits look the product up by code; any
    // other text gives null.
    Goods goods = code.length() == 0 ? new GoodsSearchDialog(getShell()).select(session)
        : code.matches("\\d{1,9}") ? store.findByCode(Integer.valueOf(code)) : null;
    // System goods are the bargains' discount lines, which no code enters.
    if (goods == null || goods.gds_system != null) {
      // A cancelled search has an empty code, so it returns null without a notice.
      if (code.length() > 0) SwtUtils.showNotice(getShell(), "商品がありません：" + code);
      return null;
    }
    return goods;
  }

  /**
   * 商品コードの商品（空なら商品検索で選ぶ）を、指定した種類・割引で加える。セットなら個数はその商品の一組あたりの個数、
   * ミックスなら一組の個数
   */
  @MethodAnnotation
  public void addGoods(SelectionEvent e) {
    Integer value = discountValue();
    int kind = kindCombo.getSelectionIndex();
    // Each input is checked in turn and the first failure shows its own notice and stops. For 単品
    // no count is read and count simply mirrors value, so that a non-null value lets the product
    // lookup run.
    Integer count = value == null || kind == 0 ? value : itemCount();
    Goods goods = count == null ? null : inputGoods();
    if (goods == null) return;
    // Kind index follows KINDS: 0 makes RealGoods, 1 SetGoods, and 2 MixGoods.
    AbstractGoods slot = kind == 0 ? new RealGoods(goods.f_id) : kind == 1 ? new SetGoods() : new MixGoods();
    // A set's first member takes the entered count as its per-set quantity; a mix member counts 1,
    // and the entered count becomes the mix size instead.
    if (slot instanceof AssemblyGoods) ((AssemblyGoods)slot).addMember(new AssemblyMember(goods.f_id, kind == 1 ? count : 1));
    if (slot instanceof MixGoods) ((MixGoods)slot).mixCount = count;
    slot.discountType = DiscountType.values()[discountCombo.getSelectionIndex()];
    slot.discountValue = value;
    data.addGoods(slot);
    codeEdit.setText("");
    refresh();
    // Selects the new last row so that "構成追加" can add members to it at once.
    goodsGrid.setSelection(data.getSlotCount() - 1, 0);
  }

  /** 選択したセット・ミックスに、商品コードの商品（空なら商品検索で選ぶ）を加える。セットなら個数はその商品の一組あたりの個数 */
  @MethodAnnotation
  public void addMember(SelectionEvent e) {
    int row = goodsGrid.getSelectedRow();
    if (row < 0 || row >= data.getSlotCount() || !(data.getGoodsAt(row) instanceof AssemblyGoods)) {
      SwtUtils.showNotice(getShell(), "商品を加えるセットかミックスの行を選択してください");
      return;
    }
    AssemblyGoods slot = (AssemblyGoods)data.getGoodsAt(row);
    // Mix members always count 1; only sets ask for a per-set quantity.
    Integer count = slot instanceof SetGoods ? itemCount() : Integer.valueOf(1);
    Goods goods = count == null ? null : inputGoods();
    if (goods == null) return;
    // A product already in the set or mix is rejected rather than added twice.
    if (slot.contains(goods.f_id)) {
      SwtUtils.showNotice(getShell(), "既に含まれています：" + goods.getFullName());
      return;
    }
    slot.addMember(new AssemblyMember(goods.f_id, count));
    // The code is cleared only after a successful add, so rejected input stays to be corrected.
    codeEdit.setText("");
    refresh();
  }

  /** 選択した商品の割引を、指定した割引にする */
  @MethodAnnotation
  public void changeDiscount(SelectionEvent e) {
    int row = goodsGrid.getSelectedRow();
    // With no valid row the value is not read and nothing happens; otherwise discountValue shows
    // its own notice on bad input.
    Integer value = row < 0 || row >= data.getSlotCount() ? null : discountValue();
    if (value == null) return;
    // Type and value are replaced together from the current combo and value field.
    data.getGoodsAt(row).discountType = DiscountType.values()[discountCombo.getSelectionIndex()];
    data.getGoodsAt(row).discountValue = value;
    refresh();
  }

  @MethodAnnotation
  public void removeGoods(SelectionEvent e) {
    int row = goodsGrid.getSelectedRow();
    if (row < 0 || row >= data.getSlotCount()) return;
    // The removed slot's later rows shift up by one.
    data.removeGoodsAt(row);
    refresh();
  }

  /** 保存する。題名かポイント倍率が無効なら示してnull */
  public Bargain save() {
    String title = titleEdit.getText().trim();
    String rewards = rewardsEdit.getText().trim();
    // The title must be non-empty after trimming, and the multiplier one to three digits, 0 to
    // 999.
    if (title.length() == 0 || !rewards.matches("\\d{1,3}")) {
      SwtUtils.showNotice(getShell(), "題名と、ポイント倍率を数で入力してください");
      return null;
    }
    bargain.bgn_title = title;
    bargain.bgn_rewards_sale = Integer.parseInt(rewards);
    // The edited data is stored into the bargain before the record is written and the session
    // committed.
    bargain.setData(data);
    bargain.write(null);
    session.commit();
    return bargain;
  }

  public static class BargainEditDialog extends DialogBase<BargainEditPanel, Bargain> {
    public BargainEditDialog(Control control) {
      super(control, "特売編集", new BargainEditPanel());
    }

    @Override
    protected void setInput(Bargain bargain) {
      panel.setBargain(bargain);
    }

    @Override
    protected Bargain getOutput() {
      return panel.save();
    }
  }
}
