/*
 * Holds the ordered list of goods ids shown as rows, each wrapped in a GoodsSlot that fetches its
 * Goods record from the session on demand. count and getSlot load the list lazily from gs_goods,
 * and reset drops it so the next access queries again. indexOfGoods, addSlot, removeSlot and
 * getGoodsIds work on the loaded list. setGoodsIds replaces it with a caller-supplied order.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class GoodsSlotList {

  private static final Logger LOG = LogFactory2.getLogger(GoodsSlotList.class);

  private Session session;
  
  private List<GoodsSlot>slots;

  public GoodsSlotList(Session session) {
    this.session = session;
  }
  
  public int count() {
    ensureLoaded(); return slots.size(); 
  }
  
  public GoodsSlot getSlot(int row) {
    ensureLoaded(); return slots.get(row);
  }
 
  /**
   * Goodsの順番
   */
  public int indexOfGoods(Long personId) {
    // Does not call ensureLoaded, so slots must already be loaded through count, getSlot or
    // setGoodsIds.
    for (int i = 0; i < slots.size(); i++) {
      if (slots.get(i).goodsId.equals(personId)) return i;
    }
    return -1;
  }

  public void reset() {
    slots = null;
  }
  
  private void ensureLoaded() {
    if (slots != null) return;
    
    // Excludes rows with a non-null gds_system and orders by reading, then name, then id, so the
    // id makes the order deterministic when readings and names tie.
    Long[]ids = session.selectValues(Long.class,
        "select f_id from gs_goods  where gds_system is null order by gds_yomi,gds_name,f_id", new Object[0]);

    slots= new ArrayConverter<Long, GoodsSlot>(GoodsSlot.class) {
      @Override
      public GoodsSlot convert(Long id) {
        return new GoodsSlot(id);
      }
    }.convertToArrayList(ids);
  }
  
  /**
   * 新しい商品を追加する
   */
  public int addSlot(Long id) {
    // スロットに追加
    slots.add(new GoodsSlot(id));
    // Returns the new row index, which is always the last position because the slot is appended.
    return (slots.size()-1);
  }
  
  /**
   * 指定行を削除する。削除に成功すればtrue
   * @param row 行
   * @return 成功の場合はtrue
   */
  public boolean removeSlot(int row) {
    // The slot leaves the list only if the deletion completes without a DbException. On failure
    // the row stays and false is returned, and other exception types propagate.
    var goods = getSlot(row).getGoods();
    try {
      goods.deleteWithRelations(null);
      slots.remove(row);
      return true;
    } catch (DbException t) {
      return false;
    }
  }
  
  public Long[] getGoodsIds() {
    return new ArrayConverter<GoodsSlot, Long>(Long.class) {
      @Override
      public Long convert(GoodsSlot slot) {
        return slot.goodsId;
      }
    }.convertCollection(slots);
  }
  
  public void setGoodsIds(Long[]goodsIds) {
    var newSlots = new ArrayConverter<Long, GoodsSlot>(GoodsSlot.class) {
      @Override
      public GoodsSlot convert(Long id) {
        return new GoodsSlot(id);
      }
    }.convertToArray(goodsIds);
    
    // Copies into an ArrayList so later addSlot and removeSlot calls can change the list's size.
    slots= new ArrayList<>(newSlots.length);
    for (int i = 0; i < newSlots.length; i++) slots.add(newSlots[i]);
  }

  public class GoodsSlot {
    public final Long goodsId;

    private GoodsSlot(Long goodsId) {
      this.goodsId = goodsId;
    }
    
    public Goods getGoods() {
      // Fetched from the session on every call rather than cached in the slot.
      return (Goods) session.getRecord(goodsId);
    }
  }
}
