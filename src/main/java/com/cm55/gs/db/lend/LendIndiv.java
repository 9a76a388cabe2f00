/*
 * Maps one row of gs_lend_indiv, a single physical individual of a goods item. A row holds its
 * code, registration and disposal dates, remarks and the ID of its current lending history. The
 * table class numbers new records itself and can look a record up by code, while the accessors
 * resolve the goods and history IDs through findById.
 */
package com.cm55.gs.db.lend;

import com.cm55.gs.db.Counter;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

/**
 * 貸し出し個体テーブル。
 */
@TableMapping(description = "貸出商品個体", tableName = "gs_lend_indiv", keyClass = LendIndiv.LendIndivTable.class, sequenceName = "ldi")
public class LendIndiv extends Record {

  @Column(referenceType = Goods.class, description = "商品ＩＤ")
  public Long ldi_goods_id;

  @Column(description = "個体コード。同一の商品の各々の個体を識別するためのもの", required = true)
  public int ldi_code;

  @Column(description = "登録日。この個体が登録された日付")
  public EDate ldi_registered_date;

  @Column(description = "廃棄日。この個体を廃棄した日付。nullの場合は廃棄されていない", nullable = true)
  public EDate ldi_disposed_date;

  @Column(description = "備考。特にこの個体に関する注意事項など", nullable = true, size = 0)
  public String ldi_remarks;

  @Column(referenceType = LendHist.class, description = "貸出中履歴ＩＤ。未返却で廃棄された場合でもnullにはならない", nullable = true)
  public Long ldi_lend_hist_id;

  public static class LendIndivTable extends RecordStore<LendIndiv> {

    public LendIndivTable(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    @Override
    public LendIndiv newRecord() {
      LendIndiv rec = super.newRecord();
      // Each new record takes the next counter value kept under this table's name, so codes are
      // issued per table rather than per goods item.
      rec.ldi_code = Counter.nextCounterValue(getSession(), getMapping().getTableName());
      return rec;
    }

    public void filterByGoodsId(Long ldi_goods_id) {
    }

    public LendIndiv findByCode(int code) {
      // The int code is concatenated into the condition text, and getRecordWhere is asked for the
      // matching record.
      return getRecordWhere("ldi_code=" + code);
    }

  }

  public Goods getGoods() {
    return findById(ldi_goods_id);
  }

  public LendHist getLendHist() {
    return findById(ldi_lend_hist_id);
  }

}
