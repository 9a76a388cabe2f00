/*
 * Runs a stocktake of one depot end to end on a fresh Firebird database: stock is moved in, counts
 * are recorded, moves made during the count mark goods invalid, a follow-up action recounts them,
 * and completion writes the counted quantities into depot inventory. One static session serves
 * both tests and is closed only after all of them, with no rollback, so rows one test writes
 * remain for the next. The second test drives the depot selection dialog on the SWT display.
 */
package com.cm55.gs.db.stocktake;

import static com.cm55.gs.db.setup.DatabaseCreatorTest.FreshDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.select.DepotSelectDialog;
import com.cm55.util.ETimestamp;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 棚卸の差異：調査中にそのデポで出入りのあった商品のデータは無効となって数え直し、終了で在庫はデポごとに数えた数量
 * （数え直した商品はその数量）になり、対象なのに数えられなかった商品はゼロになる。
 */
public class StocktakeFirebirdTest {

  static DatabaseCreatorTest.FreshDatabase fresh;
  /**
   * Opened in createDatabase and closed in dropDatabase before the database is dropped.
   */
  static Session session;

  @BeforeAll
  static void createDatabase() throws Exception {
    fresh = new DatabaseCreatorTest.FreshDatabase("take");
    session = fresh.database.getSession();
  }

  @AfterAll
  static void dropDatabase() {
    session.close();
    fresh.drop();
  }

  static void execute(DelayedTrxQueue txs) {
    // Anything but true from the queue fails the test.
    assertTrue(txs.execute(session));
  }

  static InventoryMove.AddToDepot add(Goods goods, int qty, Depot depot) {
    // Moves qty of the goods into the depot as a storage move, with no source depot.
    return new InventoryMove.AddToDepot(session, goods.f_id, new GsQuantity(qty), null, depot.f_id, InventoryMove.MoveType.STORAGE);
  }

  /**
   * Writes one count as a stocktake input with a new trace, plus a data row for it; the row's
   * depot number is fixed at 2, matching the 2 passed when the store depot is made, at location 1.
   */
  static void count(StocktakeAction action, Goods goods, int qty, ETimestamp time) {
    StocktakeInput input = ((StocktakeInput.StocktakeInputStore) session.getStore(StocktakeInput.class)).newRecord();
    input.sti_action_id = action.f_id;
    input.sti_trace_id = ((Trace.TraceStore) session.getStore(Trace.class)).newTraceIds(null, null, true).f_id;
    input.write(null);
    StocktakeData data = ((StocktakeData.StocktakeDataStore) session.getStore(StocktakeData.class)).newRecord();
    data.std_action_id = action.f_id;
    data.std_input_id = input.f_id;
    data.std_timestamp = time;
    data.std_goods_id = goods.f_id;
    data.std_depot_no = 2;
    data.std_loc_no = 1;
    data.std_quantity = new GsQuantity(qty);
    data.write(null);
  }

  static GsQuantity qty(Depot depot, Goods goods) {
    // Reads the depot inventory row for the goods in the depot.
    return ((DepotInventory.DepotInventoryStore) session.getStore(DepotInventory.class)).findByDepotAndGoods(depot.f_id, goods.f_id).div_quantity;
  }

  /** 日時は秒単位 */
  @Test
  void movedGoodsAreRecountedAndCompletionSetsCountedQuantities() throws Exception {
    Depot shop = depot(session, 1, "デポ1"), store = depot(session, 2, "デポ2");
    Goods apple = goods(session, 1), orange = goods(session, 2), pear = goods(session, 3);
    DelayedTrxQueue txs = new DelayedTrxQueue();
    // Before the count the store holds apple 8, orange 3 and pear 4, and the shop holds apple 5.
    txs.add(add(apple, 8, store));
    txs.add(add(orange, 3, store));
    txs.add(add(pear, 4, store));
    txs.add(add(apple, 5, shop));
    execute(txs);

    Stocktake.StocktakeStore stocktakes = session.getStore(Stocktake.class);
    Stocktake stocktake = stocktakes.start();
    stocktake.stt_depot_id = store.f_id;
    // Marking it executing and writing it starts the stocktake of the store depot only.
    stocktake.stt_executing = true;
    stocktake.write(null);
    // Timestamps are kept to the second, so each sleep of over a second puts the start, the counts
    // and the later moves in distinct seconds and so in a fixed order.
    Thread.sleep(1100);
    ETimestamp start = new ETimestamp();
    // Apple is counted as 7 and orange as 2; pear is never counted.
    count(stocktake.getLastAction(), apple, 7, start);
    count(stocktake.getLastAction(), orange, 2, start);
    Thread.sleep(1100);

    // 調査中に店舗でりんごが売れても倉庫の調査は有効。倉庫から店舗へ動いたみかんは無効
    txs = new DelayedTrxQueue();
    txs.add(new InventoryMove.SubFromDepot(session, null, apple.f_id, new GsQuantity(1), shop.f_id, InventoryMove.MoveType.DELIVERY));
    txs.add(new InventoryMove.MoveOperation(session, null, orange.f_id, new GsQuantity(1), store.f_id, shop.f_id));
    execute(txs);
    // Only the orange, moved out of the store after its count, is invalid; the apple sale touched
    // only the shop.
    StocktakeReport report = stocktake.getLastAction().process(null);
    assertEquals(Set.of(orange.f_id), report.invalidGoods);
    assertEquals(1, report.invalidDepotCount);

    // 数え直し：今度は出入りが無い
    StocktakeAction next = report.createNextAction();
    Thread.sleep(1100);
    count(next, orange, 2, new ETimestamp());
    // Nothing moved after the recount, so no goods are newly invalid.
    assertTrue(next.getNewlyInvalidGoodsIds().isEmpty());
    report = next.process(null);
    assertTrue(report.invalidGoods.isEmpty());
    report.complete(null);

    // Apple takes its count of 7, orange its recount of 2, pear, counted in neither action,
    // becomes 0, and the shop keeps 5 − 1 = 4.
    assertEquals(new GsQuantity(7), qty(store, apple));
    assertEquals(new GsQuantity(2), qty(store, orange));
    assertEquals(GsQuantity.ZERO, qty(store, pear), "数えられなかった商品はゼロ");
    assertEquals(new GsQuantity(4), qty(shop, apple), "対象外のデポはそのまま");
    assertNull(stocktakes.findExecuting(), "棚卸は終了している");
  }

  /**
   * Depth-first search for the first SWT List inside a control; null if there is none.
   */
  static List list(Control control) {
    if (control instanceof List) return (List) control;
    if (control instanceof Composite) for (Control child : ((Composite) control).getChildren()) if (list(child) != null) return list(child);
    return null;
  }

  /** 棚卸一覧・処理 → ﾃﾞﾎﾟ在庫修正：デポの選択には陳列用でないデポ（倉庫）も並び、選べる */
  @Test
  void depotCorrectionOffersWarehouses() {
    Depot warehouse = depot(session, 6, "倉庫6");
    Display display = Display.getDefault();
    Shell owner = new Shell(display);
    // Queued to run on the UI thread once the dialog's event loop runs: it finds the selection
    // shell, picks 倉庫6 and fires a default selection to accept it; if 倉庫6 is not listed it closes
    // the shell, so open returns and the assertion fails instead of the test hanging.
    display.asyncExec(() -> {
      for (Shell shell : display.getShells()) {
        List list = shell.getText().startsWith("デポ選択")? list(shell) : null;
        if (list == null) continue;
        if (list.indexOf("倉庫6") < 0) {
          shell.close();
          continue;
        }
        list.setSelection(list.indexOf("倉庫6"));
        list.notifyListeners(SWT.DefaultSelection, new Event());
      }
    });
    // open blocks until the dialog closes and returns the chosen depot, or null.
    Depot picked = new DepotSelectDialog(owner, "デポ選択", "デポ選択", "デポを選択してください").open(session);
    owner.dispose();
    assertEquals(warehouse.f_id, picked == null? null : picked.f_id, "倉庫は選べる");
  }
}
