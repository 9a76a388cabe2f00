/*
 * Serializable content of a bargain. It holds when the bargain applies, as date periods plus
 * optional daily time spans, and which goods get which discount, as an ordered list of slots. The
 * data and its slots keep transient back-references: attach restores them after deserialization,
 * and addGoods sets them for new slots. Applicability checks go through DateTimeSelection, and
 * each slot works out its own discounted price from its discount type and value.
 */
package com.cm55.gs.db.bargain;

import com.cm55.gs.db.tspan.DateSelection;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 特売のデータ。適用する日付・時間帯と、対象商品（スロット）の並び。
 * <p>
 * スロットは単品({@link RealGoods})か、組み合わせ({@link SetGoods}:決まった商品の組、
 * {@link MixGoods}:対象商品から決まった個数を選ぶ)。どれも割引の種類と値を持つ。
 */
public class BargainData implements Serializable {

  private static final long serialVersionUID = 1L;

  /** 適用日時 */
  public DateTimeSelection dateTimeSelection = new DateTimeSelection();

  /** スロット */
  private final ArrayList<AbstractGoods> slots = new ArrayList<>();

  /** このデータの特売 */
  private transient Bargain bargain;

  /**
   * Needed after deserialization, because bargain and each slot's data are transient and come back
   * null.
   */
  void attach(Bargain bargain) {
    this.bargain = bargain;
    for (AbstractGoods g : slots) g.data = this;
  }

  public Bargain getBargain() { return bargain; }

  public int getSlotCount() { return slots.size(); }

  public AbstractGoods getGoodsAt(int index) { return slots.get(index); }

  public void addGoods(AbstractGoods goods) {
    // The back-reference is set before the slot is added, so the slot can check applicability
    // right away.
    goods.data = this;
    slots.add(goods);
  }

  public void removeGoodsAt(int index) {
    slots.remove(index);
  }

  /** スロットが有効か */
  public boolean isActive(AbstractGoods goods) {
    return goods.active;
  }

  /** 指定日時に特売が適用されるか */
  public boolean isApplicable(ETimestamp timestamp) {
    return dateTimeSelection.contains(timestamp);
  }

  /**
   * 指定日の時間帯ごとの割引値。適用されない時間帯はnull。
   * 時間帯の指定が無ければ一日で一つ。
   */
  public Integer[] getValues(AbstractGoods goods, EDate date) {
    // There is one value per time span, or a single value when there are none. Example: with two
    // spans, on a date in the selection an active slot with value 300 gives {300, 300}; on any
    // other date both entries stay null.
    int count = Math.max(1, dateTimeSelection.timeSpans.size());
    Integer[] values = new Integer[count];
    if (goods.active && dateTimeSelection.dateSelectionArray.contains(date)) {
      for (int i = 0; i < count; i++) values[i] = goods.discountValue;
    }
    return values;
  }

  /** 割引の種類 */
  public enum DiscountType {
    /** 特売価格(込)。単位あたりの価格 */
    PRICE("特価"),
    /** 値引額(込)。単位あたりの値引き */
    AMOUNT("値引"),
    /** 割引率(%) */
    RATE("割引");

    public final String label;

    private DiscountType(String label) { this.label = label; }
  }

  /**
   * スロットの基底。割引の種類と値を持つ。
   */
  public static abstract class AbstractGoods implements Serializable {
    private static final long serialVersionUID = 1L;

    public DiscountType discountType = DiscountType.PRICE;

    /** 割引値。特価・値引額は円、割引率は% */
    public Integer discountValue = 0;

    /** 有効 */
    public boolean active = true;

    /**
     * Set by addGoods or attach. It stays null on a slot never added to a BargainData, and
     * getDiscountedPrice then skips the date check.
     */
    transient BargainData data;

    public BargainData getBargainData() { return data; }

    /**
     * 割引後の価格。
     * @param units 特売の単位数（単品なら個数、組み合わせなら組数）
     * @param listTotal 割引前の価格の合計
     * @param timestamp 日時。特売が適用されなければ割引しない
     */
    public GsPrice getDiscountedPrice(int units, GsPrice listTotal, ETimestamp timestamp) {
      // The list total is returned unchanged when the slot is inactive, has no value, or is
      // attached to data whose selection excludes the timestamp.
      if (!active || discountValue == null || (data != null && !data.isApplicable(timestamp))) return listTotal;
      switch (discountType) {
      case PRICE:
        // PRICE ignores the list total: 3 units at 300 give 900.
        return new GsPrice(discountValue).multiply(units);
      case AMOUNT:
        // AMOUNT takes the per-unit discount off the total: a list total of 1000 with 3 units at
        // 50 off gives 850.
        return listTotal.subtract(new GsPrice(discountValue).multiply(units));
      case RATE:
        // RATE keeps the remaining percentage: a list total of 1000 at 20 gives 1000 × 80 / 100 =
        // 800.
        return listTotal.multiply(100 - discountValue).divide(100);
      default:
        // Reached only by a DiscountType constant that has no branch above.
        throw new IllegalStateException();
      }
    }

    /** この商品を含むか */
    public abstract boolean contains(Long goodsId);
  }

  /** 単品の特売 */
  public static class RealGoods extends AbstractGoods {
    private static final long serialVersionUID = 1L;

    public Long goodsId;

    public RealGoods(Long goodsId) {
      this.goodsId = goodsId;
    }

    @Override
    public boolean contains(Long id) { return goodsId.equals(id); }
  }

  /** 組み合わせの構成商品 */
  public static class AssemblyMember implements Serializable {
    private static final long serialVersionUID = 1L;

    public Long goodsId;

    /** 一組あたりの個数 */
    public int itemCount = 1;

    public AssemblyMember(Long goodsId, int itemCount) {
      this.goodsId = goodsId;
      this.itemCount = itemCount;
    }
  }

  /** 組み合わせの特売 */
  public static abstract class AssemblyGoods extends AbstractGoods {
    private static final long serialVersionUID = 1L;

    protected final ArrayList<AssemblyMember> members = new ArrayList<>();

    /**
     * Returns a new array, so changing the array does not change the member list; members are
     * added through addMember.
     */
    public AssemblyMember[] getMembers() { return members.toArray(new AssemblyMember[0]); }

    public void addMember(AssemblyMember member) { members.add(member); }

    public int getGoodsCount() { return members.size(); }

    public AssemblyMember getEntry(int index) { return members.get(index); }

    /** 構成商品のインデックス。無ければ-1 */
    public int indexOf(Long goodsId) {
      // A linear scan by id in which the first match wins, so a repeated member is found at its
      // first position.
      for (int i = 0; i < members.size(); i++) if (members.get(i).goodsId.equals(goodsId)) return i;
      return -1;
    }

    @Override
    public boolean contains(Long goodsId) { return indexOf(goodsId) >= 0; }
  }

  /** セット。各構成商品を一組あたりの個数ずつそろえると一組 */
  public static class SetGoods extends AssemblyGoods {
    private static final long serialVersionUID = 1L;
  }

  /** ミックスマッチ。構成商品のどれからでもmixCount個で一組 */
  public static class MixGoods extends AssemblyGoods {
    private static final long serialVersionUID = 1L;

    /**
     * With the default of 2, any two items from the members together make one unit.
     */
    public int mixCount = 2;
  }

  /**
   * 適用日時。日付の期間の集合と、一日の中の時間帯（無ければ終日）。
   */
  public static class DateTimeSelection implements Serializable {
    private static final long serialVersionUID = 1L;

    public DateSelectionArray dateSelectionArray = new DateSelectionArray();

    /** 時間帯。開始時刻を含み終了時刻を含まない。空なら終日 */
    public final ArrayList<ETime[]> timeSpans = new ArrayList<>();

    public boolean contains(ETimestamp timestamp) {
      // The date must fall within a period before the time is considered.
      if (!dateSelectionArray.contains(timestamp.getDate())) return false;
      if (timeSpans.isEmpty()) return true;
      ETime t = timestamp.getTime();
      for (ETime[] span : timeSpans) {
        // The start is inclusive and the end exclusive: for 10:00–12:00, 10:00 applies and 12:00
        // does not.
        if (t.compareTo(span[0]) >= 0 && t.compareTo(span[1]) < 0) return true;
      }
      return false;
    }

    @Override
    public String toString() {
      StringBuilder b = new StringBuilder(dateSelectionArray.toString());
      for (ETime[] span : timeSpans) b.append(" ").append(span[0]).append("-").append(span[1]);
      return b.toString();
    }
  }

  /** 日付の期間の集合。開始日順 */
  public static class DateSelectionArray implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<DateSelection> selections = new ArrayList<>();

    public void add(DateSelection selection) {
      selections.add(selection);
      // The list is sorted again on every add to keep the periods in start-date order; a period
      // with no start date sorts first.
      selections.sort((a, b) -> {
        EDate x = a.getSpan().getStart(), y = b.getSpan().getStart();
        if (x == null) return y == null ? 0 : -1;
        if (y == null) return 1;
        return x.compareTo(y);
      });
    }

    public DateSelection[] toArray() { return selections.toArray(new DateSelection[0]); }

    public boolean contains(EDate date) {
      for (DateSelection s : selections) if (s.contains(date)) return true;
      return false;
    }

    /** いずれかの期間が指定期間と重なるか */
    public boolean overlaps(DateSpan span) {
      for (DateSelection s : selections) if (s.overlaps(span)) return true;
      return false;
    }

    @Override
    public String toString() {
      List<String> list = new ArrayList<>();
      for (DateSelection s : selections) list.add(s.toString());
      // The periods are joined with commas in start-date order.
      return String.join(",", list);
    }
  }
}
