/*
 * Holds a supplier order header along with totals and completion states derived from its order
 * groups and order goods rows. The status and both completion states are stored as enum ordinals
 * in int columns and converted by their getters and setters. recalcStatus is the central step: it
 * sums quantities over the goods rows and prices over the groups, derives the incoming and buying
 * states, sets COMPLETED or PROCESSING and writes the record. deleteWithAll removes the goods
 * rows, the groups, the order and then its trace inside a savepoint, and asserts isDeletable
 * first. The text helpers build a destination line from a direct customer, a return reason, or the
 * customers reached through order chains.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerInfoTable;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.ForeignKeyException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 仕入先への発注レコード
 */
@TableMapping(tableName = "gs_supp_order", keyClass = SupplierOrder.SupplierOrderStore.class, description = "仕入先への発注レコード", 
indexColumns = "0:sor_status", sequenceName = "sor")
public class SupplierOrder extends Record {

  /**
   * 発注ステータス
   */
  public enum OrderStatus {
    /** 削除済み */
    _DELETED("削除済み"),

    /** 進行中 */
    PROCESSING("進行中"),

    /** 完了済み */
    COMPLETED("完了済み");

    /**
     * 説明文
     */
    public final String desc;

    /**
     * The constant order is part of the stored data: sor_status holds ordinals, so _DELETED is 0,
     * PROCESSING 1 and COMPLETED 2. Reordering or inserting constants would change the meaning of
     * existing rows.
     */
    OrderStatus(String desc) {
      this.desc = desc;
    }
  }

  private final static Logger LOG = LogFactory2.getLogger(SupplierOrder.class);
  
  /** 返品理由と共に、この発注が返品発注であることを示す */
  @Column(references = ReturnReason.class, nullable =true, description = "返品理由とともにこの発注が返品発注であることを示す")
  public Long sor_return_reason_id;
  /** トレースID */
  @Column(references = Trace.class, description = "トレースID")
  public Long sor_trace_id;

  /** 仕入先 */
  @Column(references = Supplier.class, description = "仕入先")
  public Long sor_supplier_id;

  
  /**
   * 備考
   */
  @Column(size = 0, description = "備考", nullable = true)
  public String sor_remarks;

  /**
   * 発注計。発注時の総額。発注以降この値は変更されることは無い
   */
  @Column(type = Double.class, description = "発注計。発注時の総額。発注以降この値は変更されることは無い")
  public GsPrice sor_total_price = GsPrice.ZERO;

  /**
   * Stored as an OrderStatus ordinal. It defaults to 1 (PROCESSING) and is read back through
   * getStatus.
   */
  @Column(description = "ステータス")
  public int sor_status = OrderStatus.PROCESSING.ordinal();
  
  /**
   * 発注種類
   */
  @Column(references = OrderKind.class, description = "発注種類")
  public Long sor_order_kind_id;
  
  /**
   * 直送先顧客
   */
  @Column(references = Customer.class, nullable=true, description = "直送先顧客")
  public Long sor_direct_cust_id;
  
  /**
   * 入荷完了。
   * この発注に対するすべての入荷が完了した
   * 返品の場合は発送完了
   */
  @Column(description = "入荷完了。この発注に対するすべての入荷が完了した"
      + "。返品の場合は発送完了")
  public int sor_incoming_completed;

  /**
   * 仕入完了。
   * この発注に対するすべての仕入が完了した
   */
  @Column(description = "仕入完了。この発注に対するすべての仕入が完了した")
  public int sor_buying_completed;

  
  @Column(description = "グループシリアル開始番号")
  public int sor_serial_start;
  
  @Column(description = "グループシリアル終了番号")
  public int sor_serial_end;

  /**
   * 修正計。仕入処理等によって変更されうる
   */
  @Column(type = Double.class, description = "修正計。仕入処理等によって変更されうる")
  public GsPrice sor_adjust_price = GsPrice.ZERO;

  /**
   * 仕入計。仕入処理を行った部分の合計
   */
  @Column(type = Double.class, description = "仕入計。仕入処理を行った部分の合計")
  public GsPrice sor_buying_price = GsPrice.ZERO;

  /**
   * 入荷（あるいはキャンセル）計。
   * 入荷した商品の総額
   */
  @Column(type = Double.class, description = "入荷（あるいはキャンセル）計。入荷した商品の総額")
  public GsPrice sor_done_price = GsPrice.ZERO;

  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  /**
   * ステータスを取得する
   * 
   * @return ステータス
   */
  public OrderStatus getStatus() {
    // A stored value outside the enum's range throws ArrayIndexOutOfBoundsException here.
    return OrderStatus.values()[sor_status];
  }
  
  /**
   * @param status ステータス
   */
  public void setStatus(OrderStatus status) {
    this.sor_status = status.ordinal();
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  /**
   * トレースを取得する
   * 
   * @return Trace
   */
  public Trace getTrace() {
    return findById(sor_trace_id);
  }
  
  public Supplier getSupplier() {
    return findById(sor_supplier_id);
  }
  
  public OrderKind getOrderKind() {
    return findById(sor_order_kind_id);
  }
  
  public Customer getDirectCustomer() {
    return findById(sor_direct_cust_id);
  }
  
  public ReturnReason getReturnReason() {
    return findById(sor_return_reason_id);
  }
  
  public SuppOrderGoods[] getOrderGoods() {
    SuppOrderGoods.Store store = getSession().getStore(SuppOrderGoods.class);
    // Lookup is by this record's f_id, so it only finds rows once the order has an id.
    return store.findBySuppOrderId(f_id);
  }
  
  public OrderChain[] getOrderChains() {
    List<OrderChain> list = new ArrayList<>();
    for (SuppOrderGoods gd: getOrderGoods()) {
      // Flattens the chains of every goods row, goods row by goods row, into one list.
      for (OrderChain chain: gd.getChains()) list.add(chain);
    }
    return list.toArray(new OrderChain[0]);
  }

  public Customer[] getCustomers() {
    // The HashSet drops repeats, since several chains can lead to the same customer under
    // Customer's equality. The returned array therefore has no defined order.
    Set<Customer> set = new HashSet<>();
    for (OrderChain chain: getOrderChains()) {
      set.add(chain.getCustTradeGoods().getCustomerTrade().getCustomer());
    }
    return set.toArray(new Customer[0]);
  }
  
  public BuyingGroup[] getBuyingGroups() {
    BuyingGroup.BuyingGroupDao store = getSession().getStore(BuyingGroup.class);
    // Each buying group is joined to its order group, and only those whose order group belongs to
    // this order are kept, sorted by buying group id.
    return store.queryRecords((ProgressTracker) null, "select B.f_id from gs_supp_buying_group B"
        + " left outer join gs_supp_order_group G on B.sbp_order_group_id=G.f_id"
        + " where sgr_supp_order_id=" + f_id + " order by B.f_id");
  }
  
  public void recalcStatus() {
    if (LOG.isTraceEnabled()) LOG.trace("recalcStatus ... " + sor_serial_start + "～" + sor_serial_end);
    
    QueryResult qr =getSession().openSelect(
        "select sum(sog_adjust_qty),sum(sog_done) from gs_supp_order_goods "
        + " where sog_supp_order_id=" + f_id);
    
    GsQuantity adjusted;
    GsQuantity done;
    try {
      // The aggregate query yields a single row. Reading it inside try ensures the result is
      // closed even if building a GsQuantity fails.
      qr.next();
      adjusted = new GsQuantity(qr.getValue(0));
      done = new GsQuantity(qr.getValue(1));
    } finally {
      qr.close();
    }
    
    if (LOG.isTraceEnabled()) LOG.trace("done:" + done + ", adjusted:" + adjusted);
    
    // FULL is tested first, so adjusted 0 and done 0 count as FULL. Done 3 of adjusted 5 gives
    // HALF, and done 0 of 5 gives NONE.
    if (done.isAtLeast(adjusted)) {
      setIncomingCompleted(CompletedType.FULL);
    } else if (done.isZero()) {
      setIncomingCompleted(CompletedType.NONE);
    } else {
      setIncomingCompleted(CompletedType.HALF);
    }
    
    //サブグループを全てなめて、その合計を求める
    Number doneSum = (Number)getSession().queryScalar(
        "select sum(sgr_done_price) from gs_supp_order_group "
        + " where sgr_supp_order_id=" + f_id);
    // SUM over no group rows returns null, which is mapped to 0 here.
    if (doneSum == null) doneSum = 0;
    sor_done_price = new GsPrice(doneSum);
    
    // The reset is required because the converter below adds each group's amounts onto these
    // fields. Without it, every call would pile onto the previous totals.
    sor_adjust_price = GsPrice.ZERO;
    sor_buying_price = GsPrice.ZERO;

    OrderGroup[] groups = getOrderGroups();
    if (LOG.isTraceEnabled()) {
      for (OrderGroup group: groups) {
      LOG.trace(" group:" + group.sgr_serial + "," + group.sgr_buying_price+","+group.sgr_buying_completed);
      }
    }
    
    //サブグループを全てなめて、仕入の状況を集計する
    CompletedType[] types = new ArrayConverter<OrderGroup,CompletedType>(CompletedType.class) {

      @Override
      public CompletedType convert(OrderGroup group) {
        // The converter has a side effect: one pass over the groups both totals their prices and
        // collects each group's completion for the combine call.
        sor_adjust_price = sor_adjust_price.add(group.sgr_adjust_price);
        sor_buying_price = sor_buying_price.add(group.sgr_buying_price);
        return group.getCompletion();
      }
    }.convertToArray(groups);
            
    setBuyingCompleted(CompletedType.combine(types));
    


    // 入荷も仕入も完了しているならば完了
    if (getIncomingState() == CompletedType.FULL && getBuyingState() == CompletedType.FULL) {
      setStatus(OrderStatus.COMPLETED);
    } else {
      setStatus(OrderStatus.PROCESSING);
    }
    // Persists the recomputed totals, the two completion states and the status in one write.
    write(null);
    
    if (LOG.isTraceEnabled()) LOG.trace("inc:" + sor_incoming_completed + ", buy:" + sor_buying_completed + ", done:" + sor_done_price);

  }
  public OrderGroup[] getOrderGroups() {
    OrderGroup.OrderGroupStore store = getSession().getStore(OrderGroup.class);
    return store.findByOrder(this);
    
  }
  
  /**
   * 修正計から入荷計を引いた額
   * 
   * @return マイナスになることもある
   */
  public GsPrice getNetPrice() {
    // For example, an adjusted total of 1000 and a done total of 1200 give -200.
    return sor_adjust_price.subtract(sor_done_price);
  }
  
  /**
   * 入荷状態
   * 
   * @return 入荷状態
   */
  public CompletedType getIncomingState() {
    return CompletedType.values()[sor_incoming_completed];
  }
  private void setIncomingCompleted(CompletedType value) {
    sor_incoming_completed = value.ordinal();
  }
  
  /**
   * 仕入状態
   * 
   * @return 仕入状態
   */
  public CompletedType getBuyingState() {
    return CompletedType.values()[sor_buying_completed];
  }
  private void setBuyingCompleted(CompletedType value) {
    sor_buying_completed = value.ordinal();
  }
 
  /**
   * この発注が削除可能かどうかをチェック
   * 
   * @return 削除可能ならば真
   */
  public boolean isDeletable() {
    // An order can be deleted only when nothing has been bought or received in money, it is still
    // PROCESSING, and both completion states are NONE.
    if (!sor_buying_price.isZero()) return false;
    if (!sor_done_price.isZero()) return false;
    if (sor_status != OrderStatus.PROCESSING.ordinal()) return false;
    if (getBuyingState() != CompletedType.NONE) return false;
    if (getIncomingState() != CompletedType.NONE) return false;
    return true;
  }
  
  /**
   * 発注配下のすべてのクリーニングを行う
   */
  public void deleteWithAll(Object sender) {
    if (LOG.isTraceEnabled()) LOG.trace("deleteWithAll " + f_id);
    
    // This check runs only when JVM assertions are enabled, so callers must check isDeletable
    // themselves.
    assert isDeletable();

    Transaction savept = getSession().createSavepoint();
    try {

      // トレースを取得。削除は発注の削除後に行う
      Trace trace = getTrace();
      
      // Children are removed before their parents: each group's goods rows, then the group, and
      // finally the order itself.
      for (OrderGroup orderGroup: getOrderGroups()) {
        for (SuppOrderGoods orderGoods: orderGroup.getOrderGoods()) {
          orderGoods.deleteRecord(null);
        }
        orderGroup.deleteRecord(null);
      }
      this.deleteRecord(null);
      
      // トレースの削除。失敗しても構わない
      try {
        // A ForeignKeyException means other records still refer to this trace, so it is left in
        // place and the deletion carries on.
        trace.deleteRecord(null);
      } catch (ForeignKeyException ex) {
        // 外部キーエラー発生しても関知しない
      }
      
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
  
  public String getDestinationText() {
    // A direct customer takes priority, then a return reason; only when neither is set are the
    // chained customers' codes used.
    if (sor_direct_cust_id != null) return getDirectCustomerText();
    if (sor_return_reason_id != null) {
      ReturnReason reason = getReturnReason();
      return "返品理由："+reason.srr_reason;
    }
    return getCustomerCodesText();
  }
  
  
  public String getDirectCustomerText() {

    // 直送先顧客
    assert sor_direct_cust_id != null;
    
    Session session = getSession();
    
    Customer.CustomerStore custStore = session.getStore(Customer.class);
    
    Customer customer = custStore.findRecord(sor_direct_cust_id);
    Record owner = customer.getOwner();
    
    String destName;
    Location location;
    // Any owner that is not a Person is cast to Group2, so any other owner type would raise
    // ClassCastException.
    if (owner instanceof Person) {
      Person person =(Person)owner;
      destName = person.psn_name;
      location = person.getBranch();
    }
    else {
      Group2 group =(Group2)owner;
      destName = group.grp_name;
      location = group.getLocation();
    }
    StringBuilder buf = new StringBuilder();
    // Builds the line as the recipient name with an honorific, then the zip code, the full
    // address, and then the phone and fax when present.
    buf.append("直送先："+destName +"様　");
    
    buf.append(location.loc_zip_code + "　");
    buf.append(location.getFullAddress());
    
    Phone phone = location.getPhone();
    Phone fax = location.getFax();
    // Phone and fax are each appended only when present, with no separator between them.
    if (phone != null) buf.append("TEL:"+phone.phn_number);
    if (fax != null) buf.append("FAX:"+fax.phn_number);
    
    return buf.toString();

  }
  
  /**
   * 客注商品の顧客コード一覧の文字列を得る
   * 
   * @return 顧客コード一覧の文字列。客注商品が無ければ空文字列
   */
  public String getCustomerCodesText() {
    Customer[] customers = getCustomers();
    if (customers.length == 0) return "";
    
    StringBuilder buf = new StringBuilder();
    buf.append("客注商品あり。顧客コード：");
    // The separator goes only between codes: codes A and B give "客注商品あり。顧客コード：A、B".
    for (int i = 0; i < customers.length; i++) {
      Customer customer= customers[i];
      buf.append(customer.cst_code+"");
      if (i != customers.length -1) {
        buf.append("、");
      }
    }
    return buf.toString();
  }
  
  public static class SupplierOrderRelations extends com.cm55.gs.orm.relation.RelationDef<SupplierOrder> { 
    public com.cm55.gs.orm.relation.RootNode<SupplierOrder> orderRel;
    public com.cm55.gs.orm.relation.ForeignRelation<Supplier>supplierRel;
    public com.cm55.gs.orm.relation.ForeignRelation<Group2>groupRel;
    public com.cm55.gs.orm.relation.ForeignRelation<Trace> traceRel;
    public com.cm55.gs.orm.relation.ForeignRelation<Staff> locationRel;
    public com.cm55.gs.orm.relation.ForeignRelation<Person> personRel;
    public com.cm55.gs.orm.relation.ForeignRelation<OrderKind>orderKindRel;
    public com.cm55.gs.orm.relation.ForeignRelation<Customer>customerRel;
    public CustomerInfoTable customerLink;
    public OrderChain.OrderChainCacheDef orderChainStore;
    /**
     * Builds a relation tree rooted at the order: supplier to Group2, trace to Staff to Person,
     * order kind, and customer with its info table, plus an order-chain node. Every node must be
     * listed in relationGraph for it to take part.
     */
    public SupplierOrderRelations(Session session) {
      super(session, SupplierOrder.class);
      rootNode = new com.cm55.gs.orm.relation.RootNode.Basic<>(SupplierOrder.class); 
      orderRel = rootNode;
      supplierRel = new com.cm55.gs.orm.relation.ForeignRelation<>(Supplier.class, (com.cm55.gs.orm.relation.RelationParent) rootNode);
      groupRel = new com.cm55.gs.orm.relation.ForeignRelation<>(Group2.class, supplierRel);
      
      traceRel = new com.cm55.gs.orm.relation.ForeignRelation<>(Trace.class, (com.cm55.gs.orm.relation.RelationParent) rootNode);
      locationRel = new com.cm55.gs.orm.relation.ForeignRelation<>(Staff.class, traceRel);
      personRel = new com.cm55.gs.orm.relation.ForeignRelation<>(Person.class, locationRel);
      
      orderKindRel = new com.cm55.gs.orm.relation.ForeignRelation<>(OrderKind.class, (com.cm55.gs.orm.relation.RelationParent) rootNode);
      customerRel = new com.cm55.gs.orm.relation.ForeignRelation<>(Customer.class, (com.cm55.gs.orm.relation.RelationParent) rootNode);
      customerLink = new CustomerInfoTable(customerRel);
      orderChainStore = new OrderChain.OrderChainCacheDef((com.cm55.gs.orm.relation.RootNode) rootNode);
      relationGraph = new com.cm55.gs.orm.relation.RelationGraph(session, new com.cm55.gs.orm.relation.RelationNode[] {
          rootNode, supplierRel, groupRel, 
          traceRel, locationRel, personRel, 
          orderKindRel, 
          customerRel, customerLink,
          orderChainStore
      });
    }
  }
  
  public static class SupplierOrderStore extends RecordStore<SupplierOrder> {
    public SupplierOrderStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }

}
