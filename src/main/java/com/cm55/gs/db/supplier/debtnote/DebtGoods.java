/*
 * Links a debt note to the buying goods it bills, storing the billed quantity and a sort position.
 * The nested store looks rows up from either side of the link, and each row fetches its buying
 * goods through the session's store.
 */
package com.cm55.gs.db.supplier.debtnote;

import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 請求書に属する仕入商品。
 */
@TableMapping(keyClass=DebtGoods.DebtGoodsStore.class,
  tableName="gs_supp_debt_goods",
  primaryKeys="0:sdg_debt_note_id,sdg_buying_goods_id",
  sequenceName="sdg")
public class DebtGoods extends Record {

  public static class DebtGoodsStore extends RecordStore<DebtGoods> {
    public DebtGoodsStore(Session session, EntityMapping mapping) { super(session, mapping); }
    /** 請求書に属する商品を取得 */
    public DebtGoods[] findByDebtNoteId(Long id) {
      // The filter is condition text made by joining the id into the string.
      DebtGoods[] goods =  getRecordsWithParams(null,  "sdg_debt_note_id=" + id);
      // Sorted ascending by sdg_sort_order so callers get goods in display order, e.g. sort orders
      // 3, 1, 2 come back as 1, 2, 3.
      Arrays.sort(goods, new Comparator<DebtGoods>() {
        @Override
        public int compare(DebtGoods a, DebtGoods b) {
          return a.sdg_sort_order - b.sdg_sort_order;
        }
      });
      return goods;
    }
    public DebtGoods[] findByBuyingGoodsId(Long id) {
      // Returns every link row for the buying goods, unsorted, so the result can hold more than
      // one row.
      return getRecordsWithParams(null, "sdg_buying_goods_id=" + id);
    }
  }

  @Column(comment="請求書ＩＤ", ref=DebtNote.class)
  public Long sdg_debt_note_id;

  @Column(comment="対象商品仕入ID", ref=BuyingGoods.class)
  public Long sdg_buying_goods_id;

  @Column(comment="請求数量", type=Double.class)
  public GsQuantity sdg_quantity;

  @Column(comment="ソート順序")
  public int sdg_sort_order;

  public BuyingGoods getBuyingGoods() {
    BuyingGoods.BuyingGoodsStore store = getSession().getStore(BuyingGoods.class);
    return store.findRecord(sdg_buying_goods_id);
  }
}
