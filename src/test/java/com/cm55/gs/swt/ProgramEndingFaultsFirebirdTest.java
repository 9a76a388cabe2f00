/*
 * Drives screen operations on a real display, partly against a Firebird database created once for
 * the class and dropped after the last case. Each case builds its widgets or windows under a
 * shell, then steers them by pumping the event loop, or by queuing steps with asyncExec and
 * timerExec that run once a window's own loop is going. The assertions check what a table or grid
 * asked for, which message boxes were answered, and what the model or database reports. Shells are
 * disposed and sessions closed in finally blocks, so a failing case does not leave windows or
 * connections open for the next one.
 */
package com.cm55.gs.swt;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import com.cm55.gs.alone.AloneStartProbe;
import com.cm55.gs.anydb.AnyDatabase;
import com.cm55.gs.bl.stock.DepotFiller;
import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.db.label.RenderingTree;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.anydb.AnyDbPanel;
import com.cm55.gs.swt.customer.trade.TradeInfoTab;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.widget.table.DataTable;
import com.cm55.gs.swt.widget.table.FillItemEvent;
import com.cm55.ui.Binder;
import com.cm55.ui.ColoredTable;
import com.cm55.ui.GridControl;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 画面の操作がプログラムを終わらせていた誤り。表の列の作り直し、進捗ダイアログの下での読み直し、空のラベル設計、
 * 補充の無い指示書作成、各種変換で接続できないデータベースの選択、取引クリップの取引情報。
 * Needs a display (CI runs it under Xvfb).
 */
public class ProgramEndingFaultsFirebirdTest {

  /**
   * Shared by the cases that need data; each of them opens and closes its own session on it rather
   * than sharing one.
   */
  private static DatabaseCreatorTest.FreshDatabase fresh;

  @BeforeAll
  static void createDatabase() throws Exception {
    fresh = new DatabaseCreatorTest.FreshDatabase("ending");
  }

  @AfterAll
  static void dropDatabase() {
    // AfterAll runs whether the cases passed or failed, so the database made for this class never
    // outlives it.
    fresh.drop();
  }

  /** 個人一覧の行を埋める受け手（PersonList.fillTable）と同じく、行位置の内容を表に入れる */
  public static class RowFiller {
    /**
     * rows holds the text served for each index; asked records every index the table requested, in
     * order, so the columns case can show that no negative row was asked for.
     */
    final List<String> rows = new ArrayList<>();
    final List<Integer> asked = new ArrayList<>();

    /**
     * The columns case registers this method by the name fillTable, so the name and that string
     * must stay the same.
     */
    @MethodAnnotation
    public void fillTable(FillItemEvent e) {
      // The index is recorded before the range check, so a negative request still shows up in
      // asked even though it fills nothing.
      asked.add(e.index);
      // Only the first column gets text and the second is left empty; an index at or past
      // rows.size() would throw from rows.get.
      if (e.index >= 0) e.item.setText(new String[] { rows.get(e.index), "" });
    }
  }

  /**
   * Twenty rounds of draining every pending event and then sleeping 10 ms, roughly 200 ms in all,
   * so that paints and fill requests arriving late are handled before the caller asserts; it stops
   * early if interrupted.
   */
  private static void dispatch(Display display) {
    for (int i = 0; i < 20; i++) {
      while (display.readAndDispatch()) {}
      try { Thread.sleep(10); } catch (InterruptedException ex) { return; }
    }
  }

  /** 新規設定のOKで列を作り直す（PersonList.columnArraySelection）と、行は残り、表に無い行を求めない */
  @Test
  void columnsRebuiltOverShownRows() {
    Display display = Display.getDefault();
    Shell shell = new Shell(display);
    try {
      shell.setLayout(new FillLayout());
      shell.setSize(400, 300);
      DataTable table = new DataTable();
      table.create(shell);
      RowFiller filler = new RowFiller();
      filler.rows.add("山田　太郎");
      filler.rows.add("鈴木　花子");
      table.addListener(FillItemEvent.class, filler, "fillTable");
      table.addColumn("名称", 100, 0);
      table.addColumn("電話", 100, 0);
      // With a count of 2, the virtual table asks the filler for rows 0 and 1 once it paints.
      table.setItemCount(filler.rows.size());
      shell.open();
      dispatch(display);

      // Only requests made after the columns are rebuilt count toward the check below.
      filler.asked.clear();
      table.removeAllColumns();
      table.setHeaderVisible(true);
      table.addColumn("名称", 100, 0);
      table.addColumn("誕生日", 100, 0);
      table.redraw();
      dispatch(display);
      // The row count and the second row's text must survive removing every column and adding new
      // ones.
      assertEquals(2, table.getItemCount());
      assertEquals("鈴木　花子", table.getTable().getItem(1).getText(0));

      // 一覧が空になる時も、除かれる行は求められない
      table.setItemCount(0);
      // Lets any fill request caused by shrinking to zero rows arrive before asked is checked.
      dispatch(display);
      // The message lists every recorded index, so a failure shows which rows were asked for.
      assertFalse(filler.asked.stream().anyMatch(index -> index < 0), filler.asked.toString());
    } finally {
      shell.dispose();
    }
  }

  /**
   * 発注済未入荷・仕入集計：画面は進捗ダイアログの下で表のデータを読み直し、戻ってから行数を合わせる。その間、表は古い行数で
   * 描かれない
   */
  @Test
  void gridIsNotPaintedWithItsOldRowCountWhileTheTaskReloads() {
    Shell shell = TestDisplay.owner();
    Display display = shell.getDisplay();
    shell.setLayout(new FillLayout());
    // A mutable list, because the task inside the progress dialog trims it while the grid still
    // counts five rows.
    List<String> rows = new ArrayList<String>(Arrays.asList("緑茶", "煎茶", "ほうじ茶", "麦茶", "玄米茶"));
    // Every row whose cell text the grid asks for; it must stay empty while the task reloads.
    List<Integer> paintedRows = new ArrayList<Integer>();
    ColoredTable grid = new ColoredTable(shell);
    grid.setColumns(new GridControl.Column[] {
      new GridControl.TextColumn("商品", "ほうじ茶ほうじ茶") {
        @Override
        protected String getCellText(int row) {
          // Recorded before the lookup, so a row past the trimmed list is still seen even though
          // rows.get would throw for it.
          paintedRows.add(row);
          return rows.get(row);
        }
      }
    });
    grid.setRowCount(rows.size());
    shell.setSize(300, 300);
    shell.open();
    // Drains the first paint of the five rows so that it does not count as painting during the
    // reload.
    while (display.readAndDispatch()) {
    }
    // Set by the display filter when any Paint event reaches the grid, proving a repaint really
    // happened while the rows were short.
    AtomicBoolean paintAsked = new AtomicBoolean();
    Listener seePaint = e -> {
      if (e.widget == grid) paintAsked.set(true);
    };
    display.addFilter(SWT.Paint, seePaint);
    try {
      // Discards the rows painted when the shell opened.
      paintedRows.clear();
      // The chosen supplier leaves two rows; the grid is asked to paint while they load, as when a
      // popup closes over it.
      new ProgressDialog(shell, "調査中").run(info -> {
        // Five rows become two, leaving rows 0 and 1; rows 2 to 4 still counted by the grid no
        // longer exist.
        rows.subList(2, rows.size()).clear();
        // syncExec makes the redraw happen on the display's thread.
        display.syncExec(grid::redraw);
        // Waits up to 5 s for the Paint event; if none comes, the assertTrue below fails instead
        // of the case hanging.
        long end = System.currentTimeMillis() + 5000;
        while (!paintAsked.get() && System.currentTimeMillis() < end) {
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
          }
        }
        return null;
      });
      // The grid gets the new count of 2 only after the dialog has returned.
      grid.setRowCount(rows.size());

      assertTrue(paintAsked.get());
      // A paint was asked for, yet no cell text was read, so nothing was drawn using the old count
      // of five.
      assertEquals(List.of(), paintedRows);
    } finally {
      display.removeFilter(SWT.Paint, seePaint);
      shell.dispose();
    }
  }

  /** 期限切れ商品などの中止できる進捗ダイアログ：処理の最後の進捗の後で中止が押されても、ダイアログは閉じて処理の結果が戻る */
  @Test
  void cancelPressedAfterTheLastProgressStillClosesTheDialog() {
    Shell shell = TestDisplay.owner();
    Display display = shell.getDisplay();
    ProgressDialog dialog = new ProgressDialog(shell, "期限調査中", true);
    // Becomes true only when the timer had to close the dialog.
    AtomicBoolean hung = new AtomicBoolean();
    // Bounds the case: a dialog still open after 10 s is closed so the case ends and fails.
    Runnable giveUp = () -> {
      hung.set(true);
      if (!dialog.getShell().isDisposed()) dialog.getShell().close();
    };
    // After 10 s, giveUp runs on the display thread.
    display.timerExec(10000, giveUp);
    try {
      String result = dialog.run(info -> {
        // Cancel is pressed from inside the task without any progress report, so it comes after
        // the last progress there is.
        display.syncExec(() -> dialog.cancel(null));
        return "調査済";
      });
      assertFalse(hung.get(), "the dialog did not close");
      assertEquals("調査済", result);
    } finally {
      // A negative delay cancels the pending giveUp, so it cannot fire during a later case.
      display.timerExec(-1, giveUp);
      shell.dispose();
    }
  }

  /** 設定 → 商品ラベル等の新規と設計の入力：テンプレートの無い設計も、書式の誤った設計も、描く時にその誤りを知らせる */
  @Test
  void designErrorsAreReportedWhenDrawn() {
    LabelDesign design = new LabelDesign();
    // Rendering a design that has no XML does not throw; the error appears only when getRoot is
    // asked for.
    RenderingTree tree = design.getLayout().render(new HashMap<String, Object>());
    assertEquals("No template", assertThrows(RuntimeException.class, tree::getRoot).getMessage());

    // This XML holds a template, and the error it causes surfaces from getRoot with a message
    // starting with "Unknown format".
    design.setXml("!control general!template<label width=\"40\" height=\"30\"></label>");
    tree = design.getLayout().render(new HashMap<String, Object>());
    assertTrue(assertThrows(RuntimeException.class, tree::getRoot).getMessage().startsWith("Unknown format"));
  }

  /** 在庫 → 補充指示書：補充点が一つも無ければ、補充も不足も無い */
  @Test
  void nothingToFillWithoutFillPoints() {
    Session session = fresh.database.getSession();
    try {
      Long depotId = DatabaseCreatorTest.FreshDatabase.depot(session, 1, "店舗").f_id;
      Long goodsId = DatabaseCreatorTest.FreshDatabase.goods(session, 5001).f_id;
      // A depot and one goods are created, but no fill points, so the filler has nothing to count.
      DepotFiller filler = new DepotFiller(null, session, depotId, Set.of(goodsId));
      assertEquals(0, filler.getShortCount());
      assertEquals(0, filler.getSlotCount());
    } finally {
      session.close();
    }
  }

  /**
   * システム → 各種変換：テーブルを選んだ後、接続できないデータベースを選ぶと「接続できません」を知らせ、テーブル一覧は空になる。
   * 知らせの下で一覧が描かれても、前のデータベースの行数のまま描かれない
   */
  @Test
  void tableListIsEmptiedBeforeAConnectionErrorIsShown() throws Exception {
    Session session = fresh.database.getSession();
    Shell owner = TestDisplay.owner();
    Display display = owner.getDisplay();
    try {
      AnyDatabase.Databases databases = AnyDatabase.getDatabases(session);
      // Two entries share the same URL: one named 本体 with the right password and one named 誤り with
      // "wrong", at indexes 0 and 1.
      for (String password : new String[] { DatabaseCreatorTest.password(), "wrong" }) {
        AnyDatabase db = new AnyDatabase();
        db.name = password.equals("wrong")? "誤り" : "本体";
        db.url = "jdbc:firebirdsql://localhost:3050/" + fresh.path;
        db.user = DatabaseCreatorTest.user();
        db.password = password;
        databases.list.add(db);
      }
      // Saved so that the dialog reads both entries when it opens.
      AnyDatabase.saveSqlList(session);
      AnyDbPanel.OtherDbsDialog dialog = new AnyDbPanel.OtherDbsDialog(owner);
      AnyDbPanel panel = dialog.getPanel();
      int[] tables = { 0 };
      List<String> answered = new ArrayList<>();
      // Queued steps run once dialog.open starts its event loop; open returns only after
      // dialog.close().
      display.asyncExec(() -> {
        // Choosing the working database fills the table list; its row count is kept for the check
        // after the dialog closes.
        panel.dbGrid.setSelection(0, 0);
        tables[0] = panel.tableGrid.getRowCount();
        panel.tableGrid.setSelection(tables[0] - 1, 0);
        // Fires one second later while the connection error box is up; the grid is forced to
        // repaint under it, and the finally block answers the box even if the repaint throws, so
        // the case cannot stay blocked.
        display.timerExec(1000, () -> {
          try {
            panel.tableGrid.redraw();
            panel.tableGrid.getControl().update();
          } finally {
            answered.addAll(AloneStartProbe.answerMessageBoxes(true));
          }
        });
        // Choosing the entry with the wrong password brings up the error box the timer answers.
        panel.dbGrid.setSelection(1, 0);
        dialog.close();
      });
      dialog.open(session);
      // The working connection must have listed more than 100 tables.
      assertTrue(tables[0] > 100, tables[0] + " tables");
      assertEquals(1, answered.size());
      assertTrue(answered.get(0).contains("接続できません"), answered.get(0));
      // The failed selection leaves the table list with no rows.
      assertEquals(0, panel.tableGrid.getRowCount());
    } finally {
      session.close();
      owner.dispose();
    }
  }

  /** システム → 取引クリップ：取引情報は、取引の基本情報（SizedDialog の窓）を開く */
  @Test
  void tradeInfoOpensItsDialog() {
    Session session = fresh.database.getSession();
    Shell owner = TestDisplay.owner();
    try {
      TradeInfoTab info = new TradeInfoTab();
      new Binder().createControl(owner, info, info.getItem());
      // The session is bound before open, as the tab needs it to open its dialog.
      info.bindSession(session, owner);
      info.open();
      assertTrue(info.isOpen());
      info.close();
    } finally {
      session.close();
      owner.dispose();
    }
  }
}
