/*
 * Collects, for one goods item, the IDs of its most recent buying-goods rows and wraps each in a
 * slot that reads the entity again from the session when asked. Setting the goods or the count
 * clears the slot array. getSlotCount then runs the query and rebuilds the array, and getSlot
 * reads whatever array that last load left, so getSlotCount must come first. With no goods set,
 * the list is empty.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.BuyingGroup.BuyingType;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 商品の仕入過去履歴の情報をまとめるオブジェクト
 *
 */
public class BuyingGroupList {

  private static final Logger LOGGER = LogFactory2.getLogger(BuyingGroupList.class);

  /** デフォルトのカウント */
  public static final int DEFAULT_COUNT = 10;

  /** データベースセッション */
  protected Session session;

  /** 商品 */
  protected Goods goods;

  /** 要求カウント */
  protected int count = DEFAULT_COUNT;

  /** 仕入先注文一覧（count個） */
  protected BuyingGroupSlot slots[];

  /**
   * コンストラクタ。
   *
   * @param session データベースセッション
   */
  public BuyingGroupList(Session session) {
    this.session = session;
  }

  /**
   * 商品を取得する。
   *
   * @return 商品
   */
  public Goods getGoods() {
    return goods;
  }

  /**
   * 商品を設定する。
   *
   * @param goods 商品
   */
  public void setGoods(Goods goods) {
    this.goods = goods;
    reset();
  }

  /**
   * カウントを取得する。
   *
   * @return カウント
   */
  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    assert count > 0;
    this.count = count;
    reset();
  }

  /**
   * 仕入れ数を取得する。
   *
   * @return 仕入れ数
   */
  public int getSlotCount() {
    loadSlots();
    return slots.length;
  }

  /**
   * 仕入れスロットを取得する。
   *
   * @param index インデックス
   * @return 仕入れスロット
   */
  public BuyingGroupSlot getSlot(int index) {
    return slots[index];
  }

  /**
   * リセットする。
   */
  protected void reset() {
    slots = null;
  }

  /**
   * Runs the query again on every call, since nothing checks for existing slots. Rows are ordered
   * by the buying group's delivery date ascending, so the newest come last.
   */
  protected void loadSlots() {
    if (LOGGER.isTraceEnabled()) LOGGER.trace("ensure " + goods + "," + count);
    if (goods == null) {
      slots = new BuyingGroupSlot[0];
      return;
    }

    // Left outer joins keep buying-goods rows whose group or trace is missing. The goods ID is
    // concatenated straight into the SQL text.
    Long ids[] = session.selectValues(Long.class, "select BGO.f_id from gs_supp_buying_goods BGO "
        + "left outer join gs_supp_buying_group SBP on SBP.f_id=BGO.sbg_buying_group_id "
        + "left outer join gs_trace TR on TR.f_id=SBP.sbp_trace_id " + "where BGO.sbg_goods_id=" + goods.f_id + " " + "order by SBP.sbp_delivery_date");
    if (LOGGER.isTraceEnabled()) LOGGER.trace("ids:" + ids.length);

    // 要求数とIDの数の最小値をとる
    int size = Math.min(count, ids.length);
    
    // 最後のsize個を対象とする
    int base = ids.length - size;
    // Example: 15 IDs with count 10 give size 10 and base 5, keeping ids[5] to ids[14]. Three IDs
    // give size 3 and base 0, keeping all of them.
    assert size >= 0;
    assert base >= 0;

    slots = new BuyingGroupSlot[size];
    for (int i = 0; i < size; i++) {
      slots[i] = new BuyingGroupSlot(ids[base + i]);
    }
  }

  /**
   * 仕入れグループスロット
   *
   */
  public class BuyingGroupSlot {

    /**
     * Only the ID is held; each getter below fetches the entity again through the session.
     */
    Long id;

    private BuyingGroupSlot(Long id) {
      this.id = id;
    }
    
    /**
     * True when the type of the owning buying group is RETURN.
     */
    public boolean isReturn() {
      if (getBuying().getBuyingGroup().getBuyingType()== BuyingType.RETURN) return true;
      return false;
    }
    
    public BuyingGoods getBuying() {
      return (BuyingGoods)session.findEntity(id);
    }

    public BuyingGroup getSupplierOrder() {
      return getBuying().getBuyingGroup();
    }

    /**
     * Returns the supplier of the owning buying group.
     */
    public Supplier getPaymentState() {
      return getSupplierOrder().getSupplier();
    }

    public Trace getTrace() {
      return getSupplierOrder().getTrace();
    }
  }

}
