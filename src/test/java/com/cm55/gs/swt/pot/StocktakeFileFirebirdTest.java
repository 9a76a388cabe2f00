/*
 * Drives the PHL terminal simulator through a stocktake count and reads the stock.dat it writes
 * with StockTakeImporter. It then follows the accepted rows into the stocktake's summary, its
 * processing report and the goods inventory. Before starting the stocktake, the test builds a
 * fresh database with a center server, a depot, a current terminal and a current staff member,
 * because the later stocktake and import steps use them. All work runs in one session, which the
 * finally block rolls back and closes before dropping the database, so nothing carries over to
 * other tests.
 */
package com.cm55.gs.swt.pot;

import static com.cm55.gs.db.setup.DatabaseCreatorTest.FreshDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Server;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.db.stocktake.StocktakeReport;
import com.cm55.gs.db.stocktake.StocktakeSummary;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.resource.program.ProgramData;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.third.phl.Phl;
import com.cm55.third.phl.simulator.PhlMachine;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 棚卸の往復：PHLシミュレータで二つの商品と商品の無いJANを数えて書き出したstock.datを棚卸入力の読込で受け入れ、
 * 今回の集計には二つの商品が並び、棚卸を終えると在庫が数えた数量になり、棚卸は実行中でなくなり、その集計にも二つの商品が並ぶ。
 */
public class StocktakeFileFirebirdTest {

  @Test
  void simulatorFileUpdatesStock(@TempDir File dir) throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("potstock");
    Session session = fresh.database.getSession();
    try {
      ((Server.ServerFactory) session.getStore(Server.class)).findOrCreateCenter();
      Depot depot = ((Depot.DepotStore) session.getStore(Depot.class)).findOrCreate(1, "店舗", true);
      // The current terminal, and the current staff below, are set before any stocktake record is
      // made, so every later step runs with them in place.
      Terminal.setCurrent(terminal(session, depot, null));
      Person person = ((Person.PersonStore) session.getStore(Person.class)).newRecord();
      person.psn_name = "棚卸　係";
      person.write(null);
      Staff staff = staff(session, person);
      StaffManager.setCurrentStaff(staff);
      Goods pencil = goods(session, 101, "4901234567894"), eraser = goods(session, 102, "4901234567801");
      Stocktake.StocktakeStore stocktakes = session.getStore(Stocktake.class);
      Stocktake stocktake = stocktakes.start();
      // The executing flag is set and written here, so the findExecuting check at the end has a
      // running stocktake that completion must clear.
      stocktake.stt_executing = true;
      stocktake.write(null);

      // 端末：棚卸を選び、JANを読んでロケ1001、数量を打つ
      PhlMachine m = new PhlMachine(Phl.Model.PHL1600_12, ProgramData.load(Phl.Model.PHL1600_12));
      m.start();
      m.key("1");
      // Three counts at the same location: two JANs belong to the goods made above (quantities 5
      // and 3) and the third matches no goods, which is why the importer later reports 2 valid
      // rows and not 3.
      for (String[] count : new String[][] {{"4901234567894", "5"}, {"4901234567801", "3"}, {"4900000000999", "1"}}) {
        m.scan(count[0]);
        // After each scan the keys are the location digits, ENT, the quantity and ENT.
        for (String key : new String[] {"1", "0", "0", "1", "ENT", count[1], "ENT"}) m.key(key);
      }
      // The simulator's files go into the JUnit temp directory, where stock.dat is opened next.
      m.saveFiles(dir);

      StockTakeImporter importer;
      try (InputStream in = new FileInputStream(new File(dir, "stock.dat"))) {
        // The stream is closed by try-with-resources before any row is read, so the importer must
        // take in all it needs while it is being constructed.
        importer = new StockTakeImporter(null, stocktake.getLastAction(), staff, in);
      }
      // Only the two JANs that match goods count as valid rows.
      assertEquals(2, importer.getValidCount());
      StockItem row = importer.getRow(0);
      assertEquals("4901234567894", row.janCode);
      assertEquals(pencil.f_id, row.goods.f_id);
      // The location typed as 1001 comes back from the importer as "1-1".
      assertEquals("1-1", row.location.toString());
      assertEquals(new GsQuantity(5), row.quantity);
      assertTrue(importer.isTargetRow(row));
      importer.accept();
      // 商品の無いJANのデータは登録済データ一覧（今回の集計）に並ばない
      assertEquals(Set.of(pencil.f_id, eraser.f_id), goodsIds(stocktake.getLastAction().getSummary()));

      // The report must show no invalid depot before complete() is called; after completion each
      // goods' stock equals the counted quantity, 5 and 3.
      StocktakeReport report = stocktake.getLastAction().process(null);
      assertEquals(0, report.invalidDepotCount);
      report.complete(null);
      GoodsInventory.GoodsInventoryStore stock = session.getStore(GoodsInventory.class);
      assertEquals(new GsQuantity(5), stock.getQuantityByGoods(pencil.f_id));
      assertEquals(new GsQuantity(3), stock.getQuantityByGoods(eraser.f_id));
      // After completion no stocktake is executing any more.
      assertNull(stocktakes.findExecuting());
      // 終えた棚卸のデータ表示（summarize）にも二つの商品だけが並ぶ
      assertEquals(Set.of(pencil.f_id, eraser.f_id), goodsIds(stocktake.summarize(null)));
    } finally {
      session.rollback();
      session.close();
      fresh.drop();
    }
  }

  /** 集計に並ぶ商品 */
  private static Set<Long> goodsIds(StocktakeSummary summary) {
    // Flattens every location summary into one set of goods ids, so goods counted at several
    // locations appear once and the order does not matter.
    Set<Long> ids = new HashSet<>();
    for (StocktakeSummary.LocSummary loc : summary.locSummaries())
      for (StocktakeSummary.LocGoods goods : loc.getGoodsSummaries()) ids.add(goods.getGoods().f_id);
    return ids;
  }

  /**
   * Inserts a goods record with the given code and JAN and a name built from the code, e.g. code
   * 101 gives 商品101.
   */
  private static Goods goods(Session session, int code, String jan) {
    Goods goods = ((Goods.GoodsStore) session.getStore(Goods.class)).newRecord();
    goods.gds_code = code;
    goods.setName("商品" + code);
    goods.setJanCode(jan);
    goods.insert(null);
    return goods;
  }
}
