/*
 * Splits incoming quantities across per-supplier undelivered models, creating one model per
 * supplier when first needed and caching it. addQuantityWithSuspension fills the undelivered infos
 * in array order, each up to its remaining quantity, and puts any excess into a suspended slot.
 * When the source is an existing suspended incoming, its quantity is tracked in
 * suspendedQuantities and reduced as it is used, so save can shrink or delete that record. The
 * constructor calls prepare, which the nested classes override to preload slots.
 */
package com.cm55.gs.bl.supplier.adjust;

import com.cm55.gs.bl.supplier.adjust.UndeliveredModel.ArrivalSlot;
import com.cm55.gs.bl.supplier.adjust.UndeliveredModel.SlotKind;
import com.cm55.gs.bl.supplier.adjust.UndeliveredModel.UndeliveredInfo;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * 仕入先ごとの未配送情報をもとに、商品の入荷数量を入荷スロットへ割り当てるクラス。
 */
public class SupplierArrival extends ArrivalBase {

  private static final Logger log = LogFactory2.getLogger(SupplierArrival.class);

  /** 仕入先別未配分情報を保持する */
  protected Map<Supplier, UndeliveredModel> modelsBySupplier = new HashMap<Supplier, UndeliveredModel>();

  /**
   * デフォルト仕入先を指定してコンストラクタ
   */
  public SupplierArrival(ProgressTracker progRoot, Session session, Supplier defaultSupplier) {

    super(session, defaultSupplier);
    if (progRoot == null)
      progRoot = new ProgressTracker();
    // prepare runs inside this constructor, so an override runs before any subclass constructor
    // body.
    prepare(progRoot);
    progRoot.done();
  }

  /**
   * デフォルト仕入先を指定しないコンストラクタ
   */
  public SupplierArrival(ProgressTracker progRoot, Session session) {
    this(progRoot, session, null);
  }

  /**
   * 入荷情報をスタックする
   */
  @SuppressWarnings("unused")
  protected void prepare(ProgressTracker progRoot) {
  }

  /**
   * 仕入先・商品・数量及び附属情報を登録する
   */
  public void addQuantity(Supplier supplier, Goods goods, GsQuantity quantity, boolean registered) {
    addQuantityWithSuspension(supplier, goods, quantity, registered, null);
  }

  /**
   * 仕入先・商品・数量及び附属情報を登録する。元の中断入庫があればセットする。
   */
  protected void addQuantityWithSuspension(Supplier supplier, Goods goods, GsQuantity quantity, boolean registered, SupplierIncoming suspending) {

    if (log.isTraceEnabled())
      log.trace("addOne " + (supplier == null ? "null" : supplier.getName()) + "," + goods.getFullName() + "," + quantity + "," + registered + ","
          + suspending);

    // A null supplier falls back to the default supplier.
    if (supplier == null)
      supplier = defaultSupplier;
    // 元が中断入庫の場合は数量を設定しておく
    if (suspending != null) {
      // Stores the record's full quantity; each allocated part is subtracted below. For example,
      // with a suspended 10 and 6 remaining, the map ends at 4. The leftover 4 becomes a suspended
      // slot tied to the same record, which save skips while it rewrites the record with 4.
      suspendedQuantities.put(suspending, suspending.sin_quantity);
    }

    if (log.isTraceEnabled()) {
      log.trace("add " + supplier.getName() + ", " + goods.getFullName() + ", " + quantity + ", " + registered + ", " + suspending);
    }

    // 仕入先別の未配送情報を取得する
    UndeliveredModel undeliveredModel = getUndelivered(supplier);
    // GoodsIDに対する未配送情報を得た後、入荷数を分割する
    UndeliveredInfo[] undInfoArray = undeliveredModel.getGoodsUndelivered(goods.f_id).infos;
    if (log.isTraceEnabled())
      log.trace("UndeliveredInfo count ... " + undInfoArray.length);
    // Each pass takes the first info that still has a remaining quantity. The loop ends when the
    // quantity is used up or no info has anything remaining.
    while (quantity.isPositive()) {
      UndeliveredInfo subtractInfo = null;
      for (UndeliveredInfo info : undInfoArray) {
        if (info.getRemaining().isPositive()) {
          subtractInfo = info;
          break;
        }
      }
      // 引き算する未配送情報がなくなったら終了
      if (subtractInfo == null) {
        break;
      }
      // 未配送情報の残数を超えない範囲で割り当てる数量を計算する
      GsQuantity subQty = quantity.min(subtractInfo.getRemaining());
      ArrivalSlot arrivalInfo = addInternal(undeliveredModel, subtractInfo, goods, false, subQty,
          suspending != null ? suspending.sin_earliest_limit : null);
      // 元の中断入庫を新しく作ったスロットにセットする
      arrivalInfo.setSuspending(suspending);
      if (suspending != null) {
        suspendedQuantities.put(suspending, suspendedQuantities.get(suspending).subtract(subQty));
      }
      quantity = quantity.subtract(subQty);
    }

    // 未配送情報に割り当てられなかった数量が残っている場合
    if (quantity.isPositive()) {
      ArrivalSlot arrivalInfo = addInternal(undeliveredModel, null, goods, false, quantity,
          suspending != null ? suspending.sin_earliest_limit : null);
      arrivalInfo.setSuspending(suspending);
    }
  }

  /**
   * 適正数を計算する
   */
  public GsQuantity getProperQuantity(Supplier supplier, Goods goods) {

    if (supplier == null)
      supplier = defaultSupplier;
    assert supplier != null;
    assert goods != null;

    if (log.isTraceEnabled())
      log.trace("properQuantity " + supplier.getName() + ", " + goods.getFullName());

    UndeliveredModel model = getUndelivered(supplier);
    UndeliveredInfo[] infos = model.getGoodsUndelivered(goods.f_id).infos;
    // A proper quantity exists only when there is exactly one undelivered info; with none or
    // several, zero is returned.
    if (infos.length != 1) {
      return GsQuantity.ZERO;
    }

    return infos[0].getRemaining();
  }

  @Override
  public void delete(int row) {

    ArrivalSlot info = slots.get(row);
    // Deleting a slot that came from an existing suspended incoming takes its quantity off the
    // tracked value. For example, 4 tracked minus a 4 slot leaves 0, and save then deletes the
    // record.
    if (info.getKind() == SlotKind.SUSPEND && info.getSuspending() != null) {
      GsQuantity qty = suspendedQuantities.get(info.getSuspending());
      if (log.isTraceEnabled())
        log.trace(qty + ", " + info.quantity);

      qty = qty.subtract(info.quantity);
      assert qty.isNotNegative();
      suspendedQuantities.put(info.getSuspending(), qty);
    }
    super.delete(row);
  }

  /**
   * 仕入先に対応する未配送情報を取得する
   */
  private UndeliveredModel getUndelivered(Supplier supplier) {
    if (log.isTraceEnabled())
      log.trace("getSuppUndelivered " + supplier.getName());

    // map内にすでに存在する場合は、そのUndeliveredModelObjectを返す
    UndeliveredModel model = modelsBySupplier.get(supplier);
    if (model != null) {
      return model;
    }

    // 新しく作って、mapに追加する
    model = new UndeliveredModel(supplier, arrivalModel);
    modelsBySupplier.put(supplier, model);
    return model;
  }

  /**
   * 受け入れ件数と新規保留件数のメッセージを返す。 どちらも無ければnullを返す
   */
  public String describePending() {
    StringBuilder buf = new StringBuilder();
    // 入荷明細
    int fillingRows = countIncoming();
    if (fillingRows > 0)
      buf.append(fillingRows + " 件の受け入れを行います。\n");
    // 新規保留
    int newSuspended = countNewSuspended();
    if (newSuspended > 0)
      buf.append(newSuspended + " 件の新規保留行を作成します。\n");
    // Returns null when there is nothing to accept and nothing new to hold.
    if (buf.length() == 0)
      return null;
    return buf.toString();
  }

  /**
   * 明細の数を数える。ただし保留は含まない
   */
  private int countIncoming() {
    int count = 0;
    for (ArrivalSlot slot : slots) {
      switch (slot.getKind()) {
        case SUSPEND:
          break;
        case NORMAL:
        case PARENT:
        case CHILD:
          count++;
          break;
        default:
          assert false;
          break;
      }
    }
    return count;
  }

  /**
   * 新規保留を数える
   */
  private int countNewSuspended() {
    int count = 0;
    // Only suspended slots not tied to an existing suspended incoming count as new.
    for (ArrivalSlot info : slots)
      if (info.getSuspending() == null && info.getKind() == SlotKind.SUSPEND)
        count++;
    return count;
  }

  /**
   * サービス商品のBuyingGoodsで未入荷があるものを全部入荷する
   */
  public static class ServiceArrival extends SupplierArrival {
    public ServiceArrival(ProgressTracker progRoot, Session session) {
      super(progRoot, session);
    }

    @Override
    protected void prepare(ProgressTracker progRoot) {

      Session.WhereClause where = new Session.WhereClause();

      where.add("sbp_buying_type<>" + BuyingGroup.BuyingType.RETURN.ordinal());
      where.add("sbg_done < sbg_quantity");
      where.add("gds_is_service=1");

      // Selects buying goods that are not fully done, in non-return buying groups, whose goods are
      // flagged as service; each one is added with its remaining quantity.
      Long[] ids = session.queryValues(Long.class,
          "select SBG.f_id" + " from gs_supp_buying_goods SBG" + " left outer join gs_goods GDS on GDS.f_id=sbg_goods_id"
              + " left outer join gs_supp_buying_group SBP on SBP.f_id=sbg_buying_group_id" + where,
          new Object[] {});

      // 個数分ループさせる
      for (Long id : ids) {
        BuyingGoods buyingGoods = (BuyingGoods) session.getRecord(id);
        addQuantity(buyingGoods.getBuyingGroup().getSupplier(), buyingGoods.getGoods(), buyingGoods.getRemainingQuantity(), false);
      }
    }
  }

  /**
   * 中断入庫を読み込んで入荷スロットに割り当てるクラス
   */
  public static class SuspendedArrival extends SupplierArrival {
    public SuspendedArrival(ProgressTracker progRoot, Session session) {
      super(progRoot, session);
    }

    @Override
    protected void prepare(ProgressTracker progRoot) {
      if (progRoot == null)
        progRoot = new ProgressTracker();
      // Progress is split into two steps: fetching the records, then processing them.
      ProgressTracker progArray = progRoot.createChild(null, 2);

      // 保留中スロットを取得
      SupplierIncoming.SupplierIncomingDao store = session.getStore(SupplierIncoming.class);

      SupplierIncoming[] recs = store.select(progArray.createChild("レコード取得", 1), "sin_suspended=1");

      ProgressTracker recProgress = progArray.createChild("データ処理", recs.length);
      for (SupplierIncoming rec : recs) {
        recProgress.inc();
        // Records whose group is marked as a return are skipped.
        if (rec.getGroup().sig_return)
          continue;
        // The record is passed so that its quantity is tracked and later rewritten or deleted by
        // save.
        this.addQuantityWithSuspension(rec.getSupplier(), rec.getGoods(), rec.sin_quantity, false, rec);
      }

      recProgress.done();
      progRoot.done();
    }
  }
}
