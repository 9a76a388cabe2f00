/*
 * A small panel for registering a new goods record from a JAN code, a name, a reading and a maker.
 * Each edit of the JAN field looks the code up in MakerBarcodes and, when it resolves to a stored
 * Maker, puts that maker into the selector. The nested factory shows the panel as a dialog, and
 * its getOutput() calls createGoods(). createGoods() builds and writes the Goods record, or
 * returns null when the user declines to register without a JAN code.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextInput;
import com.cm55.ui.TextItem;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.Maker.MakerStore;
import com.cm55.gs.db.maker.MakerBarcodes;
import com.cm55.gs.swt.input.MultiLineTextInput;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.maker.MakerSelector;
import com.cm55.util.FieldMarker;
import com.cm55.util.TextUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;

/**
 * 簡易な商品登録。
 * <p>
 * 以下を入力する。
 * <li>JAN
 * <li>商品名
 * <li>商品よみ
 * <li>メーカー
 *
 */
public class GoodsQuickRegister extends BasePanel {

  private static final Log log = LogFactory.getLog(GoodsQuickRegister.class);

  /**
   * Matched by name by the "janCodeText" Bind in the constructor, so this field name and that
   * string must stay equal.
   */
  @FieldMarker
  public JanCodeField janCodeText;

  protected MakerSelector makerSelector;

  /**
   * JANコード入力欄。テキストが変更されるとJANによってメーカー入力欄を変える。
   *
   */
  public class JanCodeField extends TextInput {
    /**
     * Runs on every text change, including partial codes, so a lookup happens per keystroke; when
     * nothing matches, the maker already chosen is left unchanged.
     */
    @Override
    protected void modifyText(org.eclipse.swt.events.ModifyEvent e) {
      fillMakerByJan(getText());
    }
  }


  /**
   * Bound by the "nameText" string in the constructor; the field name and that string must stay
   * equal.
   */
  @FieldMarker
  public NameTextField nameText;

  /**
   * Bound by the "yomiText" string in the constructor; the field name and that string must stay
   * equal.
   */
  @FieldMarker
  public MultiLineTextInput yomiText;


  public GoodsQuickRegister() {
    // The selector is registered as a component before its getItem() is placed in the layout
    // below.
    addComponent(makerSelector = new MakerSelector());

    Item2 infoItem = new PairedGroup(
        new LabelItem(null, "JANコード"),
        new Bind("janCodeText", JanCodeField.class),
        new LabelItem(null, "商品名"),
        new Bind("nameText", NameTextField.class),
        new LabelItem(null, "商品よみ"),
        new Bind("yomiText", MultiLineTextInput.class),
        new LabelItem(null, "メーカー"),
        new TextItem(null, "", makerSelector.getItem())
    );

    panelItem = new ControllerItem(this,
        new TextItem(null, "簡易商品登録", infoItem));
  }

  @Override
  protected void initialize() {}


  private final void placeholder() {}

  /** JANコードによってメーカーを設定する */
  public void fillMakerByJan(String text) {

    // Two lookups in turn, barcode to maker id and then id to Maker record; if either one finds
    // nothing, the method returns early and the selector keeps its current maker.
    MakerBarcodes operator = MakerBarcodes.getInstance(db);
    Long makerId = operator.findMakerId(text);
    if (makerId == null) return;

    MakerStore makerStore = db.getStore(Maker.class);
    Maker maker = makerStore.findRecord(makerId);
    if (maker == null) return;

    makerSelector.setMaker(maker);
  }

  protected Goods createGoods() {

    // A blank JAN stays null and is stored as null, while a blank name or reading is stored as an
    // empty string.
    String janCode = TextUtil.nullIfBlank(janCodeText.getText());
    if (janCode == null) {
      boolean yes = SwtUtils.askRetry(
          getShell(),
          "JANコードなしで商品登録してよろしいですか？"
          );
      // Declining returns null, which the dialog treats as nothing registered, and no record is
      // created.
      if (!yes) return null;
    }

    String name = TextUtil.nullIfBlank(nameText.getText());
    if (name == null) name = "";

    String yomi = TextUtil.nullIfBlank(yomiText.getText());
    if (yomi == null) yomi = "";

    GoodsStore goodsStore = db.getStore(Goods.class);
    Goods goods = goodsStore.newRecord();
    // A new goods code is generated on every call, before any field is filled.
    goods.gds_code = goodsStore.generateCode();
    goods.gds_name = name;
    goods.setYomi(yomi);
    goods.setJanCode(janCode);

    Maker maker = makerSelector.getMaker();

    // With no maker selected, gds_maker_id is left as newRecord() set it.
    if (maker != null) goods.gds_maker_id = maker.f_id;
    goods.write(null);

    return goods;
  }

  public static class GoodsQuickRegisterFactory extends DialogBase<GoodsQuickRegister,Goods> {
    public GoodsQuickRegisterFactory(Control parentControl) {
      super(parentControl, "商品簡易登録", new GoodsQuickRegister());
    }

    /** 入力は無い（常に空の登録画面から始める） */
    @Override
    protected void setInput(Goods input) {
    }

    /** ダイアログを開いて登録させ、作成した商品を返す。登録しなければnull */
    public Goods create(com.cm55.gs.orm.Session session) {
      return showDialog(session);
    }

    @Override
    protected Goods getOutput() {
      // The record is created only here, when the dialog asks for its output, so the user's answer
      // to the blank-JAN question decides whether getOutput() returns null.
      return panel.createGoods();
    }
  }

}
