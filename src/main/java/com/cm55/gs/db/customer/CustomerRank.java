/*
 * Defines customer ranks with a name and three warning flags. The store seeds built-in ranks on
 * demand and creates user ranks. Built-in ranks are found by the ordinal of CustomerRankSystem in
 * crn_system. The static getOrCreate gets the store from the session and hands the call on.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.TableMapping;

/**
 * 顧客ランク
 *
 */
@TableMapping(tableName = "gs_customer_rank",
              keyClass = CustomerRank.CustomerRankStore.class,
              sequenceName = "crn")
public class CustomerRank extends Record {

  /** システム使用 */
  @Column(description = "システム使用", nullable = true, indexed = true)
  public Integer crn_system;

  @Column(size=80, description = "名称")
  public String crn_name;

  @Column(description = "売掛不可")
  public boolean crn_no_urikake;

  @Column(description = "クレジット不可")
  public boolean crn_no_credit;

  @Column(description = "事務所確認")
  public boolean crn_need_confirmation;

  /** システム使用区分 */
  public enum CustomerRankSystem {
    NORMAL("通常");
    
    public final String desc;
    
    private CustomerRankSystem(String desc) {
      this.desc = desc;
    }
    
  }

  /**
   * 警告あり？
   */
  public boolean isWarning() {
    // True when any flag is set, which are exactly the cases in which getWarningText returns
    // non-null.
    if (crn_no_urikake || crn_no_credit || crn_need_confirmation) return true;
    return false;
  }

  /**
   * 何が警告されるか文字列表示。全てのフラグが０ならnullを返す。
   */
  public String getWarningText() {
    // Reports only the first flag that is set, in this order. A rank with all three flags gives
    // only 売掛不可.
    if (crn_no_urikake) return "売掛不可"; 
    if (crn_no_credit) return "クレジット不可"; 
    if (crn_need_confirmation) return "事務所確認"; 
    return null;
  }

  /**
   * 顧客ランクのストア。
   */
  public static class CustomerRankStore extends RecordStore<CustomerRank> {

    public CustomerRankStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /** 指定のsystemランクを取り出す。無ければ生成する。 */
    public CustomerRank getOrCreate(CustomerRankSystem system) {
      // A missing built-in rank gets its desc as its name and is written at once, so later calls
      // find the stored row. NORMAL is stored with crn_system 0.
      CustomerRank rec = getRecordWhere("crn_system="+system.ordinal());
      if (rec == null) {
        rec = this.newRecord();
        rec.crn_system = system.ordinal();
        rec.crn_name = system.desc;
        rec.write(null);
      }
      return rec;
    }
    
   /**
     * 新たなランクを作成する。
     */
    public CustomerRank create(
        String name, boolean noUrikake, boolean noCredit, boolean confirm)
    {
      // crn_system is not set here, so this rank is not one that getOrCreate looks up by ordinal.
      CustomerRank rank = newRecord();
      rank.crn_name = name;
      rank.crn_no_urikake = noUrikake;
      rank.crn_no_credit = noCredit;
      rank.crn_need_confirmation = confirm;
      rank.insert(null);
      return rank;
    }    
  }

  /** システムランクを取り出す。 */
  public static CustomerRank getOrCreate(Session session, CustomerRankSystem system) {
    CustomerRankStore store = session.getStore(CustomerRank.class);
    return store.getOrCreate(system);
  }
  
}
