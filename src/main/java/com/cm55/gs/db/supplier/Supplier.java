/*
 * Maps the gs_supplier table, whose rows take their display name and reading from a linked Group2
 * record rather than from their own columns. Several byte-array columns hold serialized objects:
 * goods-list Templates, close/pay date pairs, and order and notify mail formats. Each is unpacked
 * on read and packed when set. Templates are cached in a transient field, and SupplierStore packs
 * them back into sup_goods_list_templ before insert or delete. SupplierStore also adds lookups by
 * group and code, name listing, creation with a counter-issued code, and a Gojuon tree of supplier
 * groups.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.bl.supplier.xls.Templates;
import com.cm55.gs.db.Counter;
import com.cm55.gs.db.ObjectTreeNode;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Gojuon;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.tax.TaxType;
import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ArrayConverter;
import com.cm55.util.Bean;
import com.cm55.util.ObjectSerializer;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@TableMapping(tableName = "gs_supplier", keyClass = Supplier.SupplierStore.class, sequenceName = "sup")
public class Supplier extends Record {

  private static final Log log = LogFactory.getLog(Supplier.class);

  @Column(size=10, description="現在使用していません")
  public String sup_representative = "";
  
  @Column(description="現在使用していません")
  public int sup_tax_flags = 0;
  
  /**
   * 直送
   */
  @Column(description="現在使用していません")
  public boolean sup_direct_shipment;
  
  /**
   * 最低発注金額設定
   */
  @Column(description="現在使用していません")
  public int sup_min_order_price = 0;
    
  /**
   * 最低発注ケース数設定
   */
  @Column(description="現在使用していません")
  public int sup_min_order_cases = 0;
  
  /**
   * 備考
   */
  @Column(size=0,nullable=true,description="現在使用していません")
  public String sup_remarks;
  
  /** 仕入先コード */
  @Column(description="仕入先コード", useCounter=true)
  public int sup_code;
  
  /**
   * Link to the Group2 record that supplies this supplier's name and reading; findByGroup,
   * findOneByGroup and the join queries in the store all go through this column.
   */
  @Column(refClass=Group2.class, description="グループ")
  public Long sup_group_id;
  
  /**
   * 商品リストテンプレート
   */
  @Column(description="商品リストテンプレート", nullable=true)
  public byte[] sup_goods_list_templ;
  
  /**
   * 発注伝票行数。デフォルトは「ターンアラウンド１型」の６行
   */
  @Column(description="発注伝票行数。デフォルトは「ターンアラウンド１型」の６行")
  public int sup_order_sheet_lines = 6;
  
  /**
   * 仕入価格デフォルト消費税丸め方法
   */
  @Column(description="現在使用していません")
  public int sup_tax_rounding_type = TaxType.ROUND.ordinal();

  /**
   * 締日+支払日の配列
   */
  @Column(description="締日と支払日",nullable=true)
  public byte [] sup_close_pay_dates;
  
  /**
   * Deserialized form of sup_goods_list_templ. It is transient, so it is not stored itself; it
   * reaches the column only through packTemplates.
   */
  protected transient Templates templates;
    
  public Supplier() {
    
  }
  
  /**
   * Builds the templates once. It deserializes the stored bytes when present and falls back to an
   * empty Templates when nothing is stored or deserialization gives null, then back-links this
   * supplier. Later calls return the cached object even if the byte column has changed since.
   */
  public Templates getTemplates() {
    
    if (templates != null) return templates;
    
    if (sup_goods_list_templ!=null) {
      templates = (Templates)ObjectSerializer.deserialize(sup_goods_list_templ);
    }
    if (templates == null) templates = new Templates();
    templates.setSupplier(this);
    return templates;
  }
  
  /**
   * Does nothing until getTemplates has run, so a supplier whose templates were never loaded keeps
   * its stored bytes untouched.
   */
  private void packTemplates() {
    if (templates != null) sup_goods_list_templ = DayDataConverter.toBytes(templates);
  }
      
  /**
   * getName, getYomi, toString and getCustomer all resolve the group through this call, so each of
   * them asks the Group2 store again.
   */
  public Group2 getGroup() {
    Group2.GroupStore groupStore = getSession().getStore(Group2.class);
    return groupStore.findRecord(sup_group_id);
  }
    
  /**
   * Gives an empty string rather than null when no group is found; getYomi follows the same rule.
   */
  public String getName() {
    Group2 group = getGroup();
    if (group != null) return group.grp_name;
    return "";
  }
  
  public String getYomi() {
    Group2 group = getGroup();
    if (group != null) return group.grp_yomi;
    return "";
  }
  
  public String toString() {
    return getName();
  }
  
  /**
   * 顧客情報を取得する
   * 
   */
  public Customer getCustomer() {
    
    // The group is expected to exist and to have a customer. The assert checks the customer only
    // when assertions are enabled.
    Group2 group = getGroup();
    Customer.CustomerStore store = getSession().getStore(Customer.class);
    Customer customer = store.findByGroupId(group.f_id);
    assert customer!=null;
    return customer;
  }
  
  /**
   * Looks up the purchase-price record for this supplier and the given goods and returns the
   * supplier's own code for that goods, or an empty string when no such record exists.
   */
  public String getGoodsCode(Long goodsId) {
        
    PurchasePrice.PurchasePriceStore store = getSession().getStore(PurchasePrice.class); 
    PurchasePrice info = store.findBySupplierAndGoods(f_id, goodsId);
    if (info == null) return "";
    return info.pcp_goods_code;   
  }
  
  public static class SupplierStore extends RecordStore<Supplier> {
    public SupplierStore(Session session, EntityMapping mapping) {
      super(session,mapping);
    }
    
    /**
     * The result is index-aligned with the ids. A null id gives the placeholder （不明） without any
     * lookup.
     */
    public String [] getNames(Long [] suppIds) {
      String suppNames[] = new String[suppIds.length];            
      for (int i=0; i<suppIds.length; i++) {
        if (suppIds[i] == null) {
          suppNames[i] = "（不明）";
          continue;
        }
        Supplier supplier = findRecord(suppIds[i]);
        suppNames[i] = supplier.getName();
      }
      return suppNames;
    }
    
    @Override
    public void insertRecord(Object sender, Supplier supplier) {
      // Templates edited through getTemplates live only in the transient field, so they are packed
      // into the byte column before the row is written.
      supplier.packTemplates();      
      super.insertRecord(sender, supplier);
    }
    
    @Override
    public int deleteRecord(Object sender, Supplier supplier) {
      // Packs templates before delegating, the same as insertRecord does.
      supplier.packTemplates();            
      return super.deleteRecord(sender, supplier);
    }
    
    /**
     * Reads the group row of each supplier through a left outer join and caches it in the group
     * store. It then hands the list to Gojuon.buildTree under a root labelled 仕入先.
     */
    public ObjectTreeNode buildGroupTree() {

      // storeを取得
      Group2.GroupStore groupStore = getSession().getStore(Group2.class);

      // グループノードの配列を作成
      QueryResult qr = getSession().query("select br_group.* from gs_supplier left outer join br_group on gs_supplier.sup_group_id=br_group.f_id");
      ArrayList<Group2> list = new ArrayList<Group2>();
      while (qr.next()) {
        list.add(groupStore.cacheRecord(groupStore.readRecord(qr)));
      }
      ObjectTreeNode root = Gojuon.buildTree(list.toArray(new Group2[0]), "仕入先");
      return root;
    }
    
    /**
     * Returns an empty string for an unknown supplier id; otherwise it returns the name of the
     * group found through sup_group_id.
     */
    public String getGroupName(Long supplier_id){
          Supplier supplier = super.findRecord(supplier_id);
          if(supplier == null){
              return "";
          }
          Group2.GroupStore storeGroup = session.getStore(Group2.class);
          Group2 gropu = storeGroup.findRecord(supplier.sup_group_id);

          return gropu.grp_name;
    }
    
    public Supplier findByGroup(Long group_id) {
      // When several suppliers share the group, only the first returned row is used.
      Supplier []recs = getRecordsWhere(null, "sup_group_id="+group_id);
      if (recs.length < 1) return null;
      return recs[0];
    }
    
    public Supplier findByCode(int code) {
      Supplier []recs = getRecordsWhere(null, "sup_code="+code);
      if (recs.length == 0) return null;
      // Codes are issued by Counter and are expected to be unique; the assert checks this only
      // when assertions are enabled.
      assert recs.length == 1;
      return recs[0];      
    }

    /**
     * 与えられたグループに仕入先を設定する。
     */
    public Supplier createForGroup(Long groupId) {
      // Writes the row immediately with a fresh code from the Counter keyed by this table's name.
      // Other columns keep their field defaults, for example 6 order-sheet lines and ROUND tax
      // rounding.
      Supplier supplier = newRecord();
      supplier.sup_code = Counter.nextCounterValue(session, getTableName());
      supplier.sup_group_id = groupId;
      supplier.write(null);
      return supplier;
    }
    
    /**
     * 名前でソートしたリストを返す。    
     */
    public Supplier[] findAllSorted() {
      // Selects only ids and lets queryRecords load the records. Ordering by the group's grp_yomi
      // gives name order.
      return queryRecords(null, "select SUP.f_id from gs_supplier SUP left outer join br_group GRP on GRP.f_id=sup_group_id order by grp_yomi");
    }
    
    
    /**
     * グループIDで１レコード得る。無い場合はnullを返す。
     */
    public Supplier findOneByGroup(Long groupId) {
      return getRecordWhere("sup_group_id="+groupId);
    }
  }

  /**
   * このグループによる締日支払日
   */
  @Bean
  public static class ClosePayDate implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public int closeDate;
    public int payDate;
    
    public ClosePayDate(int closeDate, int payDate) {
      this.closeDate = closeDate;
      this.payDate = payDate;
    }
  }
  
  /**
   * Never returns null: with no stored bytes it returns an empty array.
   */
  public ClosePayDate [] getClosePayDates() {
    if (sup_close_pay_dates == null) return new ClosePayDate[0];
    return (ClosePayDate [])ObjectSerializer.deserialize(sup_close_pay_dates);
  }
  
  public void setClosePayDates(ClosePayDate [] value) {
    // An empty array is stored as null. A supplier saved with no dates therefore reads back as an
    // empty array, the same as one never set.
    if (value!=null && value.length == 0) value = null;
    if (value == null) sup_close_pay_dates = null;
    else
      this.sup_close_pay_dates = ObjectSerializer.serialize(value); 
  }
    
  /**
   * Provide an order flag
   */
  @Column(description="発注メール有効")
  public boolean sup_order_mail_enabled;

  @Column(description="発注メール形式", nullable=true)
  public byte [] sup_order_mail_format;
  
  /**
   * Provide a notify flag
   */
  @Column(description="通知メール有効")
  public boolean sup_notify_mail_enabled;

  @Column(description="通知メール形式", nullable=true)
  public byte [] sup_notify_mail_format;
  
  @Bean
  public static class MailFormat implements Serializable {
    private static final long serialVersionUID = 1L;
    public String mailAddress;
    public boolean attachCSV;
    public boolean attachXLS;
  }
  
  @Bean
  public static class OrderMailFormat extends MailFormat {
    private static final long serialVersionUID = 1L;
    
  }
  
  public void setOrderMailFormat(OrderMailFormat f) {
    sup_order_mail_format = new DayDataConverter().serialize(f); 
  }
  
  public OrderMailFormat getOrderMailFormat() {
    return (OrderMailFormat)ObjectSerializer.deserialize(sup_order_mail_format);
  }
  
  /**
   * NotifyMailFormat stores these constants by ordinal, so reordering or inserting constants
   * changes the meaning of saved data.
   */
  public static enum PayCycle {
    DAILY("日毎"),
    SUNDAY("日曜まで"),
    MONDAY("月曜まで"),
    TUESDAY("火曜まで"),
    WEDNESDAY("水曜まで"),
    THURSDAY("木曜まで"),
    FRIDAY("金曜まで"),
    SATURDAY("土曜まで"),
    MONTHLY("月毎")
    ;
    
    public final String desc;
    PayCycle(String desc) {this.desc = desc;}
    
    /**
     * Built from values() through ArrayConverter, mapping each constant to its desc.
     */
    public static String [] descriptions = new ArrayConverter<PayCycle, String>(String.class) {
      public String convert(PayCycle rate) {
        return rate.desc;
      }
    }.convertToArray(PayCycle.values());
    }
  
  @Bean
  public static class NotifyMailFormat extends MailFormat {
    private static final long serialVersionUID = 1L;
    
    /**
     * Holds the PayCycle as its ordinal; a fresh instance has 0, which reads back as DAILY.
     */
    private int notifyRate;
    
    /**
     * There are nine constants, so a stored value outside 0–8 throws
     * ArrayIndexOutOfBoundsException.
     */
    public PayCycle getRate() {return PayCycle.values()[notifyRate];}
    public void setRate(PayCycle value) {notifyRate = value.ordinal();}
    
  }
  
  public void setNotifyMailFormat(NotifyMailFormat f) {
    sup_notify_mail_format = new DayDataConverter().serialize(f); 
  }
  
  public NotifyMailFormat getNotifyMailFormat() {
    return (NotifyMailFormat)ObjectSerializer.deserialize(sup_notify_mail_format);
  }
  
}
