/*
 * Holds the rows of a matched update import with a separate enabled flag per row, and writes the
 * chosen columns of the enabled rows to goods through GoodsUpdateTask. The constructor copies rows
 * and flags from the import model and registers each JAN with the inherited maker and goods list.
 * getRow refreshes each row's maker id from makerIndex. executeUpdate splits the chosen columns
 * into sales price columns and the rest, and runs one task for each non-empty group, each with its
 * own date.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.bl.pricing.MakerGoodsList;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.imp.GoodsUpdateTask.GoodsColumnOption;
import com.cm55.gs.db.goods.imp.GoodsUpdateTask.UpdateOptionSet;
import com.cm55.gs.db.imp.ImportModel;
import com.cm55.util.EDate;
import com.cm55.util.ProgressTracker;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 商品一括更新の行。取り込んだデータの行（既存の商品に対応付けられたもの）のうち有効な行について、
 * 選んだオプションの列を商品に書き込む。仕入価格は仕入価格の適用日から、販売価格は販売価格の適用日から
 * 有効になる。JANコードのメーカーを確認できるよう、メーカー・商品名のリストでもある。
 */
public class GoodsUpdateRows extends MakerGoodsList {

  /** 販売価格のオプション */
  private static final GoodsColumnOption[] SALES_OPTIONS = {
    GoodsColumnOption.MAKER_PRICE, GoodsColumnOption.DISPLAY_PRICE,
    GoodsColumnOption.SELLING_PRICE, GoodsColumnOption.DISCOUNT_PRICE };

  private final GoodsUpdateImportModel<?> importData;

  private final GoodsUpdateImportModel.UpdateRow<?>[] rows;

  /**
   * Kept apart from the row state; an entry can be true only if its row has a goods id.
   */
  private final boolean[] enabled;

  private UpdateOptionSet options = new UpdateOptionSet();

  private EDate purchasePriceDate = new EDate();

  /**
   * Sales prices default to one day after a fresh EDate, the default used for purchase prices.
   */
  private EDate salesPriceDate = new EDate().addDays(1);

  private boolean makeMainSupplier;

  private boolean writeMaker;

  private ClassTree.Node classNode;

  /** 照合済のデータの全行。商品に対応付けられた行が有効 */
  public GoodsUpdateRows(GoodsUpdateImportModel<?> importData) {
    super(importData.getSession());
    this.importData = importData;
    rows = new GoodsUpdateImportModel.UpdateRow<?>[importData.getRowCount()];
    enabled = new boolean[rows.length];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = importData.getRow(i);
      // A row starts enabled only if it was ENABLED and matched to a goods.
      enabled[i] = rows[i].getState() == ImportModel.RowState.ENABLED && rows[i].getGoodsId() != null;
      String jan = rows[i].getString(GoodsColumnFunc.JanCode.class);
      // Rows with a JAN are added together with their maker name and goods name, so the maker list
      // covers them.
      if (jan != null) add(jan, rows[i].getString(GoodsColumnFunc.MakerName.class), rows[i].getString(GoodsColumnFunc.Name.class));
    }
  }

  public GoodsUpdateImportModel<?> getImportData() {
    return importData;
  }

  public int getRowCount() {
    return rows.length;
  }

  /** 行。メーカーはJANコードから求め直す */
  public GoodsUpdateImportModel.UpdateRow<?> getRow(int index) {
    GoodsUpdateImportModel.UpdateRow<?> row = rows[index];
    String jan = row.getString(GoodsColumnFunc.JanCode.class);
    // Recomputed on every call, so the maker id follows the current maker index rather than the
    // value found at load time.
    if (jan != null) row.setMakerId(makerIndex.findMakerId(jan));
    return row;
  }

  public List<String> getWarnings(int index) {
    return importData.getWarnings(index);
  }

  public boolean isRowEnabled(int index) {
    return enabled[index];
  }

  /** 商品に対応付けられない行は有効にできない */
  public void setRowEnabled(int index, boolean value) {
    // Asking to enable an unmatched row leaves its flag false.
    enabled[index] = value && rows[index].getGoodsId() != null;
  }

  public int getEnabledCount() {
    int count = 0;
    for (boolean b: enabled) if (b) count++;
    return count;
  }

  public void setOptions(UpdateOptionSet options) {
    this.options = options;
  }

  public EDate getPurchasePriceDate() {
    return purchasePriceDate;
  }

  public void setPurchasePriceDate(EDate date) {
    this.purchasePriceDate = date;
  }

  public EDate getSalesPriceDate() {
    return salesPriceDate;
  }

  public void setSalesPriceDate(EDate date) {
    this.salesPriceDate = date;
  }

  /** 取込元の仕入先を主仕入先にするか */
  public void setMakeMainSupplier(boolean value) {
    this.makeMainSupplier = value;
  }

  /** JANコードから求めたメーカーを書き込むか */
  public void setWriteMaker(boolean value) {
    this.writeMaker = value;
  }

  public void setClassNode(ClassTree.Node node) {
    this.classNode = node;
  }

  /**
   * 有効な行を更新する。販売価格以外の列を仕入価格の適用日で、次に販売価格の列を販売価格の適用日で書き込む。
   */
  public void executeUpdate(ProgressTracker progress) {
    if (progress == null) progress = new ProgressTracker();
    Set<Class<? extends GoodsColumnFunc>> salesFuncs = new HashSet<>();
    for (GoodsColumnOption option: SALES_OPTIONS) {
      // Collects the column functions of each chosen sales option; sales options that were not
      // chosen add nothing.
      if (options.contains(option)) for (Class<? extends GoodsColumnFunc> c: option.funcClasses) salesFuncs.add(c);
    }
    Set<Class<? extends GoodsColumnFunc>> otherFuncs = options.getColumnFuncClasses();
    // Sales functions are removed from the rest so that no column is written under both dates.
    // Example: with DISPLAY_PRICE and a cost option chosen, the display price columns go to the
    // sales date task and the others to the purchase date task.
    otherFuncs.removeAll(salesFuncs);
    // The non-sales group runs first, and each task runs under its own child progress step.
    if (!otherFuncs.isEmpty()) createTask(otherFuncs, purchasePriceDate).run(progress.createChild(null, 1));
    if (!salesFuncs.isEmpty()) createTask(salesFuncs, salesPriceDate).run(progress.createChild(null, 1));
    progress.done();
  }

  private GoodsUpdateTask createTask(Set<Class<? extends GoodsColumnFunc>> funcs, EDate date) {
    GoodsUpdateTask task = new GoodsUpdateTask(importData, rows) {
      @Override
      public boolean isWriteSupplier() {
        return makeMainSupplier;
      }
      @Override
      public boolean isWriteMaker() {
        return writeMaker;
      }
    };
    for (int i = 0; i < rows.length; i++) {
      // Called for its side effect of refreshing each row's maker id before the task reads the
      // rows.
      getRow(i);
      task.setSelected(i, enabled[i]);
    }
    task.setValidFuncClasses(funcs);
    task.setDate(date);
    task.setClassNode(classNode);
    return task;
  }
}
