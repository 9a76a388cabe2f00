/*
 * Merges one customer into another. getError rejects pairs that would break the
 * one-customer-per-supplier, maker or staff rule. merge then works inside a savepoint and does
 * these steps in order: it moves the supplier, maker and staff links, which point at the source's
 * group or person; it has the store rewrite the remaining references from the source id to the
 * destination id; it clears trades handled by the source's person; and it deletes the source.
 * merge only asserts that getError is null, so callers must check getError first.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeStore;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

/**
 * 顧客の合併処理を行うロジック。
 *　srcCustomerのIDを全て、dstCustomerのIDに置き換える。
 * src,dst顧客、それぞれに対して以下のデータが登録されている場合には不可能。
 *  仕入先かめーかー : 同じ仕入先、あるいはメーカーの得意先はひとつだけしか存在できない。
 *  スタッフ : 同じスタッフの得意先はひとつだけしか存在できない
 *  請求書発行履歴 : src,dst複数の「請求取引」が存在する場合不可能。
 * これらは実際のところ上記データベース仕様に違反してしまうのだ。 
 *
 */
public class CustomerMerger {

  private static final Logger log = LogFactory2.getLogger(CustomerMerger.class);

  /** セッション */
  private Session session;
  
  /** 合併される顧客 */
  private Customer srcCustomer;
  
  /** 合併する顧客 */
  private Customer dstCustomer;
  
  /**
   * コンストラクタ。
   * @param session
   */
  public CustomerMerger(Session session) {
    this.session = session;
  }
  
  /**
   * 合併される顧客をセットする。
   * @param srcCustomer
   */
  public void setSrcCustomer(Customer srcCustomer) {
    this.srcCustomer = srcCustomer;
  }
  
  /**
   * 合併する顧客をセットする。
   * @param dstCustomer
   */
  public void setDstCustomer(Customer dstCustomer) {
    this.dstCustomer = dstCustomer;
  }
  
  /**
   * 合併される顧客を取得する。
   * @return
   */
  public Customer getSrcCustomer() {
    return srcCustomer;
  }
  
  /**
   * 合併する顧客を取得する。
   * @return
   */
  public Customer getDstCustomer() {
    return dstCustomer;
  }
  
  /**
   * 自己同士の合併とか、不可能な合併でないかどうかを調べる。
   * @return
   */
  public String getError() {
    if (srcCustomer==null || dstCustomer==null) return "両方の顧客を指定してください";
    if (srcCustomer.f_id.equals(dstCustomer.f_id)) return "同じ顧客が指定されています";
    
    // Any debit note counts as invoice history. The merge is refused only when both customers have
    // some, so history on one side is allowed.
    boolean srcPayed = session.queryInt("select count(*) from gs_cust_debit_note where cdn_customer_id="+srcCustomer.f_id)>0;
    boolean dstPayed = session.queryInt("select count(*) from gs_cust_debit_note where cdn_customer_id="+dstCustomer.f_id)>0;
    if (srcPayed && dstPayed) return "両者とも請求書発行履歴があります。このような場合の付け替えはできません";
    
    Group2 group = srcCustomer.getGroup();
    if (group!=null) {
      Maker maker = group.getMaker();
      Supplier supplier = group.getSupplier();
      Group2 dstGroup = dstCustomer.getGroup();
      // These checks apply only when the source's group has a supplier or maker. The destination
      // must then have a group, and that group must have neither a supplier nor a maker, because
      // they will be moved onto it.
      if (supplier!=null || maker!=null) {
        if (dstGroup==null) return "削除対象は仕入先かめーかーです。個人顧客への付け替えはできません。";
        if (dstGroup.getSupplier()!=null || dstGroup.getMaker()!=null) {
          return "現在、仕入先あるいはメーカーから仕入先あるいはメーカーへの付け替えはできません。";
        }
      }
    }

    Person person = srcCustomer.getPerson();
    // In the same way, a source person with staff can move only to a destination that has a person
    // with no staff of its own.
    if (person!=null && person.getStaff()!=null) {
      Person dstPerson = dstCustomer.getPerson();
      if (dstPerson==null) {
        return "削除対象はスタッフです。グループ顧客への付け替えはできません。";
      }
      if (dstPerson.getStaff()!=null) {
        return "削除対象はスタッフです。付け替え先にスタッフは選択できません。";
      }
    }
    return null;
  }
  
  public void merge(ProgressTracker progRoot) {
    assert getError()==null;
    
    // 進捗トラッカー
    if (progRoot==null) progRoot = new ProgressTracker();
    
    // 参照している箇所を書き換え
    Transaction savept = session.savepoint();
    try {
      if (log.isTraceEnabled()) log.trace("replacingReferers");
      
      // 個別に
      Group2 group = srcCustomer.getGroup();
      if (group!=null) {
        // 個別に
        Supplier supplier = group.getSupplier();
        Maker maker = group.getMaker();
        // The destination group is used without a null check. getError ensures it exists whenever
        // the source group has a supplier or maker.
        if (supplier!=null) replaceSupplierGroup(supplier, dstCustomer.getGroup());
        if (maker!=null) replaceMakerGroup(maker, dstCustomer.getGroup());
      }
      Person person = srcCustomer.getPerson();
      if (person!=null) {
        // 個別に
        Staff staff = person.getStaff();
        // getError ensures the destination person exists whenever the source person has staff.
        if (staff!=null) replaceStaffPerson(staff, dstCustomer.getPerson());
      }
      
      // RecordStore経由で置き換え
      CustomerStore customerStore = session.getStore(Customer.class);
      // Rewrites every remaining reference from the source id to the destination id and reports
      // progress to progRoot, which is a new tracker when the caller passed null.
      customerStore.replaceReferers(progRoot, srcCustomer.f_id, dstCustomer.f_id);
      
      // 合併される顧客の人物を担当者とする取引の担当者IDをnullにする
      if (srcCustomer.cst_person_id!=null) {
        TradeStore trdStore = session.getStore(CustomerTrade.class);
        // Trades handled by the source's person have their in-charge id set to null rather than
        // reassigned to the destination's person.
        CustomerTrade [] trades = trdStore.getRecordsWhere(null, "ctd_in_charge_id="+srcCustomer.cst_person_id);
        for (CustomerTrade t:trades) {
          t.ctd_in_charge_id=null;
          t.write(this);
        }
      }
      
      if (log.isTraceEnabled()) log.trace("deleting srcCustomer");
      // The source is deleted only after every referrer has been moved to the destination.
      srcCustomer.deleteWithOwner(null);
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
  
  /**
   * Moves the supplier onto the destination group by rewriting its group id under a nested
   * savepoint. The assertion matches getError's refusal when the destination group already has a
   * supplier or maker.
   */
  private void replaceSupplierGroup(Supplier supplier, Group2 targetGroup) {
    assert targetGroup.getSupplier()==null;
    Transaction savept = session.savepoint();
    try {
      supplier.sup_group_id = targetGroup.f_id;
      supplier.write(null);
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
  
  /**
   * Does the same for a maker: its group id is rewritten to the destination group under its own
   * savepoint.
   */
  private void replaceMakerGroup(Maker maker, Group2 targetGroup) {
    assert targetGroup.getMaker()==null;
    Transaction savept = session.savepoint();
    try {
      maker.mkr_group_id = targetGroup.f_id;
      maker.write(null);
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
  
  /**
   * Moves the staff record to the destination person under its own savepoint. The target must not
   * already have staff.
   */
  private void replaceStaffPerson(Staff staff, Person targetPerson) {
    assert targetPerson.getStaff()==null;
    Transaction savept = session.savepoint();
    try {
      staff.stf_person_id = targetPerson.f_id;
      staff.write(null);
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
  
}
