/*
 * Records one inventory loss event: its trace, its reason, optional remarks, an optional returned
 * supplier order, and the accumulated body, tax and carfare cost. addCost grows the cost totals in
 * memory from a unit cost set and a quantity, and persisting is left to the caller. The goods
 * lines are found through the LossGoods store by this record's ID. LossRelations defines a view
 * that joins the loss to its reason and trace, plus two further nodes chained from the trace.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.view.JoinableNode;
import com.cm55.gs.orm.view.RecordView;
import com.cm55.gs.orm.view.RelationNode;
import com.cm55.gs.orm.view.ViewDefinition;
import com.cm55.gs.orm.view.ViewNode;
import com.cm55.gs.orm.view.table.TableNode;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

@TableMapping(tableName = "gs_loss", keyClass = Loss.LossStore.class, sequenceName = "los")
public class Loss extends Record {

  private static final Logger log = LogFactory2.getLogger(Loss.class);

  // ----------------------------------------------------------------------------------------------------
  //
  // カラム
  //
  // ----------------------------------------------------------------------------------------------------

  /** 関連トレース */
  @Column(references = Trace.class, description = "トレース")
  public Long los_trace_id;

  /** ロス理由ＩＤ */
  @Column(references = LossReason.class, description = "ロス理由ＩＤ")
  public Long los_reason_id;

  /** 備考 */
  @Column(size = 0, nullable = true, description = "備考")
  public String los_remarks;

  /** 仕入額本体価格総額 */
  @Column(description = "仕入額本体価格総額", type = Double.class)
  public GsPrice los_body_price = GsPrice.ZERO;

  /** 仕入額税額総額 */
  @Column(description = "仕入額税額総額", type = Double.class)
  public GsPrice los_tax_price = GsPrice.ZERO;

  /** 税込運賃総額 */
  @Column(description = "税込運賃総額", type = Double.class)
  public GsPrice los_carfare = GsPrice.ZERO;

  /** 返品した発注 */
  @Column(references = SupplierOrder.class, nullable = true)
  public Long los_supp_order_id;

  // ----------------------------------------------------------------------------------------------------
  //
  // メソッド
  //
  // ----------------------------------------------------------------------------------------------------

  /**
   * 関連トレースを得る
   */
  public Trace getTrace() {
    return findById(los_trace_id);
  }

  /** ロス理由を得る */
  public LossReason getReason() {
    return findById(los_reason_id);
  }
  
  /** 返品した発注を得る */
  public SupplierOrder getSuppOrder() {
    return findById(los_supp_order_id);
  }

  /**
   * このロスに含まれる商品ロットを得る。
   */
  public LossGoods[] getLots() {
    LossGoods.LossGoodsStore store = getSession().getStore(LossGoods.class);
    // The lines are looked up by this record's f_id through the LossGoods store.
    return store.findByLossId(f_id);
  }

  /**
   * ロス原価を加算する。
   * @param unitCost 単価セット
   * @param quantity 数量
   */
  public void addCost(PriceSet unitCost, GsQuantity quantity) {
    // The stored fields are totals, not unit prices. Example: unit body 100, tax 10 and carfare 5
    // with quantity 3 add 300, 30 and 15. Nothing here resets the totals, so each call adds on top
    // of the previous ones.
    los_body_price = los_body_price.add(unitCost.bodyPrice.multiply(quantity));
    los_tax_price = los_tax_price.add(unitCost.taxPrice.multiply(quantity));
    los_carfare = los_carfare.add(unitCost.carfare.multiply(quantity));
  }
  
  /**
   * 備考を得る。備考が無い場合は、返品した発注の仕入先名と返品申請日を返す。
   */
  public String getRemarks() {
    // Explicit remarks take priority; otherwise the text is built from the returned order, and an
    // empty string comes back when neither exists.
    if (los_remarks != null) return los_remarks;
    SupplierOrder suppOrder = getSuppOrder();
    if (suppOrder == null) return "";
    // Joins the supplier name, a return-request label and the trace date of the order; the date is
    // rendered by string concatenation.
    return suppOrder.getSupplier().getName() + " 返品申請日：" + suppOrder.getTrace().trc_date;
  }

  // ----------------------------------------------------------------------------------------------------
  //
  // ストア
  //
  // ----------------------------------------------------------------------------------------------------

  public static class LossStore extends RecordStore<Loss> {
    public LossStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }

  /**
   * ロスビュー
   */
  public static class LossRelations extends RecordView<Loss> {
    
    public RelationNode<Trace> traceRef;     
    public RelationNode<LossReason>reasonRef;   
    public RelationNode<Staff>goodsRef;
    public RelationNode<Person>depotRef;

    public LossRelations(Session session) {
      super(session, Loss.class);
      // Array elements are evaluated left to right, so each parent node is assigned before a child
      // names it. Without that order, a child would receive a null parent. Reason and trace join
      // from the loss root, and the next two nodes chain from trace.
      super.definition = new ViewDefinition(session, new ViewNode[] {
        (rootNode = new TableNode<>(Loss.class)),
        reasonRef = new RelationNode<LossReason>(LossReason.class, (JoinableNode) rootNode),
        traceRef = new RelationNode<Trace>(Trace.class, (JoinableNode) rootNode),
        goodsRef = new RelationNode<Staff>(Staff.class, traceRef),
        depotRef = new RelationNode<Person>(Person.class, goodsRef)
      });
    }
  }
}
