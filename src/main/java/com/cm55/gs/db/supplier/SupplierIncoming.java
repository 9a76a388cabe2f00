/*
 * Records goods received from a supplier and links them to the supplier, goods, supplier order
 * goods, buying goods, incoming group and an optional goods extra. How the received stock is split
 * is kept as a serialized DivisionInfo in sin_div_info. getDivisionInfo deserializes it, converts
 * the deprecated DivInfo/DivSlot layout when found, and attaches the goods so each slot can
 * describe itself; setDivisionInfo writes it back. SupplierIncomingStore declares a cache tree
 * rooted at this table with referenced supplier, group, goods, trace, staff and person tables.
 * SupplierIncomingDao finds rows by supplier order goods or by the suspension flag.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.cache.CacheDef;
import com.cm55.gs.orm.cache.CacheDefSet;
import com.cm55.gs.orm.cache.CachedRecordStore;
import com.cm55.gs.orm.cache.ParentDef;
import com.cm55.gs.orm.cache.RefTableDef;
import com.cm55.gs.orm.cache.TableDef;
import com.cm55.util.ArrayConverter;
import com.cm55.util.Bean;
import com.cm55.util.EDate;
import com.cm55.util.ObjectSerializer;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 仕入先からの商品納品を表すレコード。
 */
@TableMapping(
  description="仕入先からの入荷レコード",
  tableName="gs_supp_incoming",
  keyClass=SupplierIncoming.SupplierIncomingDao.class,
  sequenceName="sin",
  indexColumns="0:sin_suspended"
)
public class SupplierIncoming extends Record {

  /**
   * Stored by ordinal in sin_type, so the order of the constants must stay fixed.
   */
  public enum IncomingType {
    NORMAL("通常"),
    PARENT("分割親"),
    CHILD("分割子");
    
    public final String desc;

    IncomingType(String desc) {
      this.desc = desc;
    }
    
    /**
     * Labels in ordinal order, so descriptions[sin_type] is the label of a stored type.
     */
    public static final String [] descriptions = new ArrayConverter<IncomingType, String>(String.class) {
      public String convert(IncomingType t) { return t.desc; }
    }.convertToArray(values());
  }
  
  private static final Log log = LogFactory.getLog(SupplierIncoming.class);
  
  /** 仕入先 */
  @Column(comment="仕入先ID", ref=Supplier.class)
  public Long sin_supplier_id;
  
  /** 入荷商品のID */
  @Column(comment="入荷商品ID", ref=Goods.class)
  public Long sin_goods_id;
  
  /** 数量 */
  @Column(type=Double.class, comment="数量")
  public GsQuantity sin_quantity;
 
  /** 発注商品レコード 発注の無い場合はnull */
  @Column(comment="発注商品レコードへの参照。発注の無い場合はnull", nullable=true, ref=SuppOrderGoods.class)
  public Long sin_order_goods_id;
  
  /** 仕入処理の無い場合のみnullとなる。 */
  @Column(comment="仕入商品レコードへの参照。仕入未処理の場合はnullだが、\n必ずnull以外の値になることが期待される。", nullable=true, ref=BuyingGoods.class)
  public Long sin_buying_goods_id;

  /** サプライヤグループID */
  @Column(ref=SupplierIncomingGroup.class)
  public Long sin_group_id;
  
  /**
   * New records start suspended; findSuspended selects them with sin_suspended=1, and the table
   * mapping lists this column under indexColumns.
   */
  @Column(comment="保留")
  public boolean sin_suspended = true;

  @Column(comment="簡易登録フラグ。sin_goods_idは簡易登録商品を示す")
  public boolean sin_simple_register = false;
  
  /**
   * Serialized split information, read through getDivisionInfo and written through
   * setDivisionInfo.
   */
  @Column(comment="振分情報", nullable=true)
  public byte [] sin_div_info;

  @Column(comment="タイプ")
  public int sin_type;
  
  @Column(nullable=true, ref=GoodsExtra.class)
  public Long sin_goods_extra_id;
  
  @Column(comment="期限管理をする場合、入荷した商品中の最早期限日", nullable=true)
  public EDate sin_earliest_limit;
  
  public GoodsExtra getGoodsExtra() {
    // sin_goods_extra_id is nullable; getGoodsExtraName treats a null record as having no extra
    // name.
    return (GoodsExtra) getSession().getRecord(sin_goods_extra_id);
  }
  
  public String getGoodsExtraName() {
    GoodsExtra rec = getGoodsExtra();
    if (rec != null) return rec.goe_name;
    return null;
  }
  
  public String getGoodsDisplayName() {
    // Combines the goods with the extra name, which may be null.
    return Goods.composeName(getGoods(), getGoodsExtraName());
  }
  
  public void setType(IncomingType type) { sin_type = type.ordinal(); }
  
  /**
   * Indexes values() by the stored ordinal; a value out of range throws
   * ArrayIndexOutOfBoundsException.
   */
  public IncomingType getType() {return IncomingType.values()[sin_type]; }
  
  /**
   * 対応する発注先を返す。
   */
  public Supplier getSupplier() {
    Supplier.SupplierStore suppStore = getSession().getStore(Supplier.class);  
    return suppStore.findRecord(sin_supplier_id);
  }
  
  /**
   * レコードに対応する発注商品を返す。なければnull
   */
  public SuppOrderGoods getOrderGoods() {
    // With no supplier order behind this receipt, null is returned without querying the store.
    if (sin_order_goods_id == null) return null;
    SuppOrderGoods.Store ogStore = getSession().getStore(SuppOrderGoods.class);  
    return ogStore.findRecord(sin_order_goods_id);
  }
  
  @Deprecated
  @Bean
  static private class DivSlot implements Serializable {
    private static final long serialVersionUID = 1L;
    private int quantity;
    private Long depotId;
    private Long locId;
    private Long orderChainId;
  }
  
  @Deprecated
  @Bean
  static private class DivInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private ArrayList<DivSlot> slotList = new ArrayList<>();
  }
  
  private DivisionInfo convertDivInfo(DivInfo oldInfo) {
    DivisionInfo newInfo = new DivisionInfo();
    for (DivSlot oldSlot: oldInfo.slotList) {
      // The int quantity becomes a GsQuantity, and the depot, location and chain ids carry over
      // unchanged.
      newInfo.slotList.add(new DivisionSlot(
        new GsQuantity(Integer.valueOf(oldSlot.quantity)),
        oldSlot.depotId, oldSlot.locId, oldSlot.orderChainId));
    }
    return newInfo;
  }
  
  /**
   * 対応する仕入商品を返す。
   */
  public BuyingGoods getBuyingGoods() {
    return (BuyingGoods) getSession().getRecord(sin_buying_goods_id);
  }
   
  public DivisionInfo getDivisionInfo() {
    byte [] buf = sin_div_info;
    // The bytes may hold a current DivisionInfo or an old DivInfo; either ends as a DivisionInfo,
    // and a null result becomes an empty one.
    Object o = ObjectSerializer.deserialize(buf);
    if (log.isTraceEnabled()) log.trace("getDivInfo " + o);

    DivisionInfo data;
    if (o instanceof DivInfo) data = convertDivInfo((DivInfo)o);
    else data = (DivisionInfo)o;
    if (data == null) data = new DivisionInfo();
    // goods is transient and so is lost on deserialization; it is reattached on every read because
    // slot toString and delete assert that it is set.
    data.attachGoods(getGoods());
    return data;
  }
  
  public void setDivisionInfo(DivisionInfo data) {
    // Replaces the stored bytes; the transient goods reference is not part of the stored form.
    sin_div_info = DayDataConverter.toBytes(data);
  }
  
  public Goods getGoods() {
    Goods.GoodsStore store = getSession().getStore(Goods.class);
    return store.findRecord(sin_goods_id);
  }
  
  @Bean
  static public class DivisionSlot implements Serializable {
    private static final long serialVersionUID = 1L;
    public final GsQuantity quantity;
    public final Long depotId, locId, orderChainId;
    /**
     * Not serialized; it is set through attachGoods after each read.
     */
    protected transient Goods goods;
    
    public DivisionSlot(GsQuantity quantity, Long depotId, Long locId, Long orderChainId) {
      if (log.isTraceEnabled()) log.trace("DivSlot "+quantity+","+depotId+","+locId+","+orderChainId);
      this.quantity = quantity;
      this.depotId = depotId;
      this.locId = locId;
      this.orderChainId = orderChainId;
    }
    
    // 分割削除時
    private void delete() {
      assert goods != null;
      
      // TODO 出荷商品はどうなるか？
    }

    private void attachGoods(Goods goods) {
      this.goods = goods;
    }

    /**
     * Shows a location code when locId is set, else the depot's locations for this goods when
     * depotId is set, else no stock change; a chain id adds the customer and the order date.
     */
    public String toString() {
      assert goods != null;
      Session session = goods.getSession();
      
      StringBuilder s = new StringBuilder();
      if (locId != null) {
        DepotLocation.DepotLocationFactory locFactory = session.getStore(DepotLocation.class);
        DepotLocation loc = locFactory.getById(locId);
        s.append("[ﾛｹ] ");
        // A location or depot that no longer exists is shown as vanished instead of failing.
        if (loc == null) {
          s.append("（ロケ消滅）");
        } else {
          s.append(loc.getCode());
        }
        s.append("へ　　"+quantity+" 個");
      } else if (depotId != null) {
        s.append("[ﾃﾞﾎﾟ] ");        
        Depot.DepotStore depotStore = session.getStore(Depot.class);
        Depot depot = depotStore.findRecord(depotId);
        if (depot == null) {
          s.append("（デポ消滅）");
        } else {
          s.append(depot.describeLocations(goods.f_id));
        }
        s.append("へ　　"+quantity+" 個");
      } else {
        s.append("在庫の増加/移動はありません");
      }
      if (orderChainId != null) {
        OrderChain.OrderChainDao chainFactory = session.getStore(OrderChain.class);
        // Follows chain, customer trade goods and customer trade to reach the ordering customer
        // and the trace date.
        OrderChain rec = chainFactory.findRecord(orderChainId);

        CustomerTradeGoods cgoods = rec.getCustTradeGoods();
        CustomerTrade transaction = cgoods.getCustomerTrade();
        Trace trace = transaction.getTrace();
        Customer customer = transaction.getCustomer();
        
        s.append("　　"+customer.cst_code+"："+customer.getName()+"様（"+trace.trc_date.toString()+"受注）");
      }
      return s.toString();
    }
  }
  
  @Bean
  static public class DivisionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    protected ArrayList<DivisionSlot> slotList = new ArrayList<>();
    protected transient Goods goods;
    
    private void attachGoods(Goods goods) {
      this.goods = goods;
      for (DivisionSlot slot: slotList) {
        slot.attachGoods(goods);
      }
    }
    public void addSlot(DivisionSlot divSlot) {
      slotList.add(divSlot);
    }

    public ArrayList<DivisionSlot> getSlots() {
      // Returns a shallow copy, so callers cannot change the stored list, but the slot objects are
      // shared.
      return (new ArrayList<>(slotList));
    }

    private void deleteSlots(Session session) {
      // Each slot's delete asserts that goods was attached by getDivisionInfo.
      for (DivisionSlot slot: slotList) slot.delete();
    }
    
    public String toString() {
      StringBuilder s = new StringBuilder();
      for (DivisionSlot slot: slotList) s.append(slot.toString()+"\n");
      return s.toString();
    }
 
  }
  
  public void deleteWithSlots(Object sender) {
    // Slots are handled before the record itself is deleted.
    DivisionInfo divInfo = getDivisionInfo();
    if (divInfo != null)
      divInfo.deleteSlots(getSession());
    
    deleteRecord(sender);
  }
  
  public static class SupplierIncomingStore extends CachedRecordStore<SupplierIncoming> {
    
    /** 仕入入荷の表（rootTableと同じ） */
    public TableDef.Root<SupplierIncoming> incomingTable;
    public RefTableDef<Supplier> supplierTable;
    public RefTableDef<Group2> brTable;
    public RefTableDef<Goods> goodsTable;
    public RefTableDef<SupplierIncomingGroup> groupTable;
    public RefTableDef<Trace> traceTable;
    public RefTableDef<Staff> customerTable;
    public RefTableDef<Person> customerNameTable;
    
    public SupplierIncomingStore(Session session) {
      super(session, SupplierIncoming.class);
      // Each RefTableDef names its parent: supplier, goods and group hang off the incoming root,
      // Group2 off supplier, Trace off group, Staff off Trace and Person off Staff.
      defSet = new CacheDefSet(session, new CacheDef[] {
        rootTable = incomingTable = new TableDef.Root<>(SupplierIncoming.class),
        supplierTable = new RefTableDef<>(Supplier.class, (ParentDef) rootTable),
        brTable = new RefTableDef<>(Group2.class, supplierTable),
        goodsTable = new RefTableDef<>(Goods.class, (ParentDef) rootTable),
        // グループ
        groupTable = new RefTableDef<>(SupplierIncomingGroup.class, (ParentDef) rootTable),
        traceTable = new RefTableDef<>(Trace.class, groupTable),
        customerTable = new RefTableDef<>(Staff.class, traceTable),
        customerNameTable = new RefTableDef<>(Person.class, customerTable)
      });
    }
  }
  
  /**
   * サプライヤグループを得る
   */
  public SupplierIncomingGroup getGroup() {
    SupplierIncomingGroup.Store groupStore = getSession().getStore(SupplierIncomingGroup.class);
    return groupStore.findRecord(sin_group_id);
  }
  
  static public class SupplierIncomingDao extends RecordStore<SupplierIncoming> {
    public SupplierIncomingDao(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    @SuppressWarnings("unchecked")
    public SupplierIncoming[] findByOrderGoods(SuppOrderGoods orderGoods) {
      // orderGoods must be non-null; its id is placed in the filter.
      return getRecordsWhere(null, "sin_order_goods_id="+orderGoods.f_id);
    }
    
    @SuppressWarnings("unchecked")
    public SupplierIncoming [] findSuspended() {
      // The suspension flag is stored as 1 for suspended rows.
      return getRecordsWhere(null, "sin_suspended=1");
    }
  }

}
