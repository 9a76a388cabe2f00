/*
 * Tests buying edits, price differences, deductions, deletion and order sorting against a freshly
 * created database. Each test builds its data with the FreshDatabase helpers, commits where later
 * reads need the writes, and closes the session and drops the database in finally. The first test
 * follows one purchase from edit through the price-difference list, a deduction slip, the debt
 * list and deletion. The second checks that a re-added order row takes the order's adjusted price.
 * The third gets the supplier-code sorter through reflection and checks the resulting row order.
 */
package com.cm55.gs.biz.supplier;

import static com.cm55.gs.db.setup.DatabaseCreatorTest.FreshDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import com.cm55.gs.biz.supplier.BuyingGroupBase.DeductionBuyingGroup;
import com.cm55.gs.biz.supplier.BuyingGroupBase.ExistingBuyingGroup;
import com.cm55.gs.biz.supplier.BuyingGroupBase.OrderBuyingGroup;
import com.cm55.gs.biz.supplier.BuyingGroupBase.OrderSlot;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.CompletedType;
import com.cm55.gs.db.supplier.Deduction;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.OrderKind;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierPriceDiff;
import com.cm55.gs.db.supplier.SupplierPriceDiff.ProcStatus;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.util.SortComparator;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SortMenuPanel;
import com.cm55.gs.swt.supplier.order.OrderSortPanel;
import com.cm55.util.EDate;
import com.cm55.util.ProgressTracker;

import org.junit.jupiter.api.Test;

/**
 * 仕入編集の保存と仕入単価異常。発注のある行の単価を変えると発注の修正単価との差が異常値になり、単価異常の集計で
 * 仕入先ごとの記録ができる。申請された異常値は値引伝票の値引に結びつき、買掛の値引になる。仕入集計は税別仕入計を数える。仕入削除は明細ごと消す。
 * 発注処理の発注行は仕入先・品番順に並べ替えられる。
 */
public class BuyingEditFirebirdTest {

  /** 発注種類「通常」 */
  private static OrderKind orderKind(Session session) {
    // Each test needs an order kind before createOrders can be called, so one named 通常 is written
    // here.
    OrderKind kind = ((OrderKind.OrderKindStore) session.getStore(OrderKind.class)).newRecord();
    kind.sok_name = "通常";
    kind.write(null);
    return kind;
  }

  @Test
  void editedUnitPriceBecomesPriceDiffThenDeduction() throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("buyedit");
    Session session = fresh.database.getSession();
    try {
      Terminal terminal = terminal(session, depot(session, 0, null), null);
      Staff staff = staff(session, person(session, ""));
      // The trace ties every later write in the test to this terminal and staff member.
      Trace trace = ((Trace.TraceStore) session.getStore(Trace.class)).newTrace(terminal, staff);

      Supplier supplier = supplier(session, "山田商店");
      OrderKind kind = orderKind(session);
      SupplierDiffRows rows = new SupplierDiffRows(session, supplier);
      // Two goods are added, each at quantity 10, at unit prices 100 and 200.
      for (int code = 1; code <= 2; code++) rows.addRow(goods(session, code), null, new GsQuantity(10), new GsPrice(100 * code));
      // The rows give one order with one group, and that group is used.
      OrderGroup orderGroup = rows.createOrders(null, trace, kind)[0].getOrderGroups()[0];

      // 発注済仕入：1行目の単価を上げ、2行目は発注数を超える数量が補正される
      OrderBuyingGroup buying = new OrderBuyingGroup(orderGroup);
      assertEquals(2, buying.getCount());
      // Row 0's price goes from the ordered 100 to 108, which creates a price difference of 8.
      buying.setRowUnitPrice(0, new GsPrice(108));
      // Asking for 12 against an order of 10 returns a notice, and the quantity stays at the
      // ordered amount.
      assertEquals("発注数量以上の値を補正しました", buying.setRowQuantity(1, new GsQuantity(12)));
      buying.getBuyingGroup().sbp_delivery_number = "A-1";
      // write returns null when it succeeds, and the saved group is read back after the commit.
      assertNull(buying.write(terminal, staff, null));
      session.commit();
      ExistingBuyingGroup saved = new ExistingBuyingGroup(session.getRecord(buying.getBuyingGroup().f_id));
      assertEquals(new GsPrice(8), saved.getBuyingGoods(0).sbg_price_diff);
      assertEquals(new GsPrice(0), saved.getBuyingGoods(1).sbg_price_diff);
      assertEquals(new GsQuantity(10), saved.getBuyingGoods(1).sbg_quantity);
      // 108 × 10 + 200 × 10 = 1,080 + 2,000 = 3,080.
      assertEquals(new GsMoney(3080), saved.getBuyingGroup().sbp_total_price);

      // 仕入集計の仕入額(別)は税別仕入計そのもの。月と年計に入る
      YearlySummary summary = new YearlySummary(session);
      summary.setSupplier(supplier);
      // getMonth is taken as 1-based here, so month − 1 indexes this month's slot. The slot at
      // MONTH_COUNT holds the year total.
      assertEquals(new GsPrice(3080), summary.getMonthlySlots()[new EDate().getMonth() - 1].getPurchase());
      assertEquals(new GsPrice(3080), summary.getMonthlySlots()[YearlySummary.MONTH_COUNT].getPurchase());

      // 単価異常の集計：仕入先の損額は差×数量、伝票は記録に結びつく
      SupplierPriceDiff[] diffs = new PriceDiffList(session).findDiffs(new ProgressTracker(), new EDate(), trace, true);
      session.commit();
      assertEquals(1, diffs.length);
      // The loss is the difference times the quantity: 8 × 10 = 80.
      assertEquals(new GsPrice(80), diffs[0].spd_lose);
      assertEquals(ProcStatus.NONE, diffs[0].getProcType());
      assertEquals(diffs[0].f_id, ((BuyingGroup) session.getRecord(saved.getBuyingGroup().f_id)).sbp_price_diff_id);

      // 申請（通知済）の異常値を値引伝票に結びつけると、申請額が了承額になって完了し、買掛の値引になる
      diffs[0].setState(ProcStatus.NOTIFIED);
      diffs[0].write(null);
      DeductionBuyingGroup deductionSlip = new DeductionBuyingGroup(supplier);
      BuyingModel deduction = deductionSlip.getDeduction();
      assertEquals(1, deduction.getAvailableDiffCount());
      deduction.addDiff(0);
      // The deduction value is set to the summed differences, 80, and the written slip is expected
      // to record that amount and settle the difference.
      deduction.setDeductionValue(deduction.getDiffTotal());
      deductionSlip.getBuyingGroup().sbp_delivery_number = "N-1";
      assertNull(deductionSlip.write(terminal, staff, null));
      session.commit();
      Deduction written = ((BuyingGroup) session.getRecord(deductionSlip.getBuyingGroup().f_id)).getDeduction();
      assertEquals(new GsMoney(80), written.sdd_deduction);
      SupplierPriceDiff settled = written.getSpdDeductions()[0];
      assertEquals(ProcStatus.COMPLETED, settled.getProcType());
      assertEquals(new GsPrice(80), settled.spd_okayed);
      // The debt range runs from today to one month ahead, so it includes today's deduction.
      DebtModel debt = new DebtModel(null, supplier, new EDate(), new EDate().addMonths(1));
      assertEquals(1, debt.getDeductionCount());
      assertEquals(written.f_id, debt.getDeductionSlot(0).deduction.f_id);

      // 仕入削除（BuyingListPanel.deleteBuying）：発注済仕入はその明細とともに消え、発注は仕入の無い状態に戻る
      Long buyingId = saved.getBuyingGroup().f_id;
      ((BuyingGroup) session.getRecord(buyingId)).delete(null);
      // Status is recomputed after the delete, so the order's completion shows that no buying is
      // left.
      orderGroup.recalcStatus();
      session.commit();
      assertEquals(0, session.queryInt("select count(*) from gs_supp_buying_group where f_id=?", buyingId));
      assertEquals(0, session.queryInt("select count(*) from gs_supp_buying_goods where sbg_buying_group_id=?", buyingId));
      assertEquals(CompletedType.NONE, orderGroup.getCompletion());
    } finally {
      session.close();
      fresh.drop();
    }
  }

  /** 仕入明細（BuyingDetailDialog.goodsEntry）で外した発注行の商品を入れ直すと、発注の修正単価で仕入れる */
  @Test
  void reAddedOrderRowTakesAdjustedOrderPrice() throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("buyreadd");
    Session session = fresh.database.getSession();
    try {
      Terminal terminal = terminal(session, depot(session, 0, null), null);
      Staff staff = staff(session, person(session, ""));
      Trace trace = ((Trace.TraceStore) session.getStore(Trace.class)).newTrace(terminal, staff);
      Supplier supplier = supplier(session, "山田商店");
      OrderKind kind = orderKind(session);
      Goods goods = goods(session, 1);
      SupplierDiffRows rows = new SupplierDiffRows(session, supplier);
      rows.addRow(goods, null, new GsQuantity(10), new GsPrice(200));
      OrderGroup orderGroup = rows.createOrders(null, trace, kind)[0].getOrderGroups()[0];

      // 発注の修正単価を200から180へ（OrderGoodsPanel の修正単価の入力）
      SuppOrderGoods orderGoods = orderGroup.getOrderGoods()[0];
      // The adjusted price of 180 is written before the order status is recalculated and before
      // the buying group is built from the order.
      orderGoods.sog_adjust_price = new GsPrice(180);
      orderGoods.write(null);
      orderGroup.recalcStatus();

      OrderBuyingGroup buying = new OrderBuyingGroup(orderGroup);
      // Removing the only row and then re-adding its order slot, found by goods id, must bring
      // back the adjusted price and not the original 200.
      buying.deleteRow(0);
      OrderSlot[] slots = buying.getSlotsByGoods(goods.f_id);
      assertEquals(1, slots.length);
      buying.addOrderSlot(slots[0]);
      buying.getBuyingGroup().sbp_delivery_number = "A-2";
      assertNull(buying.write(terminal, staff, null));
      session.commit();
      ExistingBuyingGroup saved = new ExistingBuyingGroup(session.getRecord(buying.getBuyingGroup().f_id));
      assertEquals(new GsPrice(180), saved.getBuyingGoods(0).sbg_unit_price);
      // 180 × 10 = 1,800.
      assertEquals(new GsMoney(1800), saved.getBuyingGroup().sbp_total_price);
    } finally {
      session.close();
      fresh.drop();
    }
  }

  /**
   * 発注処理のソート「仕入先・品番順」（OrderGoodsPanel.sortGoods）：数値の品番が数値の順に先、文字の品番がその後に並ぶ。
   * 数値と文字の品番が混じる40行でも並べ替えは止まらない
   */
  @Test
  void orderRowsSortBySupplierGoodsCode() throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("ordersort");
    Session session = fresh.database.getSession();
    try {
      Supplier supplier = supplier(session, "山田商店");
      List<String> codes = new ArrayList<>();
      // 40 codes in all: 1 to 20 and 1A to 20A.
      for (int i = 1; i <= 20; i++) {
        codes.add("" + i);
        codes.add(i + "A");
      }
      // entered in a fixed mixed order; in it an ordering of the codes that is not transitive makes the sort throw
      Collections.shuffle(codes, new Random(51));
      // The fixed seed of 51 makes the mixed entry order the same on every run.
      SupplierDiffRows rows = new SupplierDiffRows(session, supplier);
      PurchasePrice.PurchasePriceStore prices = session.getStore(PurchasePrice.class);
      for (String code : codes) {
        // Each row gets its own goods, numbered 1000 plus the current row count, and its supplier
        // code is set through the purchase price record.
        Goods goods = goods(session, 1000 + rows.rowCount());
        PurchasePrice price = prices.getOrCreate(supplier.f_id, goods.f_id);
        price.pcp_goods_code = code;
        price.write(null);
        rows.addRow(goods, null, new GsQuantity(1), new GsPrice(100));
      }

      // as the menu hands the chosen sorter's comparator to OrderGoodsPanel.sortGoods
      Field sorters = SortMenuPanel.class.getDeclaredField("sorters");
      Method createComparator = SortMenuPanel.Sorter.class.getDeclaredMethod("createComparator");
      sorters.setAccessible(true);
      createComparator.setAccessible(true);
      @SuppressWarnings("unchecked")
      SortComparator<OrderBuilder.PriceRow> bySupplierCode = (SortComparator<OrderBuilder.PriceRow>)
        createComparator.invoke(((Object[]) sorters.get(new OrderSortPanel()))[4]);
      // The comparator is given the session before sorting.
      bySupplierCode.setSession(session);
      rows.sortRows(bySupplierCode);

      // 1, 2, …, 20, then 10A, 11A, …, 19A, 1A, 20A, 2A, …, 9A
      List<String> expected = new ArrayList<>();
      for (int i = 1; i <= 20; i++) expected.add("" + i);
      // The A codes are sorted as plain strings, so 10A to 19A come before 1A because the
      // character 0 sorts before A.
      codes.stream().filter(code -> code.endsWith("A")).sorted().forEach(expected::add);
      List<String> sorted = new ArrayList<>();
      for (int i = 0; i < rows.rowCount(); i++) sorted.add(rows.getRow(i).getSupplierGoodsCode());
      assertEquals(expected, sorted);
    } finally {
      session.close();
      fresh.drop();
    }
  }
}
