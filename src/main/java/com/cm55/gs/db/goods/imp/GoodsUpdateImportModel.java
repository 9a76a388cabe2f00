/*
 * Import model for updating goods that already exist. checkDuplicates runs setup on every row,
 * which matches the row to a stored goods record by goods code, then JAN code, then supplier part
 * number, and marks unmatched rows INHIBITED. importRow writes nothing; callers such as
 * GoodsUpdateRows read the matched goods id and the cell values from each UpdateRow. The supplier
 * set here is shared by all rows for the part number lookup.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.imp.ImportModel;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.util.ProgressTracker;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * 既存の商品を更新するためのインポートモデル。
 * <p>
 * 各行は商品コード、JANコード、仕入先品番（この順）で既存の商品に対応付けられ、
 * 対応する商品がない行はINHIBITEDとなる。行の値は呼び出し側が{@link UpdateRow}から取り出して使う。
 */
public abstract class GoodsUpdateImportModel<R extends GoodsUpdateImportModel.UpdateRow<?>> extends ImportModel<R> {

  /** 仕入先品番を照合する仕入先。nullなら仕入先品番では照合しない */
  protected Supplier supplier;

  public void setSupplier(Supplier supplier) {
    this.supplier = supplier;
  }

  public Supplier getSupplier() {
    return supplier;
  }

  /** テンプレートの誤り。使えるときはnull */
  public abstract String validateTemplate();

  @Override
  public String checkTemplate() {
    if (template == null) return "読込設定がありません";
    // A template exists at this point, so the check is left to the subclass's rules for which
    // columns an update needs.
    return validateTemplate();
  }

  /** 各行の値を読み、既存の商品に対応付ける。作業スレッドから呼ばれるので表示には知らせない */
  @Override
  public void checkDuplicates(ProgressTracker progress) {
    if (progress == null) progress = new ProgressTracker();
    ProgressTracker counter = progress.createChild(null, rows.length);
    for (R row : rows) {
      counter.inc();
      // setup resets the state, so a row the user disabled earlier becomes ENABLED again, or
      // INHIBITED, each time this runs.
      row.setup();
    }
    progress.done();
  }

  @Override
  public ImportResult prepareYomiConversion() {
    // The returned result always reports an error, because an update carries no column to add
    // readings to.
    return new ImportResult() {
      @Override
      public String getError() {
        return "ふりがなを付ける列がありません";
      }
    };
  }

  /** 行は呼び出し側が取り出して使うので、ここでは登録しない */
  @Override
  protected void importRow(R row) {
  }

  @Override
  public List<String> getWarnings(int index) {
    // Replaces the base warnings with the row's own warnings plus its match failure, without the
    // base class's duplicate count message.
    return rows[index].collectWarnings(null);
  }

  /**
   * 商品に対応付けられる行。
   */
  public static class UpdateRow<M extends GoodsUpdateImportModel<?>> extends ImportModel.ImportRow<M> {

    /** 対応する商品のID。なければnull */
    protected Long goodsId;

    /** 商品に対応付けられなかった理由 */
    protected String goodsError;

    public UpdateRow(M model, int size) {
      super(model, size);
    }

    /** 商品を対応付ける。対応する商品がなければINHIBITEDとなる */
    protected void setup() {
      // Clearing the previous match first lets setup run again without an old goods id or message
      // surviving.
      state = RowState.ENABLED;
      goodsId = null;
      goodsError = null;
      findGoods();
      if (goodsId == null) state = RowState.INHIBITED;
    }

    /**
     * Each lookup that finds exactly one goods returns at once; a failing lookup writes its
     * message and the next one is tried, so a later failure overwrites an earlier one. Example:
     * goods code 12 is not found but the JAN is found once, so the JAN's goods id is used, and the
     * code message stays unused because collectWarnings shows it only while goodsId is null.
     */
    private void findGoods() {
      GoodsUpdateImportModel<?> m = getModel();
      Goods.GoodsStore goodsStore = m.getSession().getStore(Goods.class);

      Integer code = getInteger(GoodsColumnFunc.Code.class);
      if (code != null) {
        Goods goods = goodsStore.findByCode(code);
        if (goods != null) {
          goodsId = goods.f_id;
          return;
        }
        goodsError = "※商品コード" + code + "の商品がありません";
      }

      String jan = getString(GoodsColumnFunc.JanCode.class);
      if (jan != null) {
        Goods[] found = goodsStore.findByJan(jan);
        if (found.length == 1) {
          goodsId = found[0].f_id;
          return;
        }
        goodsError = found.length == 0 ? "※JANコード" + jan + "の商品がありません" : "※JANコード" + jan + "の商品が複数あります";
      }

      String suppCode = getString(GoodsColumnFunc.SuppCode.class);
      // The part number is looked up only when the model has a supplier; otherwise that column is
      // ignored.
      if (suppCode != null && m.supplier != null) {
        PurchasePrice.PurchasePriceStore priceStore = m.getSession().getStore(PurchasePrice.class);
        PurchasePrice[] found = priceStore.findByGoodsCode(m.supplier.f_id, suppCode);
        if (found.length == 1) {
          goodsId = found[0].pcp_goods_id;
          return;
        }
        goodsError = found.length == 0 ? "※仕入先品番" + suppCode + "の商品がありません" : "※仕入先品番" + suppCode + "の商品が複数あります";
      }

      // Set only when none of the three lookups ran, that is, the row had no usable identifying
      // value.
      if (goodsError == null) goodsError = "※商品を特定するコードがありません";
    }

    /** 対応する商品のID */
    public Long getGoodsId() {
      return goodsId;
    }

    /** メーカーID。メーカー列から求められたもの */
    protected Long makerId;

    /** 登録済み */
    protected boolean done;

    public Long getMakerId() {
      return makerId;
    }

    public void setMakerId(Long makerId) {
      this.makerId = makerId;
    }

    /** 取り込み元（仕入先などを持つモデル） */
    public GoodsUpdateImportModel<?> getSource() {
      return model;
    }

    public void markDone() {
      done = true;
    }

    public boolean isDone() {
      return done;
    }

    /** 登録後の処理。登録済みとする */
    public void postProcess() {
      markDone();
    }

    /**
     * 画像などのファイルを読む。相対パスは読み込んだファイルのフォルダから探す。読めなければnull
     */
    public byte[] readBytes(String path) {
      if (path == null) return null;
      File file = new File(path);
      // A relative path is resolved against the folder of the loaded file; with no file set, it
      // stays relative to the process's working directory.
      if (!file.isAbsolute() && model.getFile() != null) file = new File(model.getFile().getParentFile(), path);
      try {
        return Files.readAllBytes(file.toPath());
      } catch (IOException | RuntimeException ex) {
        return null;
      }
    }

    /** 金額列の値。カンマ・円記号を除いて読む */
    public Double getAmount(Class<? extends GoodsColumnFunc> funcClass) {
      String s = getString(funcClass);
      if (s == null) return null;
      // Strips thousands separators, backslash, both yen signs and 円 before parsing; for example
      // "¥1,200円" becomes "1200" and gives 1200.0, while "abc" gives null.
      s = s.replace(",", "").replace("\\", "").replace("¥", "").replace("￥", "").replace("円", "").trim();
      try {
        return Double.valueOf(s);
      } catch (NumberFormatException ex) {
        return null;
      }
    }

    /** 行の警告 */
    public List<String> collectWarnings(GoodsRegistrar.SettingsSnapshot settings) {
      // Copies the list, so callers can change it without touching the row's warnings.
      List<String> list = new ArrayList<>(warnings);
      if (goodsError != null && goodsId == null) list.add(goodsError);
      return list;
    }
  }
}
