/*
 * Works out consumption tax by date from a table of effective dates and rates held in two parallel
 * arrays sorted by date, defaulting to 5 percent from the minimum date. rateFor finds the rate in
 * force on a day by binary search and remembers the last lookup. The instance methods add, extract
 * or remove tax at that rate, and addTaxRounded rounds the taxed total according to a TaxType. The
 * static methods fetch the instance kept in the session's Preference store and delegate to these.
 * getSlots and setSlots convert the arrays to and from sortable date and rate pairs.
 */
package com.cm55.gs.db.tax;

import com.cm55.gs.DateConstants;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.customer.GsCustTradeSetting;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.PriceValue;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bean;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 消費税キャッシュクラス。<br>
 * 消費税に関しては、日付に応じて異なる税率を適用する必要があることから、単純な固定値とは処理が
 * 異なる。<br>
 * このクラスは実際の消費税の計算を代行する。
 * 実際の消費税率の設定はPreference内に保持されている。
 */
@Bean
public class GsConsumptionTax implements Serializable {

  private static final long serialVersionUID = 9130613620853575796L;

  private static final Logger LOG = LogFactory2.getLogger(GsConsumptionTax.class);

  /////////////////////////////////////////////////////////////////////
  //
  // 内部情報
  //
  /////////////////////////////////////////////////////////////////////

  /** 適用日配列 */
  public EDate dates[] = new EDate[] { DateConstants.MIN_DATE} ;

  /** 適用税率配列 */
  public int rates[] = new int[] { 5 };


  /**
   * 指定された日に該当する税率を取得する。キャッシュ付き。
   */
  private transient EDate lastDate;
  /**
   * The cache fields are transient, so after deserialization lastDate is null and the first lookup
   * always searches.
   */
  private transient int lastRate;
  /**
   * Requires dates sorted ascending and rates at least as long as dates; a day earlier than every
   * date falls back to the first slot's rate.
   */
  public int rateFor(EDate date) {

    // 前回の結果と同じ日付でよければ、キャッシュされた結果を返す
    if (date.equals(lastDate)) return lastRate;

    // ２分探索
    int idx = Arrays.binarySearch(dates, date);
    // 完全一致がなければ、「それより小さくて最大の日付」のインデックスを取得する
    if (idx < 0) {
      // With no exact match, binarySearch returns minus the insertion point minus one, so this
      // recovers the insertion point and steps back to the slot that began before the date. With
      // dates [MIN, D] and a day after D, the insertion point is 2 and idx becomes 1; a day before
      // every date gives 0, which stays 0.
      idx = - idx - 1;
      if (idx != 0) idx = idx - 1;
    }

    // キャッシュをアップデートして結果を返す
    lastDate = new EDate(date.getDaysFromEpoch());
    return lastRate = rates[idx];
  }

  /** 税別額から税額を計算。指定日の税率を用いる */
  public GsPrice taxAmount(EDate date, GsPrice excPrice) {
    // Multiplies before dividing by 100; at 8 percent, 1000 gives 1000 × 8 / 100 = 80.
    return excPrice.multiply(rateFor(date)).divide(100);
  }

  /** 税別額に税額を加算。指定日の税率を用いる */
  public GsPrice addTax(EDate date, GsPrice excPrice) {
    // Using 100 + rate adds the tax in one step: 1000 at 8 percent gives 1000 × 108 / 100 = 1080.
    return excPrice.multiply(100 + rateFor(date)).divide(100);
  }

  /**
   * 税別額に税額を加算した額を算出。端数処理あり。
   * 指定された日は、その税率が適用される日を示す。
   * 端数処理方式はtypeにより指定する。
   */
  public GsMoney addTaxRounded(EDate date, GsPrice excPrice, TaxType type) {
    GsPrice incPrice = addTax(date, excPrice);
    GsMoney roundedIncPrice = null;
    // FLOOR, ROUND and CEIL map to GsPrice's floor, toMoney and ceil, so ROUND follows toMoney's
    // own rounding.
    switch(type) {
    case FLOOR:
      roundedIncPrice = incPrice.floor();
      break;
    case ROUND:
      roundedIncPrice = incPrice.toMoney();
      break;
    case CEIL:
      roundedIncPrice = incPrice.ceil();
      break;
    default:
      assert false;
    }
    if (LOG.isTraceEnabled())LOG.trace("getTaxed " + date + "," + type + "," + excPrice + "," + roundedIncPrice);
    return roundedIncPrice;
  }

  /**
   * 税込額の消費税を算定。
   */
  public GsPrice extractTax(EDate date, GsPrice incPrice) {
    int rate = rateFor(date);
    // The tax inside a taxed amount is its rate's share of 100 + rate: 1080 at 8 percent gives
    // 1080 × 8 / 108 = 80.
    return incPrice.multiply(rate).divide(100 + rate);
  }

  /** 税込額から税額を除く、端数はそのまま保持 */
  public GsPrice excludeTax(EDate date, GsPrice incPrice) {
    // Subtracting the extracted tax turns 1080 at 8 percent back into 1000.
    return incPrice.subtract(extractTax(date, incPrice));
  }

  /** スロット定義 **/
  public static class TaxSlot implements Comparable<TaxSlot> {
    /** この日から適用 */
    public EDate date;
    /** 税率 */
    public int rate;
    public TaxSlot(EDate date, int rate) {
      this.date = date;
      this.rate = rate;
    }
    /**
     * Orders slots by date only, which is the order setSlots sorts on.
     */
    @Override
    public int compareTo(TaxSlot o) {
      return date.compareTo(o.date);
    }
  }

  public ArrayList<TaxSlot> getSlots() {
    // Pairs dates[i] with rates[i] in a new list, so editing the list changes nothing until it is
    // passed to setSlots.
    ArrayList<TaxSlot> slots = new ArrayList();
    for (int i = 0; i < dates.length; i++) {
      TaxSlot slot = new TaxSlot(dates[i], rates[i]);
      slots.add(slot);
    }
    return slots;
  }

  public void setSlots(ArrayList<TaxSlot> slots) {

    if (LOG.isTraceEnabled()) LOG.trace("purSlotList " + slots.size());

    TaxSlot[] preWork = slots.toArray(new TaxSlot[0]);
    // Sorting by date keeps the dates array ascending, as the binary search in rateFor requires.
    Arrays.sort(preWork);

    {
      // Reading preWork[0] needs at least one slot. When assertions are enabled, they reject two
      // slots on the same day and two neighbouring slots with the same rate.
      EDate lastDate = preWork[0].date;
      int lastRate = preWork[0].rate;
      for (int i = 1; i < preWork.length; i++) {
        assert ! lastDate.equals(preWork[i].date);
        assert lastRate != preWork[i].rate;
        lastDate = preWork[i].date;
        lastRate = preWork[i].rate;
      }
    }

    // Both arrays are replaced whole, so they always stay the same length.
    dates = new EDate[preWork.length];
    rates = new int[preWork.length];
    for (int i = 0; i < preWork.length; i++) {
      dates[i] = preWork[i].date;
      rates[i] = preWork[i].rate;
      if (LOG.isTraceEnabled()) LOG.trace(" " + i + ":" + dates[i] + ", " + rates[i]);
    }

  }

  /////////////////////////////////////////////////////////////////////
  //
  // static methods
  //
  /////////////////////////////////////////////////////////////////////

  /**
   * セッションの設定から消費税情報を取得する
   */
  public static GsConsumptionTax forSession(Session session) {
    // Each static helper below goes through this lookup, so every call fetches the instance from
    // the session's Preference store again.
    Preference.PreferenceStore store = session.getStore(Preference.class);
    return store.getOrCreateInstance(GsConsumptionTax.class, true);

  }

  public static int getRate(Session session, EDate date) {
    Preference.PreferenceStore store = session.getStore(Preference.class);
    GsConsumptionTax br = store.getOrCreateInstance(GsConsumptionTax.class, true);
    return br.rateFor(date);
  }

  /*
   * 指定日の税率を用いて額に消費税を加算する。
   */
  public static GsPrice addTaxFor(Session session, EDate date, GsPrice excPrice) {
    GsConsumptionTax br = forSession(session);
    return br.addTax(date, excPrice);
  }

  /**
   * その時点での消費税率を取得して、日付指定で消費税額の端数処理
   */
  public static GsMoney addTaxRoundedFor(Session session, EDate date, GsPrice excPrice, TaxType type) {
    GsConsumptionTax br = forSession(session);
    return br.addTaxRounded(date, excPrice, type);
  }
  /** その時点での消費税率により税込額に含まれる消費税を算出 */
  public static GsPrice includedTaxFor(Session session, EDate date, GsPrice incPrice) {
    GsConsumptionTax br = forSession(session);
    return br.extractTax(date, incPrice);
  }

  /** その時点での消費税率により税込額から消費税を除いた額を算出 */
  public static GsPrice excludeTaxFor(Session session, EDate date, GsPrice incPrice) {
    GsConsumptionTax br = forSession(session);
    return br.excludeTax(date, incPrice);
  }


  /**
   * 商品について指定された日付で税込価格を作成する。端数処理も行う。
   * goodsは参考情報。
   */
  public static PriceValue taxedPriceFor(Session session, Goods goods, EDate date, GsPrice bodyPrice, boolean noFracTaxed) {
    GsConsumptionTax br = forSession(session);

    // 税込み価格を算出
    GsPrice incPrice;
    // With noFracTaxed, the taxed price is rounded using the customer trade setting's tax rounding
    // and turned back into a price; otherwise the fraction stays. The goods argument is not used
    // in the calculation.
    if (noFracTaxed) { // 端数処理する場合
      GsCustTradeSetting setting = GsCustTradeSetting.load(session);
      incPrice = br.addTaxRounded(date, bodyPrice, setting.getTaxRound()).toPrice();
    }
    else {
      incPrice = br.addTax(date, bodyPrice);
    }

    // PriceValue receives the taxed price first and the untaxed body price second.
    return new PriceValue(incPrice, bodyPrice);
  }

  /** 消費税情報を取得する。{@link #forSession(Session)}と同じ */
  public static GsConsumptionTax load(Session session) {
    return forSession(session);
  }

  public static GsConsumptionTax getInstance(Session session) {
    return forSession(session);
  }

  /** 商品の税込価格を作成する。{@link #taxedPriceFor}と同じ */
  public static PriceValue applyTax(Session session, Goods goods, EDate date, GsPrice bodyPrice, boolean noFracTaxed) {
    return taxedPriceFor(session, goods, date, bodyPrice, noFracTaxed);
  }

  /** 税込額に含まれる消費税額。{@link #includedTaxFor}と同じ */
  public static GsPrice taxOn(Session session, EDate date, GsPrice incPrice) {
    return includedTaxFor(session, date, incPrice);
  }

  /** 税別額に税額を加算した額、端数はそのまま */
  public GsPrice totalOn(EDate date, GsPrice excPrice) {
    return addTax(date, excPrice);
  }

  /** 税別額に税額を加算した額、typeによる端数処理あり */
  public GsPrice totalOn(EDate date, GsPrice excPrice, TaxType type) {
    // Rounds through addTaxRounded, then converts the resulting GsMoney back to a GsPrice.
    return addTaxRounded(date, excPrice, type).toPrice();
  }

}
