/*
 * Inserts goods and a customer made from a person into a fresh Firebird database, and checks which
 * ids the search-box searchers return for a range of typed strings. Each test rolls its session
 * back, so no test sees the rows another inserted.
 */
package com.cm55.gs.bl.search;

import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Firebird上で、検索ボックスの検索（商品は名称・コード・JAN、顧客は名前・コード）がレコードを見つける。
 */
public class SearchQueryFirebirdTest {

  private static DatabaseCreatorTest.FreshDatabase fresh;
  private static Database database;

  @BeforeAll
  static void createDatabase() throws Exception {
    database = (fresh = new DatabaseCreatorTest.FreshDatabase("search")).database;
  }

  @AfterAll
  static void dropDatabase() {
    fresh.drop();
  }

  /**
   * Runs one search with a null first argument and returns the ids it produced, in the searcher's
   * order.
   */
  private static List<Long> found(Searcher<?> searcher, String text) {
    searcher.search(null, text);
    return searcher.getResultIds();
  }

  /** 商品は名称・よみ（カタカナでも）・規格の一部、コード、格納された形のJANで見つかり、知らない語やシステム商品では見つからない */
  @Test
  void goodsByNameCodeAndJan() {
    Session session = database.getSession();
    try {
      Goods.GoodsStore store = session.getStore(Goods.class);
      Goods soap = store.newRecord(), detergent = store.newRecord();
      soap.gds_code = 101;
      soap.setName("テスト石鹸");
      soap.setYomi("てすとせっけん");
      soap.setJanCode("0490123456789");
      soap.insert(null);
      detergent.gds_code = 102;
      detergent.setName("テスト洗剤");
      detergent.setJanCode("4512345678906");
      detergent.insert(null);

      GoodsSearchQuery query = new GoodsSearchQuery(session);
      // A fragment of both names matches both goods, soap first.
      assertEquals(List.of(soap.f_id, detergent.f_id), found(query, "テスト"));
      assertEquals(List.of(detergent.f_id), found(query, "洗剤"));
      // 101 is soap's code.
      assertEquals(List.of(soap.f_id), found(query, "101"));
      assertEquals(List.of(soap.f_id), found(query, "0490123456789"));
      // Spaces around the text are ignored.
      assertEquals(List.of(detergent.f_id), found(query, " 4512345678906 "));
      // Katakana matches the reading stored in hiragana.
      assertEquals(List.of(soap.f_id), found(query, "セッケン"));
      assertEquals(List.of(), found(query, "ぬぬぬ"));
      // The JAN must be typed as stored: without its leading 0 it finds nothing.
      assertEquals(List.of(), found(query, "490123456789"));
      // 特売の値引行のシステム商品（コード1・2）は、選ぶとレジが落ちるので、名称でもコードでも見つからない
      assertEquals(2, session.queryInt("select count(*) from gs_goods where gds_system is not null and gds_name like ?", "%値引%"));
      assertEquals(List.of(), found(query, "値引"));
      assertEquals(List.of(), found(query, "1"));
      assertEquals(List.of(), found(query, "2"));
    } finally {
      session.rollback();
      session.close();
    }
  }

  /** 顧客は個人の名前の一部、ひらがなで格納されたよみのカタカナ・半角カナでの一部、顧客コードで見つかる */
  @Test
  void customerByNameAndCode() {
    Session session = database.getSession();
    try {
      Person person = ((Person.PersonStore)session.getStore(Person.class)).newRecord();
      person.psn_name = "山田　花子";
      person.setYomi("やまだ はなこ");
      person.insert(null);
      // The search matches on the person's name and reading but reports the customer's id.
      Customer customer = ((Customer.CustomerStore)session.getStore(Customer.class)).findOrCreateForPerson(person);

      NameSearcher searcher = new NameSearcher(session);
      assertEquals(List.of(customer.f_id), found(searcher, "花子"));
      assertEquals(List.of(customer.f_id), found(searcher, "ヤマダ"));
      // Half-width katakana matches as well.
      assertEquals(List.of(customer.f_id), found(searcher, "ﾊﾅｺ"));
      assertEquals(List.of(customer.f_id), found(searcher, "" + customer.cst_code));
      // A code that no customer has finds nothing.
      assertEquals(List.of(), found(searcher, "99999"));
      // 個人検索も同じくよみを正規化して比べる
      assertEquals(List.of(person.f_id), found(new PersonSearcher(session), "ヤマダ"));
    } finally {
      session.rollback();
      session.close();
    }
  }
}
