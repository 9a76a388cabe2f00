/*
 * Runs the goods back-office features against goods records inserted through the ORM on one
 * Firebird database made for the whole class: filtering, the price table and its lookups, tax on
 * old prices, label prices, goods groups and the CSV ledger. Each test opens its own session,
 * inserts what it needs, asserts, and rolls back in finally, so no test sees the rows of another.
 * The database itself is dropped once, after all tests.
 */
package com.cm55.gs.bl.pricing;

import static com.cm55.gs.db.setup.DatabaseCreatorTest.FreshDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.DateConstants;
import com.cm55.gs.bl.filter.FilterList;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.label.GoodsLabelPage;
import com.cm55.gs.swt.label.GoodsLabelPrinter;
import com.cm55.util.EDate;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Firebird上で、商品抽出（{@link GoodsFilter}）、商品台帳（{@link BookMaker}）、商品の価格（{@link PriceEditModel}と
 * その参照、ラベルの売価）、商品グループ（{@link GroupStore}）を商品のレコードに対して動かす。
 */
public class GoodsExtractionFirebirdTest {

  /**
   * Kept so dropDatabase can reach the FreshDatabase that owns the shared database.
   */
  private static DatabaseCreatorTest.FreshDatabase fresh;
  private static Database database;

  @BeforeAll
  static void createDatabase() throws Exception {
    database = (fresh = new DatabaseCreatorTest.FreshDatabase("goods")).database;
  }

  @AfterAll
  static void dropDatabase() {
    fresh.drop();
  }

  /**
   * Inserts a goods record with only the code, name and the two flags set; a code of 0 lets the
   * store assign one, as pricesTakeEffectFromTheirDate asserts.
   */
  private static Goods goods(Session session, int code, String name, boolean service, boolean nontaxable) {
    Goods goods = ((Goods.GoodsStore)session.getStore(Goods.class)).newRecord();
    goods.gds_code = code;
    goods.setName(name);
    goods.gds_is_service = service;
    goods.gds_nontaxable = nontaxable;
    goods.insert(null);
    return goods;
  }

  /** 抽出されるのは指定された条件すべてに合う商品で、条件が一つも無ければ全商品。システム商品は抽出されない */
  @Test
  void extractionKeepsGoodsMatchingEveryCondition() {
    Session session = database.getSession();
    try {
      Goods a = goods(session, 101, "サービス非課税", true, true);
      Goods b = goods(session, 102, "サービス", true, false);
      Goods c = goods(session, 103, "通常", false, false);
      ((Goods.GoodsStore)session.getStore(Goods.class)).ensureSystemGoods(Goods.DiscountType.values()[0]);
      GoodsFilter filter = new GoodsFilter(session);
      assertEquals(Set.of(a.f_id, b.f_id, c.f_id), new HashSet<>(Arrays.asList(filter.getValidIds())));
      // The assertions below pin what these two items filter on: index 0 filters on the service
      // flag and index 7 on the nontaxable flag.
      FilterList.BooleanItem service = filter.allItems[0], tax = filter.allItems[7];
      // false keeps only goods without the flag, so only c remains.
      service.setCondition(false);
      assertArrayEquals(new Long[] { c.f_id }, filter.getValidIds());
      service.setCondition(true);
      assertEquals(Set.of(a.f_id, b.f_id), new HashSet<>(Arrays.asList(filter.getValidIds())));
      // Conditions combine with AND: service and nontaxable together leave only a.
      tax.setCondition(true);
      assertArrayEquals(new Long[] { a.f_id }, filter.getValidIds());
      // null drops the service condition, and the nontaxable condition alone still matches only a.
      service.setCondition(null);
      assertArrayEquals(new Long[] { a.f_id }, filter.getValidIds());
    } finally {
      session.rollback();
      session.close();
    }
  }

  /**
   * 商品編集の価格表で入れた価格はその適用開始日から引かれ、予定の価格はその日に替わる。
   * ゼロにした価格は消える。コード無しで作られた商品はカウンタからコードを得る
   */
  @Test
  void pricesTakeEffectFromTheirDate() {
    Session session = database.getSession();
    try {
      // Both goods are given code 0, and the assertion shows the counter hands out consecutive
      // codes.
      Goods goods = goods(session, 0, "価格", false, false), other = goods(session, 0, "別", false, false);
      assertTrue(goods.gds_code > 0 && other.gds_code == goods.gds_code + 1);
      EDate today = new EDate(), later = today.addDays(7);
      PriceEditModel model = new PriceEditModel(goods);
      // addRow returns the index of the new row for a date, which rowAt turns into a row with one
      // cell per price kind; false enters the price without tax, true (in
      // labelsPrintThePriceTheGoodsSellsAt) as tax-included.
      PriceEditModel.PriceRow row = model.rowAt(model.addRow(today));
      row.cellFor(PriceKind.Selling).setPrice(false, new GsPrice(1000));
      row.cellFor(PriceKind.StdPurchase).setPrice(false, new GsPrice(600));
      // A second row for a date that already has one is refused with -1.
      assertEquals(-1, model.addRow(today));
      model.rowAt(model.addRow(later)).cellFor(PriceKind.Selling).setPrice(false, new GsPrice(900));
      model.write();
      PriceSlot.PriceSlotDao store = session.getStore(PriceSlot.class);
      // Before the first row's date there is no price, so the lookup yields zero.
      assertTrue(store.priceOfKind(goods, PriceKind.Selling, today.addDays(-1)).getPrice().isZero());
      assertEquals(1000, store.priceOfKind(goods, PriceKind.Selling, today).getBodyPrice().intValue());
      // From the later date on, 900 replaces 1000; the standard purchase price, set only in the
      // first row, is still 600 there.
      assertEquals(900, store.priceOfKind(goods, PriceKind.Selling, later.addDays(1)).getBodyPrice().intValue());
      assertEquals(600, store.priceOfKind(goods, PriceKind.StdPurchase, later).getPrice().intValue());
      // A price belongs to its own goods only.
      assertTrue(store.priceOfKind(other, PriceKind.Selling, today).getPrice().isZero());
      // A new model reloads the written rows, where row 1 is the later one; zeroing its selling
      // price removes that price, so 1000 is in effect on the later date again.
      model = new PriceEditModel(goods);
      model.rowAt(1).cellFor(PriceKind.Selling).setPrice(false, GsPrice.ZERO);
      model.write();
      assertEquals(1000, store.priceOfKind(goods, PriceKind.Selling, later).getBodyPrice().intValue());
    } finally {
      session.rollback();
      session.close();
    }
  }

  /** 税率が8%から本日10%に変わると、昨日から有効な売価1000は本日は税込1100で引かれる */
  @Test
  void oldPriceTakesTheTaxRateOfTheDay() {
    Session session = database.getSession();
    try {
      EDate today = new EDate();
      Preference.PreferenceStore prefs = session.getStore(Preference.class);
      // true lets getOrCreateInstance create the tax setting when none is stored.
      GsConsumptionTax tax = prefs.getOrCreateInstance(GsConsumptionTax.class, true);
      tax.setSlots(new ArrayList<>(List.of(new GsConsumptionTax.TaxSlot(DateConstants.MIN_DATE, 8),
          new GsConsumptionTax.TaxSlot(today, 10))));
      prefs.savePreference(GsConsumptionTax.class, tax);
      Goods goods = goods(session, 0, "税率", false, false);
      PriceEditModel model = new PriceEditModel(goods);
      model.rowAt(model.addRow(today.addDays(-1))).cellFor(PriceKind.Selling).setPrice(false, new GsPrice(1000));
      model.write();
      PriceSlot.PriceSlotDao store = session.getStore(PriceSlot.class);
      // Yesterday the 8% rate applies: 1000 × 1.08 = 1080.
      assertEquals(1080, store.priceOfKind(goods, PriceKind.Selling, today.addDays(-1)).getPrice().intValue());
      // Today the same row is taxed at today's 10%, 1000 × 1.10 = 1100, so the rate follows the
      // day asked for, not the row's date.
      assertEquals(1100, store.priceOfKind(goods, PriceKind.Selling, today).getPrice().intValue());
    } finally {
      session.rollback();
      session.close();
    }
  }

  /**
   * ラベルの売価は売られる価格（税込、5%）：税込220で入れた売価（本体209.52…）は「コード-220」、NON-PLUの3個は660
   */
  @Test
  void labelsPrintThePriceTheGoodsSellsAt() {
    Session session = database.getSession();
    try {
      // depot and terminal come from the static import of FreshDatabase; a current terminal is set
      // before any label object is built.
      Terminal.setCurrent(terminal(session, depot(session, 0, null), null));
      Goods tea = goods(session, 0, "緑茶", false, false);
      PriceEditModel model = new PriceEditModel(tea);
      // true enters 220 as tax-included, so at 5% the body price is 220 / 1.05 = 209.52….
      model.rowAt(model.addRow(new EDate())).cellFor(PriceKind.Selling).setPrice(true, new GsPrice(220));
      model.write();
      // The second extra line joins the goods code and the price it sells at, 220 rather than the
      // body price, with a hyphen.
      assertEquals(tea.gds_code + "-220", new GoodsLabelPage(session).loadInfo(tea.f_id).getExtraLines()[1]);
      GoodsLabelPrinter.GoodsItem item = new GoodsLabelPrinter(session).new GoodsItem(tea.f_id);
      item.setQuantity(new GsQuantity(3));
      // 3 × 220 = 660.
      assertEquals("660", item.getPriceStr());
    } finally {
      session.rollback();
      session.close();
    }
  }

  /** 商品グループには他から参照される商品（セット親）も入り、グループを消すとメンバーはグループから外れる */
  @Test
  void groupTakesReferencedGoodsAndReleasesThemWhenRemoved() {
    Session session = database.getSession();
    try {
      Goods parent = goods(session, 301, "セット親", false, false), other = goods(session, 302, "単品", false, false);
      // The set parent record makes the goods one that another record refers to.
      SetParent set = ((SetParent.SetParentStore)session.getStore(SetParent.class)).newRecord();
      set.spr_goods_id = parent.f_id;
      set.insert(null);
      GroupStore groups = new GroupStore(session);
      assertEquals(0, groups.getRowCount());
      int row = groups.createGroup("果物");
      GroupStore.GroupSlot slot = groups.getSlot(row);
      assertEquals(0, slot.getGoodsCount());
      // addGoods, removeGoods and removeGroup return null when they succeed, which is what these
      // assertions check; the set parent joins like any other goods.
      assertNull(slot.addGoods(parent));
      assertNull(slot.addGoods(other));
      // Index 1 is the second goods added, so the parent stays as the only member.
      assertNull(slot.removeGoods(1));
      assertEquals(1, slot.getGoodsCount());
      assertNull(groups.removeGroup(row));
      // Removing the group clears the parent's group reference and leaves the group table empty.
      assertNull(((Goods)session.getRecord(parent.f_id)).gds_goods_group_id);
      assertEquals(0, session.queryForInt("select count(*) from gs_goods_group"));
    } finally {
      session.rollback();
      session.close();
    }
  }

  /** 台帳は指定の列で並べてWindows-31Jで書き出し、売上の無い商品の売上数は0 */
  @Test
  void ledgerWritesSortedColumns() throws Exception {
    Session session = database.getSession();
    try {
      BookMaker ledger = new BookMaker(session);
      // Code 230 goes in before 210 so the sort by code in the export shows.
      ledger.addAll(new Goods[] { goods(session, 230, "丙", false, false), goods(session, 210, "甲", false, false) });
      // Adding the goods already in slot 0 again leaves the count at 2.
      ledger.add(ledger.getSlot(0).getGoods());
      assertEquals(2, ledger.getCount());
      File file = new File(fresh.dir, "ledger.csv");
      ledger.exportCsv(true, file, EnumSet.of(BookMaker.ColSpec.CODE, BookMaker.ColSpec.NAME, BookMaker.ColSpec.SALES_QTY),
          BookMaker.ColSpec.CODE);
      List<String> lines = Files.readAllLines(file.toPath(), java.nio.charset.Charset.forName("Windows-31J"));
      // One header line plus one line per goods.
      assertEquals(3, lines.size());
      // Fields are double-quoted; 210 comes first after sorting, and a goods with no sales has 0
      // in its last column.
      assertTrue(lines.get(1).startsWith("\"210\",\"甲\"") && lines.get(1).endsWith(",\"0\""));
      assertTrue(lines.get(2).startsWith("\"230\","));
      assertEquals(0, ((com.cm55.gs.db.value.GsQuantity)ledger.getSlot(0).getValue(BookMaker.ColSpec.SALES_QTY)).intValue());
      file.delete();
    } finally {
      session.rollback();
      session.close();
    }
  }
}
