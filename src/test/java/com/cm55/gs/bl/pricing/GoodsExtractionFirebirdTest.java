package com.cm55.gs.bl.pricing;

import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.bl.filter.FilterList;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Firebird上で、商品抽出（{@link GoodsFilter}）と商品台帳（{@link BookMaker}）を商品のレコードに対して動かす。
 */
public class GoodsExtractionFirebirdTest {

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

  private static Goods goods(Session session, int code, String name, boolean service, boolean nontaxable) {
    Goods goods = ((Goods.GoodsStore)session.getStore(Goods.class)).newRecord();
    goods.gds_code = code;
    goods.setName(name);
    goods.gds_is_service = service;
    goods.gds_nontaxable = nontaxable;
    goods.insert(null);
    return goods;
  }

  /** 抽出されるのは指定された条件すべてに合う商品で、条件が一つも無ければ何も抽出されない */
  @Test
  void extractionKeepsGoodsMatchingEveryCondition() {
    Session session = database.getSession();
    try {
      Goods a = goods(session, 101, "サービス非課税", true, true);
      Goods b = goods(session, 102, "サービス", true, false);
      goods(session, 103, "通常", false, false);
      GoodsFilter filter = new GoodsFilter(session);
      assertEquals(0, filter.getValidIds().length);
      FilterList.BooleanItem service = filter.allItems[0], tax = filter.allItems[7];
      service.setCondition(true);
      assertEquals(Set.of(a.f_id, b.f_id), new HashSet<>(Arrays.asList(filter.getValidIds())));
      tax.setCondition(true);
      assertArrayEquals(new Long[] { a.f_id }, filter.getValidIds());
      service.setCondition(null);
      assertArrayEquals(new Long[] { a.f_id }, filter.getValidIds());
    } finally {
      session.rollback();
      session.close();
    }
  }

  /** 台帳は指定の列で並べて書き出し、売上の無い商品の売上数は0 */
  @Test
  void ledgerWritesSortedColumns() throws Exception {
    Session session = database.getSession();
    try {
      BookMaker ledger = new BookMaker(session);
      ledger.addAll(new Goods[] { goods(session, 230, "丙", false, false), goods(session, 210, "甲", false, false) });
      ledger.add(ledger.getSlot(0).getGoods());
      assertEquals(2, ledger.getCount());
      File file = new File(fresh.dir, "ledger.csv");
      ledger.exportCsv(true, file, EnumSet.of(BookMaker.ColSpec.CODE, BookMaker.ColSpec.NAME, BookMaker.ColSpec.SALES_QTY),
          BookMaker.ColSpec.CODE);
      List<String> lines = Files.readAllLines(file.toPath(), java.nio.charset.Charset.defaultCharset());
      assertEquals(3, lines.size());
      assertTrue(lines.get(1).startsWith("\"210\",") && lines.get(1).endsWith(",\"0\""));
      assertTrue(lines.get(2).startsWith("\"230\","));
      assertEquals(0, ((com.cm55.gs.db.value.GsQuantity)ledger.getSlot(0).getValue(BookMaker.ColSpec.SALES_QTY)).intValue());
      file.delete();
    } finally {
      session.rollback();
      session.close();
    }
  }
}
