/*
 * Import model for registering new goods. Each row is enabled only when it has a name. setup looks
 * up the row's JAN code and goods code among existing goods, and collectWarnings turns those
 * findings into messages; getWarnings serves these messages by row index.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.goods.Goods;

import java.util.List;

/**
 * 新しい商品を登録するためのインポートモデル。
 * <p>
 * 各行は商品名を必須とし、JANコードが既存の商品にあるかどうかを{@link Row#getCheckResult()}に持つ。
 */
public class GoodsImportModel extends GoodsUpdateImportModel<GoodsImportModel.Row> {

  /** JANコードの照合結果 */
  public enum CheckResult {
    /** JANコードがない */
    EMPTY,
    /** 既存の商品にない */
    NONE,
    /** 一つの既存商品にある */
    SINGLE,
    /** 複数の既存商品にある */
    MULTIPLE;
  }

  @Override
  public String validateTemplate() {
    // Returning null means the template is accepted.
    if (template.lacksFunc(GoodsColumnFunc.Name.class)) return "少なくとも商品名は指定してください";
    return null;
  }

  @Override
  protected Row[] newRowArray(int size) {
    return new Row[size];
  }

  @Override
  protected Row newRow(int size) {
    return new Row(this, size);
  }

  @Override
  public List<String> getWarnings(int index) {
    return rows[index].collectWarnings((GoodsRegistrar.ForcedCodeSettings)null);
  }

  /** 登録する行 */
  public static class Row extends GoodsUpdateImportModel.UpdateRow<GoodsImportModel> {

    private CheckResult checkResult = CheckResult.EMPTY;

    /** 商品コード列の値を持つ既存の商品があるか */
    private boolean codeExists;

    public Row(GoodsImportModel model, int size) {
      super(model, size);
    }

    /** 商品名のない行は登録できない。JANコードと商品コードを既存の商品と照合する */
    @Override
    protected void setup() {
      // A missing name inhibits the row, but the lookups below still run so the warnings stay
      // complete.
      state = getString(GoodsColumnFunc.Name.class) == null ? RowState.INHIBITED : RowState.ENABLED;
      Goods.GoodsStore goodsStore = model.getSession().getStore(Goods.class);
      String jan = getString(GoodsColumnFunc.JanCode.class);
      if (jan == null) {
        checkResult = CheckResult.EMPTY;
      } else {
        Goods[] found = goodsStore.findByJan(jan);
        // Two goods with this JAN give MULTIPLE and none give NONE. A row without a JAN stays
        // EMPTY and no lookup is made.
        checkResult = found.length == 0 ? CheckResult.NONE : found.length == 1 ? CheckResult.SINGLE : CheckResult.MULTIPLE;
      }
      Integer code = getInteger(GoodsColumnFunc.Code.class);
      // Without a code value no lookup is made, and codeExists is false.
      codeExists = code != null && goodsStore.findByCode(code) != null;
    }

    public CheckResult getCheckResult() {
      return checkResult;
    }

    /** 行の警告 */
    public List<String> collectWarnings(GoodsRegistrar.ForcedCodeSettings settings) {
      // Copies the row's warnings, so the messages added below never change the row's own list.
      List<String> list = new java.util.ArrayList<>(warnings);
      if (state == RowState.INHIBITED) list.add("※商品名がありません");
      switch (checkResult) {
        case SINGLE:
          list.add("JANコード「" + getString(GoodsColumnFunc.JanCode.class) + "」の商品は既に登録されています");
          break;
        case MULTIPLE:
          list.add("JANコード「" + getString(GoodsColumnFunc.JanCode.class) + "」の商品は既に複数登録されています");
          break;
        // EMPTY and NONE add no message.
        default:
          break;
      }
      if (codeExists) {
        list.add("商品コード「" + getInteger(GoodsColumnFunc.Code.class) + "」は既に使われています。"
          + "このまま登録すると、他の商品コードが割り当てられます。");
      }
      return list;
    }
  }
}
