/*
 * Registers or updates goods from imported rows and supplies the settings a GoodsRegistrar reads
 * while it works. GoodsColumnOption maps user-facing column choices to column function classes,
 * and UpdateOptionSet turns a chosen set of options into the function-class set that
 * setValidFuncClasses stores. run opens a transaction and hands each selected row to a
 * GoodsRegistrar built with this task as its settings snapshot. It then commits the class tree,
 * post-processes the same rows and commits. Set the registration date, keep flags and allowed
 * columns before run, because the registrar reads them through this object.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 登録・更新タスク。
*/
public class GoodsUpdateTask extends GoodsUpdateBase
  implements GoodsRegistrar.SettingsSnapshot {

  /** ロガー */
  private static final Logger LOG = LogFactory2.getLogger(GoodsUpdateTask.class);

  /**
   * 登録・更新可能なカラムのオプション。複数のカラムを指定するものがあることに注意。
   */
  public static enum GoodsColumnOption {

    GOODS_NAME("商品名", GoodsColumnFunc.Name.class),
    GOODS_YOMI("商品よみ", GoodsColumnFunc.Yomi.class),
    GOODS_SPEC("規格", GoodsColumnFunc.Spec.class),
    JANCODE("JANコード", GoodsColumnFunc.JanCode.class),
    PER_CASE("ケース入数", GoodsColumnFunc.QtyPerCase.class),
    PER_BOARD("ボール入数", GoodsColumnFunc.QtyPerBoard.class),
    ORDER_POINT("発注点", GoodsColumnFunc.OrderPoint.class),
    ADEQUATE_STOCK("適正在庫数", GoodsColumnFunc.AdequateStock.class),
    ORDER_UNIT("発注単位", GoodsColumnFunc.OrderUnit.class),
    SUPPLIER_CODE("仕入先品番", GoodsColumnFunc.SuppCode.class),
    PURCHASE_PRICE("仕入価格", GoodsColumnFunc.StdPurchasePrice.class),
    CARFARE_PRICE("運賃", GoodsColumnFunc.StdPurchasePrice.class),
    /**
     * Options like this one carry two function classes, the Exc and Inc variants, so enabling the
     * option enables both columns.
     */
    MAKER_PRICE("メーカー価格", GoodsColumnFunc.MakerPriceExc.class, GoodsColumnFunc.MakerPriceInc.class),
    DISPLAY_PRICE("表示価格", GoodsColumnFunc.DisplayPriceExc.class, GoodsColumnFunc.DisplayPriceInc.class),
    SELLING_PRICE("売上価格", GoodsColumnFunc.SellingPriceExc.class, GoodsColumnFunc.SellingPriceInc.class),
    DISCOUNT_PRICE("値引価格", GoodsColumnFunc.DiscountPriceExc.class, GoodsColumnFunc.DiscountPriceInc.class),
    /**
     * This option takes its function classes from GoodsColumnFunc.classColumns, which is passed in
     * as the varargs array.
     */
    CLASS_TREENODE("分類項目", GoodsColumnFunc.classColumns),
    GOODS_IMAGE("画像", GoodsColumnFunc.ImagePath.class),
    USER1("ユーザ列1", GoodsColumnFunc.User1.class),
    USER2("ユーザ列2", GoodsColumnFunc.User2.class),
    USER3("ユーザ列3", GoodsColumnFunc.User3.class),
    USER4("ユーザ列4", GoodsColumnFunc.User4.class),
    USER5("ユーザ列5", GoodsColumnFunc.User5.class);
    ;
    /** 説明文 */
    public final String desc;
    /** 関連したGoodsColumnのクラス */
    public Class<? extends GoodsColumnFunc>[] funcClasses;
    /** 説明文の配列取得 */
    public static final String[] descriptions
    = new ArrayConverter<GoodsColumnOption, String>(String.class) {
      @Override
      public String convert(GoodsColumnOption col) {
        // The descriptions array is built once from values(), so index i of descriptions matches
        // the option with ordinal i. A list built from it lines up with the declaration order.
        return col.desc;
      }
    }.convertToArray(values());

    
    /** コンストラクタ */
    GoodsColumnOption(String desc, Class<? extends GoodsColumnFunc>... funcClasses) {
      this.desc = desc;
      this.funcClasses = funcClasses;
    }

  }

  ////////////////////////////////////////////////////////////////////////
  /**
   * 更新・登録対象オプションコントローラ。
   */
  public static class UpdateOptionSet {

    /** 仕入オプション群 */
    private static final EnumSet<GoodsColumnOption> PURCHASE_OPTIONS
      = EnumSet.of(
          GoodsColumnOption.PURCHASE_PRICE, GoodsColumnOption.CARFARE_PRICE);

    /** 販売オプション群 */
    private static final EnumSet<GoodsColumnOption> SALES_OPTIONS
      = EnumSet.of(
          GoodsColumnOption.MAKER_PRICE, GoodsColumnOption.DISPLAY_PRICE,
          GoodsColumnOption.SELLING_PRICE, GoodsColumnOption.DISCOUNT_PRICE);

    /**
     * Backing set of enabled options. EnumSet iterates in declaration order, and adding an option
     * twice has no effect.
     */
    final EnumSet<GoodsColumnOption> options;

    /**
     * コンストラクタ。全てのオプションが無効である。
     */
    public UpdateOptionSet() {
      this(false);
    }

    /**
     * コンストラクタ
     * @param filled trueなら全オプションがfalseなら空
     */
    public UpdateOptionSet(boolean filled) {
      // With filled true, every option is enabled. Otherwise the set starts empty and is grown
      // through add.
      if (filled) options = EnumSet.allOf(GoodsColumnOption.class);
      else options = EnumSet.noneOf(GoodsColumnOption.class);
    }

    /**
     * コンストラクタ。初期有効オプションを指定可能である。
     */
    public UpdateOptionSet(GoodsColumnOption... opts) {
      options = EnumSet.noneOf(GoodsColumnOption.class);
      for (GoodsColumnOption opt: opts) options.add(opt);
    }

    /**
     * 追加。
     * @param opt 追加されるオプション
     */
    public void add(GoodsColumnOption opt) {
      options.add(opt);
    }

    /**
     * オプションの有無を得る。
     * @param opt オプション
     * @return 有効ならtrue
     */
    public boolean contains(GoodsColumnOption opt) {
      return options.contains(opt);
    }

    
    /**
     * 登録/更新対象となるGoodsColumnFuncのクラスコレクションを得る。
     * @return GoodsColumnFuncのクラスコレクション。
     */
    public Set<Class<? extends GoodsColumnFunc>> getColumnFuncClasses() {

      if (LOG.isTraceEnabled()) LOG.trace("UpdateOptionSet.getColumnFuncClasses");

      // A HashSet merges function classes shared between options. For example, PURCHASE_PRICE and
      // CARFARE_PRICE both list StdPurchasePrice, so enabling both adds one entry. An empty option
      // set yields an empty, non-null set.
      Set<Class<? extends GoodsColumnFunc>> result = new HashSet<>();
      for (GoodsColumnOption opt: options) {
        if (LOG.isTraceEnabled()) LOG.trace(" opt:" + opt);
        for (Class<? extends GoodsColumnFunc> c: opt.funcClasses) result.add(c);
      }
      if (LOG.isTraceEnabled()) LOG.trace(" " + result.size());
      return result;
    }

    /** 仕入オプションの個数 */
    public int countPurchaseOptions() {
      // The set is cloned before retainAll so the intersection does not remove entries from
      // options. For example, {GOODS_NAME, PURCHASE_PRICE, MAKER_PRICE} counts 1 here and 1 in
      // countSalesOptions.
      EnumSet<GoodsColumnOption> r = options.clone();
      r.retainAll(UpdateOptionSet.PURCHASE_OPTIONS);
      return r.size();
    }

    /** 販売オプションの個数 */
    public int countSalesOptions() {
      EnumSet<GoodsColumnOption> r = options.clone();
      r.retainAll(UpdateOptionSet.SALES_OPTIONS);
      return r.size();
    }
  }

  ////////////////////////////////////////////////////////////////////////
  /** 登録日 */
  private EDate date;

  /** 基準日 */
  private EDate baseDate;

  /** 既存在庫を維持するかどうか */
  private boolean keepStock;

  /** 既存単価を維持するかどうか */
  private boolean keepPrice;

  /** このクラスの中で登録に使用するカラム機能クラス */
  private Set<Class<? extends GoodsColumnFunc>> validFuncClasses;

  /** 登録用Classノード */
  private ClassTree.Node classNode;

  /////////////////////////////////////////////////////////////////////////////
  /**
   * コンストラクタ
   * @param model このモデルより作成
   * @param rows 処理対象行候補
   */
  public GoodsUpdateTask(GoodsUpdateImportModel<?> model, GoodsUpdateImportModel.UpdateRow<?>[] rows) {
    super(model, rows);
    // baseDate is set to the current date, and date is one day after it. getPriceEndDate then
    // steps back one day from date, which lands on the base date unless either date is changed
    // later.
    date = (baseDate = new EDate()).addDays(1);
    selected = new boolean[rows.length];
    for (int i = 0; i < selected.length; i++) selected[i] = true;
  }

  /** 登録日 */
  public EDate getDate() { return date; }

  public void setDate(EDate date) { this.date = date; }

  public void setKeepStock(boolean keepStock) { this.keepStock = keepStock; }

  public boolean isKeepStock() { return keepStock; }

  public void setKeepPrice(boolean keepPrice) { this.keepPrice = keepPrice; }

  public boolean isKeepPrice() { return keepPrice; }

  public void setValidFuncClasses(Set<Class<? extends GoodsColumnFunc>> validFuncClasses) {
    this.validFuncClasses = validFuncClasses;
  }

  public Set<Class<? extends GoodsColumnFunc>> getValidFuncClasses() {
    return validFuncClasses;
  }

  /** 新しい価格の開始日。登録日 */
  @Override
  public EDate getPriceStartDate() { return date; }

  /** 古い価格の終了日。登録日の前日 */
  @Override
  public EDate getPriceEndDate() { return date.addDays(-1); }

  /** 仕入先品番を更新する場合は主仕入先も書き込む */
  @Override
  public boolean isWriteSupplier() { return isAllowed(GoodsColumnFunc.SuppCode.class); }

  /** メーカー名を更新する場合はメーカーも書き込む */
  @Override
  public boolean isWriteMaker() { return isAllowed(GoodsColumnFunc.MakerName.class); }

  private boolean isAllowed(Class<? extends GoodsColumnFunc> funcClass) {
    // A null set means no restriction, so every column function counts as allowed. A non-null set
    // allows only its members, and an empty set allows none.
    return validFuncClasses == null || validFuncClasses.contains(funcClass);
  }

  /** 登録対象とするカラムクラス。nullなら全カラム */
  @Override
  public Set<Class<? extends GoodsColumnFunc>> getAllowedColumns() {
    // Returns the stored set reference itself. Null tells the registrar to use all columns.
    return validFuncClasses;
  }

  @Override
  public void setClassNode(ClassTree.Node classNode) { this.classNode = classNode; }

  public ClassTree.Node getClassNode() { return classNode; }

  /** 基準日 */
  public EDate getBaseDate() { return baseDate; }

  public void setBaseDate(EDate baseDate) { this.baseDate = baseDate; }
  
  public List<String> getRowMessages(int i) {
    // Passes this task to the row so its warnings can depend on the current settings, such as
    // allowed columns and keep flags.
    return rows[i].collectWarnings(this);
  }


  /**
   * 登録実行
   * @param progRoot プログレスモニタ
   */
  @Override
  public void run(ProgressTracker progRoot) {

    // A missing tracker is replaced by a fresh one so the progress calls below need no null
    // checks.
    if (progRoot == null) progRoot = new ProgressTracker();

    Session session = getSession();
    GoodsRegistrar registrar = new GoodsRegistrar(session, getModel().getTemplate(), this);
    // The child counter is sized by countSelected, which matches the one inc per selected row in
    // the loop below. For example, 10 rows with 3 deselected gives a total of 7.
    ProgressTracker progCounter = progRoot.createChild(null, countSelected());

    Transaction savept = session.beginTransaction();
    try {
      for (int i = 0; i < rows.length; i++) {
        if (!isSelected(i)) continue;
        progCounter.inc();

        GoodsUpdateImportModel.UpdateRow<?> row = rows[i];

        // 商品を登録する
        Long goodsId = row.getGoodsId();
        // Each selected row is expected to already carry a goods id. The assertion checks this
        // only when the JVM runs with assertions enabled.
        assert goodsId != null;
        registrar.registerRowFor(row, goodsId);
      }

      // 分類木を更新する
      registrar.commitClassTree();

      // 全て登録してから事後処理
      for (int i = 0; i < rows.length; i++) {
        // Post-processing is a separate pass that starts only after every selected row is
        // registered and the class tree is committed. It uses the same selection test, so both
        // passes cover the same rows.
        if (!isSelected(i)) continue;
        GoodsUpdateImportModel.UpdateRow<?> row = rows[i];
        row.postProcess();
      }
      // Commit is reached only if both passes finish. An exception skips it and leaves the
      // transaction to the rollback in the finally block.
      savept.commit();
    } finally {
      // 何か例外が発生してもロールバックできるようにする
      savept.rollback();
    }

    // Marked done only on success, because an exception propagates out before this line.
    progRoot.done();
  }
}
