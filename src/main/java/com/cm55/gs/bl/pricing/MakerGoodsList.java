/*
 * Collects JAN code entries, resolving on creation a maker name from the barcode index and a goods
 * name from the goods store, and serves them sorted by JAN code. The first size or get call sorts
 * once and then sets the entries list to null. Every add therefore has to come before that first
 * call.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.MakerBarcodes;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * メーカーと商品名のリスト。
 * JANコードからメーカーを、商品名と名寄せして取得して、
 * ソート、表示を行う。
 */
public class MakerGoodsList {
  
  private static final Logger log = LogFactory2.getLogger(MakerGoodsList.class);  
  
  protected Session session;
  
  /**
   * Set to null by the first sort.
   */
  protected ArrayList<JanEntry> entries = new ArrayList<JanEntry>();
  
  protected JanEntry[] sortedEntries;
  
  public MakerBarcodes makerIndex;
  
  protected Maker.MakerStore makerStore;
  
  protected Goods.GoodsStore goodsStore;
  
  public MakerGoodsList(Session session) {
    this.session = session;
    this.makerIndex = MakerBarcodes.getInstance(session);
    this.makerStore = (Maker.MakerStore) session.getStore(Maker.class);
    this.goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
  }
  
  public void add(String janCode, String makerName, String goodsName) {
    entries.add(new JanEntry(janCode, makerName, goodsName));
  }
    
  public int size() {
    sort();
    return sortedEntries.length;
  }
  
  public JanEntry get(int index) {
    sort();
    return sortedEntries[index];
  }
  
  protected void sort() {
    // Sorting happens once; later calls return at once.
    if (sortedEntries != null) return;
    sortedEntries = entries.toArray(new JanEntry[0]);
    Arrays.sort(sortedEntries);
    entries = null;
  }
  
  public class JanEntry implements Comparable<JanEntry> {
    public final String janCode;
    public final String makerName;
    public final String goodsName;
    public final String makerDisplay;
    public final String goodsDisplay;
    
    public JanEntry(String janCode, String makerName, String goodsName) {
      this.janCode = janCode;
      this.makerName = makerName;
      this.goodsName = goodsName;
      
      String tempMakerName = "";
      // A code with no maker id gets a placeholder name instead of a store lookup.
      Long makerId = makerIndex.findMakerId(janCode);
      if (makerId == null) {
        tempMakerName = "（認識できません）";
      } else {
        Maker maker = makerStore.findRecord(makerId);
        tempMakerName = maker.getName();
      }
      
      String tempGoodsName = "";
      Goods[] gb = goodsStore.findByJan(janCode);
      // No match leaves the goods name empty, one match uses its full name, and two or more give a
      // placeholder.
      switch (gb.length) {
      case 0:
        break;
      case 1:
        tempGoodsName = gb[0].getFullName();
        break;
      default:
        tempGoodsName = "（複数の商品が該当します）";
        break;
      }
      
      makerDisplay = tempMakerName;
      goodsDisplay = tempGoodsName;
    }
    
    @Override
    public int compareTo(JanEntry that) {
      // Orders by JAN code text only; equal codes keep their insertion order because Arrays.sort
      // on objects is stable.
      return this.janCode.compareTo(that.janCode);
    }
  }
}
