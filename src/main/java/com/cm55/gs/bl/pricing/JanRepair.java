/*
 * Finds goods that share a JAN code, lets the user pick one goods to keep for each code, and
 * deletes the others that nothing depends on. The constructor runs one query and groups goods ids
 * into JanSlot objects sorted by code. GoodsSlot.select marks the goods to keep and flags its
 * JanSlot as fixing. countFixing and getSummary report on the flagged codes, and repair walks only
 * those, deleting each unselected goods with its relations unless findDependentIds reports a
 * dependency.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.GoodsInventory.GoodsInventoryStore;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class JanRepair {
  
  private static final Logger log = LogFactory2.getLogger(JanRepair.class);
  protected Session session;
  protected GoodsStore goodsStore;
  protected JanSlot[] janSlots;
  
  public JanRepair(Session session) {
    this.session = session;
    goodsStore = session.getStore(Goods.class);
    
    // Keyed by the code text, so all rows with the same key end up in one slot.
    var codeMap = new HashMap<String, JanSlot>();
    
    // 同じJANコードを持つ商品が複数あるものを集める
    var qr = session.query("select gds_jan_code, f_id from gs_goods A where(select count(*) from gs_goods B  where A.gds_jan_code=B.gds_jan_code) > 1 and A.gds_jan_code > 0");
    // The subquery keeps only positive codes that occur on more than one goods, so every slot
    // built below holds at least two goods.
    try {
      while (qr.next()) {
        // The first character of the value's text is dropped, and the rest serves as both map key
        // and displayed code.
        var janCode = (qr.getObject(0)+"").substring(1);
        var goodsId = (Long)qr.getObject(1);
        var janSlot = codeMap.get(janCode);
        if (janSlot == null) {
          janSlot = new JanSlot(janCode);
          codeMap.put(janCode,  janSlot);
        }
        janSlot.addGoods(goodsId);
      }
    } finally {
      // Closed in finally so the query result is released even if reading a row throws.
      qr.close();
    }
    
    janSlots = codeMap.values().toArray(new JanSlot[0]);
    // Sorted by code string through compareTo, which gives getJanSlot a fixed row order.
    Arrays.sort(janSlots);
  }
  
  public int getJanCount() {
    return janSlots.length;
  }
  
  public JanSlot getJanSlot(int row) {
    return janSlots[row];
  }
  
  public int countFixing() {
    int numFixing = 0;
    for(var janSlot:janSlots) {
      if (janSlot.fixing) numFixing ++;
    }
    return numFixing;
  }
  
  public String getSummary() {
    int numFixing = 0;
    int numRemoving = 0;
    for(var janSlot: janSlots) {
      if (janSlot.fixing) {
        numFixing ++;
        // For example, a flagged code on three goods adds two to numRemoving.
        numRemoving += janSlot.goodsSlots.size()-1; // remove all but 1.
      }
    }
    // An empty string, not null, means that no code is flagged.
    if (numFixing == 0) return "";
    return "修正対象JAN数：" + numFixing + "　削除商品数：" + numRemoving;
  }
  
  public class JanSlot implements Comparable<JanSlot> {
    
    public final String janCode;
    protected ArrayList<GoodsSlot> goodsSlots = new ArrayList<>();
    /**
     * Set by GoodsSlot.select and cleared only by clearFixing; repair skips every slot where it is
     * false.
     */
    protected boolean fixing;
   
    private JanSlot(String code) {
      this.janCode = code;
    }
    
    private void addGoods(Long goodsId) {
      goodsSlots.add(new GoodsSlot(this, goodsId));
    }
    
    public int compareTo(JanSlot that) {
      return janCode.compareTo(that.janCode);
    }
    
    public int getGoodsCount() {
      return goodsSlots.size();
    }
    
    public GoodsSlot getGoodsSlot(int row) {
      return goodsSlots.get(row);
    }
    
    public boolean isFixing() {
      return fixing;
    }
    
    public void clearFixing() {
      fixing = false;
      for(var goodsSlot: goodsSlots) goodsSlot.selection = false;
    }
    
  }
  
  public class GoodsSlot {
    protected JanSlot janSlot;
    public final Goods goods;
    protected boolean selection;

    private GoodsSlot(JanSlot janSlot, Long goodsId) {
      this.janSlot = janSlot;
      // The goods is fetched once here, and repair works on this object.
      this.goods = goodsStore.copyGoods(goodsId);
    }

    public Goods getGoods() {
      return goods;
    }
    
    public boolean getSelection() {
      return selection;
    }
    
    public void select() {
      // Works like a radio button: every selection under the same code is cleared before this one
      // is set, so at most one goods per code is kept.
      for(var goodsSlot: janSlot.goodsSlots) goodsSlot.selection = false;
      selection = true;
      janSlot.fixing = true;
    }
    
    public GsQuantity getQuantity() {
      GoodsInventoryStore store = session.getStore(GoodsInventory.class);
      var inv = store.findByGoods(goods.f_id);
      // Goods without an inventory record report a quantity of zero.
      if (inv == null) return GsQuantity.ZERO;
      return inv.giv_quantity;
    }
  }
  
  public String repair() {
    var errorMessage = new StringBuilder();
    int errorCount = 0;
    
    if (log.isTraceEnabled()) log.trace("repair");

    // The mapping is used only for the trace output that lists the entities referring to Goods.
    EntityMapping em = EntityMapping.getMapping(Goods.class);
    if (log.isTraceEnabled()) { 
      for(var fromMapping : em.getReferredFrom()) {
        log.trace(" foreignFrom:" +fromMapping.getEntityClass().getSimpleName());
      }
    }
    
    int deleted = 0;
    int undeleted = 0;
    for(var janSlot:janSlots) {
      if (!janSlot.fixing) continue;
      for(var goodsSlot:janSlot.goodsSlots) {
        if (goodsSlot.selection) continue;
        var goods = goodsSlot.goods;
        // A non-null result describes what still refers to this goods. Such a goods is left in
        // place and counted as undeleted.
        var check = goods.findDependentIds();
        if (log.isTraceEnabled()) log.trace(goods.getFullName()+", "+check);
        if (check != null) {
          // Messages stop after ten goods, but undeleted keeps counting, so the final line reports
          // the full total.
          if (errorCount < 10) {
            // 最初の10件までのエラー文字列を生成する。
            errorMessage.append(goods.gds_code + "：" + goods.getFullName() +"　" + check + "\n");
            errorCount++;
          }
          undeleted++;
          continue; // does not delete
        }
        goods.deleteWithRelations(null);
        deleted++;
      }
    }
    // Null is returned when no goods was blocked; otherwise the collected messages plus the
    // undeleted count.
    if (errorMessage.length() > 0) {
      errorMessage.append("\n" +undeleted + " 件の商品を削除できませんでした");
      return errorMessage.toString();
    }
    // no error found
    return null;
  }
  
}
