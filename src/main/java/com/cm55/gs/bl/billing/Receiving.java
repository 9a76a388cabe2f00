/*
 * Tracks the payments taken against one sale, each a CustomerReceiving with a method, an amount
 * and the change given from it, and decides whether an overpayment can be handed back.
 * setReceiving, the remove methods and clear change only the in-memory list, moving dropped
 * records into removedReceivings; setSalesTotal also clears the list. getEntrustedTotal,
 * getChangeDue and computeStatus compare the list with salesTotal without altering it. write
 * deletes the queued records with their allocations, moves the change onto one payment, then
 * writes each remaining record with its points and a pay allocation for the trade.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerPayMethod.PayMethodSystem;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 売上に伴う入金
 */
public class Receiving {

  private static final Logger log = LogFactory2.getLogger(Receiving.class);

  private Session session;

  private GsMoney salesTotal;

  /**
   * Points multiplier used in write; setRewardsMultiplier keeps it at 1 or more.
   */
  private int rewardsMultiplier = 1;

  /**
   * List order matters: lookups, removal by method and arrangeChange all act on the first matching
   * record.
   */
  private ArrayList<CustomerReceiving> receivings = new ArrayList<CustomerReceiving>();

  // 削除された入金
  private ArrayList<CustomerReceiving> removedReceivings = new ArrayList<CustomerReceiving>();

  /**
   * Starts with no payments and a zero sales total.
   */
  public Receiving(Session session) {
    if (log.isTraceEnabled()) {
      log.trace("OnSalesReceiving from session");
    }
    this.session = session;
    this.salesTotal = GsMoney.ZERO;
  }

  /**
   * Loads the payments already recorded under the trade's trace and takes the trade's sales price
   * as the total.
   */
  public Receiving(CustomerTrade custTrade) {
    if (log.isTraceEnabled()) {
      log.trace("OnSalesReceiving from GsCustTrade");
    }
    this.session = custTrade.getSession();
    CustomerReceiving.Store store = session.getStore(CustomerReceiving.class);

    receivings = new ArrayList<CustomerReceiving>(Arrays.asList(store.findByTrace(custTrade.ctd_trace_id)));
    salesTotal = custTrade.ctd_sales_price;
  }

  public void setRewardsMultiplier(int value) {
    if (log.isTraceEnabled()) {
      log.trace("setRewardsSale " + value);
    }
    // Values below 1 are raised to 1, so 0 or -3 both become 1.
    rewardsMultiplier = Math.max(value, 1);
  }


  public void setSalesTotal(GsMoney price) {
    if (log.isTraceEnabled()) {
      log.trace("totalChanged " + price);
    }

    this.salesTotal = price;

    // とりあえず金額変わったら消す
    clear();

  }


  // 入金を消す
  public void clear() {
    // removedReceivingsに加える
    for (CustomerReceiving rec : receivings) {
      // Unsaved records are queued too; deleteRemoved later drops those that were never written.
      removedReceivings.add(rec);
    }
    receivings = new ArrayList<CustomerReceiving>();
  }


  /**
   * 預かり金額合計
   */
  public GsMoney getEntrustedTotal() {
    // Adds change back to each amount, giving what was handed over before arrangeChange split it.
    // Example: cash 1000 on an 800 sale is stored as amount 800 and change 200, and still counts
    // as 1000 here.
    GsMoney amount = GsMoney.ZERO;
    for (CustomerReceiving rec : receivings) {
      amount = amount.add(rec.crc_amount);
      amount = amount.add(rec.crc_change);
    }
    if (log.isTraceEnabled()) {
      log.trace("entrustedTotal:" + amount);
    }
    return amount;
  }


  /**
   * 入金合計を返す。預かり合計はおつりが出る場合もあるため、取引金額を考慮する
   */
  public GsMoney getReceivedTotal() {
    // Example: 1000 handed over on an 800 sale gives 800; 600 handed over gives 600.
    GsMoney value = getEntrustedTotal().min(salesTotal);
    if (log.isTraceEnabled()) {
      log.trace("receivedTotal:" + value);
    }
    return value;
  }


  /**
   * おつり不足、おつり
   */
  public GsMoney getChangeDue() {
    // Positive when change is owed, negative for a shortfall; 600 against 800 gives -200.
    return getEntrustedTotal().subtract(salesTotal);
  }

  /** おつり。預かりが足りなければ（掛売など）ゼロ */
  public GsMoney getChange() {
    return getChangeDue().max(GsMoney.ZERO);
  }


  /**
   * 入金概要表示
   */
  public String describeReceivings() {
    GsPrice amount = GsPrice.ZERO;
    StringBuilder buf = new StringBuilder();
    // Each payment shows its method name and the amount handed over, followed by the status text
    // from computeStatus.
    for (CustomerReceiving rec : getReceivingArray()) {
      buf.append(rec.getMethod().cpm_name + "：" + rec.getAmountWithChange().toString() + "　");
      amount.add(rec.crc_amount);
    }
    ReceivingStatus status = computeStatus();
    buf.append(status.describe());
    return buf.toString();
  }

  // //////////////////////////////////////////////////////////////////////
  //
  // 複数のReceiving問い合わせ
  //
  // //////////////////////////////////////////////////////////////////////

  public CustomerReceiving[] getReceivingArray() {
    return receivings.toArray(new CustomerReceiving[0]);
  }

  public int count() {
    return receivings.size();
  }

  public CustomerReceiving getReceiving(int index) {
    return receivings.get(index);
  }

  /**
   * Returns the first payment whose method matches the one found for the system, or null.
   */
  public CustomerReceiving findReceivingBySystem(PayMethodSystem system) {
    @SuppressWarnings("unchecked")
    CustomerPayMethod.CustomerPayMethodStore store = session.getStore(CustomerPayMethod.class);
    return findReceivingByMethod(store.findBySystem(system));
  }

  public CustomerReceiving findReceivingByMethod(CustomerPayMethod method) {
    for (CustomerReceiving rec : receivings) {
      if (rec.getMethod().f_id.equals(method.f_id)) {
        return rec;
      }
    }
    return null;
  }

  // //////////////////////////////////////////////////////////////////////
  //
  // 単一のReceiving設定変更
  //
  // //////////////////////////////////////////////////////////////////////

  /**
   * 現金での入金を設定。既に現金があれば上書きとなる
   */
  public void setCashReceiving(GsMoney amount) {
    setReceivingBySystem(PayMethodSystem.CASH, amount);
  }

  public void setReceivingBySystem(PayMethodSystem system, GsMoney amount) {
    @SuppressWarnings("unchecked")
    CustomerPayMethod.CustomerPayMethodStore store = session.getStore(CustomerPayMethod.class);
    setReceiving(store.findBySystem(system), amount);
  }

  /**
   * 入金を設定
   */
  public void setReceiving(CustomerPayMethod method, GsMoney amount) {
    if (log.isTraceEnabled()) {
      log.trace("setReceiving " + method.cpm_name + "," + amount);
    }
    assert amount.compareTo(GsMoney.ZERO) >= 0;

    // 金額が０円ならば削除

    if (amount.isZero()) {
      removeReceiving(method);
      return;
    }

    // 同じ決済方法の入金があれば上書き、なければ追加
    int index = -1;
    // Scans from the end, so with several payments of one method the last of them is overwritten.
    for (int i = receivings.size() - 1; i >= 0; i--) {
      if (receivings.get(i).crc_method_id.equals(method.f_id)) {
        index = i;
        break;
      }
    }
    CustomerReceiving rec;
    if (index >= 0) {
      // 上書き
      rec = receivings.get(index);
    } else {
      // 追加
      @SuppressWarnings("unchecked")
      CustomerReceiving.Store store = session.getStore(CustomerReceiving.class);
      rec = store.newRecord();
      receivings.add(rec);
      rec.crc_method_id = method.f_id;
      // New records are marked as taken on the sale; their change is set later by arrangeChange.
      rec.crc_on_sales = true;
    }
    rec.crc_amount = amount;
  }

  /**
   * 入金を消す
   */
  public void removeReceivingAt(int row) {
    if (log.isTraceEnabled()) {
      log.trace("removeReceiving " + row);
    }
    // Queued even if never saved; deleteRemoved filters those out.
    CustomerReceiving rec = receivings.remove(row);
    removedReceivings.add(rec);
  }

  public boolean removeCashReceiving() {
    return removeReceivingBySystem(PayMethodSystem.CASH);
  }

  public boolean removeReceivingBySystem(PayMethodSystem system) {
    @SuppressWarnings("unchecked")
    CustomerPayMethod.CustomerPayMethodStore store = session.getStore(CustomerPayMethod.class);
    return removeReceiving(store.findBySystem(system));
  }

  /**
   * Removes only the first payment with that method and reports whether one was found.
   */
  public boolean removeReceiving(CustomerPayMethod method) {
    if (log.isTraceEnabled()) {
      log.trace("removeReceiving");
    }
    for (int i = 0; i < receivings.size(); i++) {
      CustomerReceiving rec = receivings.get(i);
      if (rec.crc_method_id.equals(method.f_id)) {
        removedReceivings.add(receivings.remove(i));
        return true;
      }
    }
    return false;
  }

  // //////////////////////////////////////////////////////////////////////
  //
  // 入金状態
  //
  // //////////////////////////////////////////////////////////////////////

  /**
   * 入金状態を返す。
   */
  public ReceivingStatus computeStatus() {

    // overOrShort is handed-over total minus sales total; the checks below only set the two flags,
    // returning at the first rule that applies.
    GsMoney entrustedTotal = getEntrustedTotal();

    ReceivingStatus status = new ReceivingStatus(entrustedTotal.subtract(salesTotal));

    // 返金の場合
    if (salesTotal.isNegative()) {
      // For a refund the excess is returnable only when nothing was taken in, and changeGiven
      // stays false so describe shows a refund amount. Example: sales -500 with no payments gives
      // overOrShort 500, described as a refund of 500.
      if (entrustedTotal.isZero()) {
        if (log.isTraceEnabled()) {
          log.trace("返金かつ入金なし");
        }
        status.changeReturnable = true;
        return status;
      }
      status.changeReturnable = false;
      return status;
    }

    // 預かり合計が販売合計以下の場合
    if (entrustedTotal.compareTo(salesTotal) <= 0) {
      if (log.isTraceEnabled()) {
        log.trace("入金合計が販売合計以下");
      }
      // No excess means there is no change to hand back.
      status.changeReturnable = false;
      return status;
    }

    // 現金を除いた入金合計で販売合計に達していれば不可
    CustomerReceiving rec = findReceivingBySystem(PayMethodSystem.CASH);
    // Only the first cash payment is taken out of the total.
    if (rec != null) {
      entrustedTotal = entrustedTotal.subtract(rec.getAmountWithChange());
      if (salesTotal.compareTo(entrustedTotal) <= 0) {
        status.changeReturnable = false;
        return status;
      }
    }

    // With cash present this is the non-cash total minus sales, negative after the check above, so
    // a payment of zero or more never fails the loop. Without cash it is the whole excess, and any
    // non-cash payment no larger than it was not needed. Example: sales 1000 paid by card 1000 and
    // another method 200 gives 200, and the 200 payment blocks change.
    GsMoney change = entrustedTotal.subtract(salesTotal);
    for (CustomerReceiving candidate : receivings) {

      // 現金は除外
      if (candidate.getMethod().matchesSystem(PayMethodSystem.CASH)) {
        continue;
      }

      if (log.isTraceEnabled()) {
        log.trace("釣り以下か？ " + candidate.getAmountWithChange() + "," + change);
      }

      if (candidate.getAmountWithChange().compareTo(change) <= 0) {
        status.changeReturnable = false;
        return status;
      }
    }

    // tempPrice becomes the sales total minus every non-cash payment whose method cannot give
    // change; changeable ones are counted and summed instead.
    GsMoney tempPrice = salesTotal;
    if (log.isTraceEnabled()) {
      log.trace("販売合計：" + salesTotal + ", 入金合計：" + tempPrice);
    }

    // 釣り可能入金支払い額とその他の金額を計算
    int changeAbleCount = 0;
    GsMoney changeAbleTotal = GsMoney.ZERO;
    for (CustomerReceiving current : getReceivingArray()) {

      // 現金はここでは加味しない
      if (current.getMethod().matchesSystem(PayMethodSystem.CASH)) {
        continue;
      }

      // 釣り可の決済方法か否か
      if (current.getMethod().cpm_change_able) {
        changeAbleCount++;
        changeAbleTotal = changeAbleTotal.add(current.getAmountWithChange());
      } else {
        tempPrice = tempPrice.subtract(current.getAmountWithChange());
      }

    }
    if (log.isTraceEnabled()) {
      log.trace("釣り不可での消込後：" + tempPrice);
      log.trace("釣り可能：" + changeAbleCount + "," + changeAbleTotal);
    }

    // まず釣り不可の支払い額で商品代金が超えているとき
    if (tempPrice.isNegative()) {
      if (log.isTraceEnabled()) {
        log.trace("釣り不可で販売合計を超える");
      }
      status.changeReturnable = false;
      return status;
    }

    // 商品代金を全て釣り不可の決済方法で支払って残額が0
    if (tempPrice.isZero() && changeAbleCount > 0) {
      status.changeReturnable = false;
      return status;
    }

    // 釣り可能な入金が一件以下ならば可
    if (changeAbleCount <= 1) {
      // A remainder is left, and with a single changeable payment that payment alone can return
      // the excess.
      status.changeReturnable = true;
      status.changeGiven = true;
      return status;
    }

    //// ここから、釣り可の決済方法で一部をまた支払う残りの金額とおつりに不足が生じる場合、など複雑なケース
    if (log.isTraceEnabled()) {
      log.trace("残額を釣り可能な入金で支払う場合");
    }

    // まず全金額を釣り可能で支払うとしたとき、その位置で残りがマイナスか否かを計算。
    tempPrice = tempPrice.subtract(changeAbleTotal);
    // tempPrice is now minus the excess; any changeable payment that could be dropped without
    // leaving a shortfall blocks change. Example: sales 1000, a non-changeable 300 and changeable
    // 500 and 400: tempPrice 700, then -200; -200+500 and -200+400 stay positive, so change of 200
    // is allowed.
    assert tempPrice.compareTo(GsMoney.ZERO) <= 0;

    // その残りの金額を釣り可能であっても消し込んでいけない決済が既にあればNG
    for (CustomerReceiving current : getReceivingArray()) {

      // 現金以外で釣り可の決済方法か否か
      if (!current.getMethod().matchesSystem(PayMethodSystem.CASH) && current.getMethod().cpm_change_able) {

        if (log.isTraceEnabled())
          log.trace("check " + current.getAmountWithChange() + "," + tempPrice);

        // この入金が無くても支払いが足りていれば NG
        if (tempPrice.add(current.getAmountWithChange()).compareTo(GsMoney.ZERO) <= 0) {
          status.changeReturnable = false;
          return status;
        }
      }
    }
    // 流れてきたのはＯＫ
    status.changeReturnable = true;
    status.changeGiven = true;
    return status;
  }

  /**
   * 入金状態
   */
  public static class ReceivingStatus {

    /** 足りなければマイナス、過剰分はプラス */
    private final GsMoney overOrShort;

    /** 釣り返せるか否か */
    private boolean changeReturnable;

    /**
     * Set true only together with changeReturnable; a returnable excess without it is a refund
     * rather than change.
     */
    private boolean changeGiven;

    /**
     * 過不足額を指定して構築する
     */
    public ReceivingStatus(GsMoney overOrShort) {
      // Both flags start false until computeStatus sets them.
      this.overOrShort = overOrShort;
    }

    public GsMoney getOverOrShort() {
      return overOrShort;
    }

    public boolean isChangeReturnable() {
      return changeReturnable;
    }

    public boolean isChangeGiven() {
      return changeGiven;
    }


    /**
     * 不足、過剰がある場合に不足額、過剰額を返す。過剰額がある場合で、しかもそれを釣り返すことができない場合には釣りが出せない旨を返す。
     * ０円の場合には空文字列を返す。
     */
    public String describe() {
      if (overOrShort.isZero()) {
        return "";
      }
      if (overOrShort.isNegative()) {
        return "不足 " + overOrShort.negate().toString() + " 円";
      }
      if (!changeReturnable) {
        return "超過 " + overOrShort.toString() + " 円（お釣り・返金できません）";
      }
      if (!changeGiven) {
        return "返金額：" + overOrShort.toString();
      }
      return "お釣り：" + overOrShort.toString();
    }

    /**
     * 最終決済として可か否か
     */
    public boolean isSettled() {
      // 不足であってもおつり不要もOK
      if (overOrShort.compareTo(GsMoney.ZERO) <= 0) {
        return true;
      }
      // An excess is acceptable only when computeStatus found it returnable; isBalanceOk differs
      // only in rejecting a shortfall.
      return changeReturnable;
    }

    /**
     * 確定してよいかチェック
     */
    public boolean isBalanceOk() {
      // 金額不足はアウト
      if (overOrShort.compareTo(GsMoney.ZERO) < 0) {
        return false;
      }

      // 金額ピッタリはＯＫ
      if (overOrShort.isZero()) {
        return true;
      }

      return changeReturnable;
    }

  }

  /**
   * Queues every payment through setSalesTotal, then deletes the persisted ones with their
   * allocations, leaving salesTotal at zero.
   */
  public void delete() {
    setSalesTotal(GsMoney.ZERO);
    deleteRemoved();
  }

  /**
   * 入金をDB保存
   */
  public void write(CustomerTrade custTrade) {
    if (log.isTraceEnabled()) {
      log.trace("write...");
      for (CustomerReceiving rec : receivings) {
        log.trace(" " + rec);
      }
    }

    // 削除対象を削除
    deleteRemoved();

    // おつり配分
    arrangeChange();

    // Change has been arranged by now, so each amount stored and allocated below excludes it.
    @SuppressWarnings("unchecked")
    PayAllocation.PayAllocationStore payAllocStore = session.getStore(PayAllocation.class);

    // 売上に伴う還元／使用ポイント処理
    RewardsModel rewardsOperateModel = null;
    // The points model is created only when the trade has a customer, and both points branches
    // below call it, so they rely on a customer being set.
    if (custTrade.ctd_customer_id != null) {
      rewardsOperateModel = new RewardsModel(custTrade.getCustomer());
    }

    // 各入金について実行
    CustomerReward.Setting rewardsSetting = CustomerReward.Setting.load(session);

    for (CustomerReceiving rec : getReceivingArray()) {
      CustomerPayMethod method = rec.getMethod();

      // Each record must arrive in the INVALID state and leaves RECONCILED, tied to the trade's
      // customer and trace.
      assert rec.getReceivingState() == CustomerReceiving.ReceivingState.INVALID;

      rec.setState(CustomerReceiving.ReceivingState.RECONCILED);
      rec.crc_customer_id = custTrade.ctd_customer_id;
      rec.crc_trace_id = custTrade.ctd_trace_id;

      // 加算する得点があれば算出
      if (method.cpm_add_points) {

        GsMoney rewards = CustomerReward.pointsFor(session, method, rec.crc_amount);
        // Example: 30 points with multiplier 2 become 60.
        rewards = rewards.multiply(rewardsMultiplier);

        if (log.isTraceEnabled()) {
          log.trace("method:" + method.cpm_name + ", amount:" + rec.crc_amount + ", rewards:" + rewards);
        }

        // 顧客に還元資格があるならば実還元、なければ保留
        Customer customer = custTrade.getCustomer();
        boolean addRewardsTarget = rewardsSetting.isEligible(customer);
        if (addRewardsTarget) {

          // 実還元モデルに格納
          rec.crc_point_amount = rewards; // 得点額
          // A positive result is added; zero or negative is redeemed as its absolute value.
          if (rewards.isPositive()) {
            rewardsOperateModel.addRewards(rewards);
          } else {
            rewardsOperateModel.redeem(rewards.negate());
          }

        } else { // 還元資格無し

          // 保留得点額を格納
          rec.crc_suspended_point = rewards;
        }
      }

      // ポイント決済方法の場合
      if (method.matchesSystem(PayMethodSystem.POINTS)) {
        // A points payment also redeems its own amount from the model.
        rewardsOperateModel.redeem(rec.crc_amount);
      }

      // The allocation is inserted after the record is written and links its id and amount to the
      // trade.
      rec.write(null);

      // 入金配分のレコードをDB保存
      payAllocStore.insertAllocation(rec.crc_trace_id,
          rec.f_id,
          rec.crc_amount,
          custTrade.f_id // 販売ID。
      );
    }
  }

  /** おつり分配 */
  private void arrangeChange() {
    // Derived from handed-over totals, so the value is the same on repeated calls.
    GsMoney change = getChangeDue();
    if (log.isTraceEnabled()) {
      log.trace("arrangeChange " + change);
    }

    // おつりが０かまたは負数であれば何もしない
    if (change.compareTo(GsMoney.ZERO) <= 0) {
      return;
    }

    // 支払い一件もなければ現金決済として一件追加
    if (receivings.size() == 0) {
      @SuppressWarnings("unchecked")
      CustomerReceiving.Store store = session.getStore(CustomerReceiving.class);
      @SuppressWarnings("unchecked")
      CustomerPayMethod.CustomerPayMethodStore methodStore = session.getStore(CustomerPayMethod.class);
      // With no payments a positive change arises only from a negative sales total, so a cash
      // record for the negated change is added as the refund; sales -500 adds cash -500.
      CustomerReceiving rec = store.newRecord();
      rec.crc_amount = change.negate();
      rec.crc_method_id = methodStore.findBySystem(PayMethodSystem.CASH).f_id;
      rec.crc_on_sales = true;
      rec.crc_change = GsMoney.ZERO;
      receivings.add(rec);
      return;
    }

    //// 一度全入金のおつりをクリア
    for (CustomerReceiving rec : receivings) {
      // Folding change back into each amount first keeps a repeated call from subtracting it
      // twice.
      rec.crc_amount = rec.crc_amount.add(rec.crc_change);
      rec.crc_change = GsMoney.ZERO;
    }

    //// 現金があるならば現金からおつり配分
    for (CustomerReceiving rec : receivings) {
      // The first cash payment absorbs all change; cash 1000 on an 800 sale becomes amount 800 and
      // change 200.
      if (rec.getMethod().matchesSystem(PayMethodSystem.CASH)) {
        assert rec.crc_amount.compareTo(change) > 0;
        rec.crc_amount = rec.crc_amount.subtract(change);
        rec.crc_change = change;
        return;
      }
    }

    //// 現金なければ釣り可能な一番最初の方法からおつり配分
    for (CustomerReceiving rec : receivings) {
      // Without cash, the first payment in list order whose method allows change takes it.
      if (rec.getMethod().cpm_change_able) {
        assert rec.crc_amount.compareTo(change) > 0;
        rec.crc_amount = rec.crc_amount.subtract(change);
        rec.crc_change = change;
        return;
      }
    }

    // 釣りを出せる入金が無い
    assert false;
  }

  /**
   * 実際に削除レコードを削除
   */
  private void deleteRemoved() {
    // removedReceivingsから新規のものは除外
    for (int i = removedReceivings.size() - 1; i >= 0; i--) {
      CustomerReceiving rec = removedReceivings.get(i);
      // Records never written have no row to delete.
      if (rec.getState() == Record.RecordState.NEWLY) {
        removedReceivings.remove(i);
      }
    }
    // 残りは全てDBに存在するものであるはずだし
    assert removedReceivings.size() <= 0 || removedReceivings.get(0).getState() != Record.RecordState.NEWLY;

    for (CustomerReceiving rec : removedReceivings) {

      // 紐付いてる配分を削除
      for (PayAllocation alloc: rec.loadAllocations()) {
        // Allocations linked to the receiving are deleted before the receiving itself.
        alloc.delete(null);
      }
      
      // 削除
      rec.delete(null);
    }
    // Emptied so a later write or delete does not delete the same records again.
    removedReceivings = new ArrayList<CustomerReceiving>();
  }

  private void noop() {
  }

}
