/*
 * Drives panels and windows built on `BasePanel` with a `Session` proxy and a throwaway data
 * directory, and checks their behaviour. Each blocking test queues a runnable with `asyncExec`
 * before calling `open` or `showDialog`; the runnable inspects or closes the window from inside
 * its event loop, and the asserts after the call see the final state. `Probe` records
 * `initControls` calls and the bound session. `GridProbe` adds columns late, to test repacking.
 * The last tests cover a report preview, an Excel export and grid scrolling, read back from the
 * workbook file and from captured pixels.
 */
package com.cm55.gs.swt.lock;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.TestDisplay;
import com.cm55.gs.swt.customer.payment.PayToEditPanel;
import com.cm55.gs.swt.dialog.ServerWindowBase;
import com.cm55.gs.swt.imp.ImportTemplateEditor;
import com.cm55.gs.swt.log.LogWindow;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.ui.Bind;
import com.cm55.ui.ColoredTable;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.LabelItem;

/**
 * How a panel window binds its session and lets it go (needs a display: run under Xvfb).
 */
class BasePanelTest {

  /** A panel that records what the framework did to it. */
  static class Probe extends BasePanel {
    /**
     * Counts `initControls` calls, so a second `open` on an open window can be shown not to
     * rebuild.
     */
    int inits;
    Session boundSession;
    String output;

    Probe() {
      panelItem = new ControllerItem(this, new LabelItem(null, "probe"));
    }

    @Override
    protected void initControls() {
      inits++;
      // Copies the session at init time, because `session` is cleared again after close.
      boundSession = session;
    }
  }

  Display display;
  Shell owner;
  Session session;

  @BeforeEach
  void setUp() throws Exception {
    // Gives each test a fresh temp directory, so files written under `AppConfig.dataDir`, such as
    // the exported .xls, do not collide between runs.
    AppConfig.dataDir = Files.createTempDirectory("bounds").toFile();
    owner = TestDisplay.owner();
    display = owner.getDisplay();
    // A proxy whose `toString` gives "session" and whose other methods all return null, so panels
    // can bind a `Session` with no database behind it.
    session = (Session)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Session.class },
      (proxy, method, args) -> method.getName().equals("toString")? "session":null);
  }

  @AfterEach
  void tearDown() {
    owner.dispose();
  }

  @Test
  void windowBindsTheSessionOnceAndReleasesItWhenClosed() {
    Probe panel = new Probe();
    int[] saved = { 0 };
    BasePanel.PanelFactory<Probe> window = new BasePanel.PanelFactory<Probe>(owner, "probe", panel) {
      {
        // Set in the instance initializer, so it takes effect before `open` runs.
        skipBounds = true;
      }

      @Override
      protected void save() {
        saved[0]++;
        // the session is still there while saving
        assertSame(session, panel.session);
      }
    };
    // Runs while `open` below is blocking in the window's loop; `close` here is what lets `open`
    // return.
    display.asyncExec(() -> {
      assertTrue(window.getShell().isVisible());
      // opening again while open only brings it forward
      window.open(session);
      window.close();
    });
    window.open(session);

    // One init despite the second `open` call inside the runnable.
    assertEquals(1, panel.inits);
    assertSame(session, panel.boundSession);
    // `save` ran exactly once, during close, while the session was still bound (see its assert);
    // afterwards the panel's session is null.
    assertEquals(1, saved[0]);
    assertNull(panel.session);
    assertTrue(window.getShell().isDisposed());
  }

  @Test
  void dialogStaysOpenUntilThePanelGivesAnOutput() {
    Probe panel = new Probe();
    BasePanel.BaseDialog<Probe, String> dialog = new BasePanel.BaseDialog<Probe, String>(owner, "probe", panel) {
      {
        skipBounds = true;
      }

      @Override
      protected void setInput(String input) {
        // `setInput` clears the output, so the first `ok` finds none and must leave the dialog
        // open.
        panel.output = null;
      }

      @Override
      protected String getOutput() {
        return panel.output;
      }
    };
    display.asyncExec(() -> {
      dialog.ok(null);
      assertFalse(dialog.getShell().isDisposed(), "no output: the dialog stays open");
      panel.output = "done";
      dialog.ok(null);
    });
    // `showDialog` returns the output present at the `ok` that closed it.
    assertEquals("done", dialog.showDialog(session, "input"));
    assertTrue(dialog.getShell().isDisposed());
  }

  @Test
  void cancelledDialogGivesNull() {
    Probe panel = new Probe();
    panel.output = "ignored";
    BasePanel.BaseDialog<Probe, String> dialog = new BasePanel.BaseDialog<Probe, String>(owner, "probe", panel) {
      {
        skipBounds = true;
      }

      @Override
      protected String getOutput() {
        return panel.output;
      }
    };
    // `cancel` gives null even though the panel holds "ignored".
    display.asyncExec(() -> dialog.cancel(null));
    assertNull(dialog.showDialog(session, null));
  }

  /** 列を初期化フックで作るパネル。窓は列が入った後の大きさで開く */
  public static class GridProbe extends BasePanel {
    public GridControl2 grid;

    GridProbe() {
      panelItem = new Bind("grid", GridControl2.class);
    }

    @Override
    protected void initControls() {
      grid.setColumns(new GridControl.Column[] { new GridControl.Column("名称", "M".repeat(60)) });
    }
  }

  @Test
  void sharedWindowMechanisms() throws Exception {
    // a first-commit panel that sets its item unwrapped is its own controller inside a record dialog
    PayToEditPanel payTo = new PayToEditPanel() {
      @Override
      public void onSessionClear() {
      }
    };
    // Building the dialog is enough to bind the panel's fields; the shell is disposed without
    // opening.
    new RecordPanel.RecordEditDialog<PayToEditPanel>(owner, "支払先", payTo).getShell().dispose();
    assertNotNull(payTo.methodButton);

    // a BasePanelWindow (the import template editor) returns from open at once
    ImportTemplateEditor.ImportTemplateEditorFactory editor = new ImportTemplateEditor.ImportTemplateEditorFactory(owner);
    // Safety net: if the editor is still open after 3 seconds, the timer closes it, so a blocking
    // `open` could not hang the test.
    display.timerExec(3000, () -> {
      if (!editor.getShell().isDisposed()) editor.close();
    });
    editor.open(session);
    assertFalse(editor.getShell().isDisposed(), "open returned while the editor is open");
    // Drains every pending event before the explicit close.
    while (display.readAndDispatch()) {
    }
    editor.close();

    // a window is packed again once the panel has made its columns
    GridProbe probe = new GridProbe();
    BasePanel.PanelFactory<GridProbe> window = new BasePanel.PanelFactory<GridProbe>(owner, "grid", probe) {
      {
        skipBounds = true;
      }
    };
    // Width right after construction, before `initControls` has added the 60-M column; after open
    // it must exceed this by over 200 pixels.
    int builtWidth = window.getShell().getSize().x;
    display.asyncExec(() -> {
      assertTrue(window.getShell().getSize().x > builtWidth + 200, "packed to the columns");
      window.close();
    });
    window.open(session);
    assertTrue(window.getShell().isDisposed());
  }

  @Test
  void windowWiderThanTheScreenOpensAtTheScreensWidth() {
    Probe panel = new Probe();
    // A 1000-M label makes the packed width exceed the screen; `setHeight(200)` below takes the
    // path that keeps that built width, which the assert caps at the client area.
    panel.panelItem = new ControllerItem(panel, new LabelItem(null, "M".repeat(1000)));
    // a window that sets its own height keeps the width it was packed to when built
    BasePanel.PanelFactory<Probe> window = new BasePanel.PanelFactory<Probe>(owner, "wide", panel) {
      {
        setHeight(200);
      }
    };
    Point[] opened = { null };
    display.asyncExec(() -> {
      opened[0] = window.getShell().getSize();
      window.close();
    });
    window.open(session);
    assertTrue(opened[0].x <= display.getClientArea().width, opened[0] + " in " + display.getClientArea());
  }

  @Test
  void serverWindowCommitsItsSessionOnClose() throws Exception {
    List<String> calls = new ArrayList<>();
    // Records every method name called; `add` always returns true, so the `&&` only decides
    // whether `toString` gets "session".
    Session recorder = (Session)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Session.class },
      (proxy, method, args) -> calls.add(method.getName()) && method.getName().equals("toString")? "session":null);
    ServerWindowBase<Probe> frame = new ServerWindowBase<Probe>("clip", new Probe(), false, null) {
      {
        session = recorder;
      }
    };
    frame.show();
    frame.close();
    // The last two calls on the session must be `commit`, then `close`, in that order.
    assertEquals(List.of("commit", "close"), calls.subList(calls.size() - 2, calls.size()));
  }

  /** 自端末ログ opens with room for a whole log line and a screenful of them */
  @Test
  void logWindowOpensWideEnoughForItsLines() {
    LogWindow frame = new LogWindow("自端末ログ");
    frame.show();
    try {
      GC gc = new GC(frame.getShell());
      // Measured with the shell's own GC, so the font matches the one the window uses.
      Point line = gc.stringExtent("12:34:56.789 INFO com.cm55.gs.orm.adapter.jdbc.JdbcAdapter could not release connection");
      gc.dispose();
      Point size = frame.getShell().getSize();
      assertTrue(size.x > line.x, "a log line fits: " + size);
      assertTrue(size.y > line.y * 20, "20 lines fit: " + size);
    } finally {
      frame.close();
    }
  }

  @Test
  void reportWithNoPrinterShowsThePreview() {
    String[] shown = { null };
    display.asyncExec(() -> {
      // Closes each visible shell other than the owner and keeps its title; `ReportDialog.show`
      // returns once the preview is closed.
      for (Shell s : display.getShells()) if (s.isVisible() && s != owner) { shown[0] = s.getText(); s.close(); }
    });
    ReportDialog.show("貸出票", new ExcelTable[] { new ExcelTable() }, 1);
    assertEquals("貸出票", shown[0]);
  }

  /** 日付入りの題（「/」を含み31文字を超える）の表も Excel に保存できる */
  @Test
  void reportWithADatedTitleExportsToExcel() throws Exception {
    ExcelTable table = new ExcelTable();
    table.setColumns(new ExcelColumn("商品名", -100, ExcelColumn.LEFT), new ExcelColumn("数量", 5, ExcelColumn.RIGHT));
    ExcelRow row = table.addRow();
    row.nextCell().setText("りんご");
    row.nextCell().setValue(12);
    File file = new File(AppConfig.dataDir, "未入荷.xls");
    // The title contains "/" and exceeds 31 characters, both outside Excel's rules for sheet
    // names, yet the export must still produce a readable workbook.
    ReportDialog.export(null, "山田商店 御中　　発注済未入荷一覧(2026/12/01までの発注商品)", table, file);
    try (FileInputStream in = new FileInputStream(file)) {
      HSSFSheet sheet = new HSSFWorkbook(in).getSheetAt(0);
      // The test reads the data row at sheet row 1, one below row 0.
      assertEquals("りんご", sheet.getRow(1).getCell((short)0).getRichStringCellValue().getString());
      assertEquals(12, sheet.getRow(1).getCell((short)1).getNumericCellValue());
    }
  }

  /** One wheel step (3 rows, fewer than the list shows) leaves the list drawn as a full redraw of the same rows draws it */
  @Test
  void gridScrolledByAWheelStepShowsEachRowOnce() throws Exception {
    owner.setLayout(new FillLayout());
    ColoredTable grid = new ColoredTable(owner);
    grid.setColumns(new GridControl.Column[] { new GridControl.Column("名称", null) {
      @Override
      protected String getCellText(int row) {
        return String.format("方法%02d", row + 1);
      }
    } });
    grid.setRowCount(40);
    // 250 pixels tall shows fewer than the 40 rows, so a 3-row wheel step scrolls without reaching
    // the end.
    owner.setSize(300, 250);
    owner.open();
    byte[] before = shownPixels(grid);
    Event wheel = new Event();
    // Negative count is a downward wheel; 3 rows from top row 0 gives `getTopRow()` 3, the row
    // drawn as 方法04.
    wheel.count = -3;
    grid.notifyListeners(SWT.MouseVerticalWheel, wheel);
    byte[] scrolled = shownPixels(grid);
    grid.redraw();
    assertEquals(3, grid.getTopRow());
    assertFalse(Arrays.equals(before, scrolled), "the rows moved");
    // Pixels after a full `redraw` must match those left by the scroll, so no row is drawn twice
    // or left stale.
    assertArrayEquals(shownPixels(grid), scrolled, "drawn as a full redraw of rows 4 on draws it");
  }

  /** The grid's pixels once its paints have run */
  private byte[] shownPixels(GridControl grid) throws InterruptedException {
    // Pumps events for 500 ms, sleeping 10 ms whenever the queue is empty, so queued paints have
    // run before capture.
    for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end;) {
      if (!display.readAndDispatch()) Thread.sleep(10);
    }
    Point size = grid.getSize();
    Image image = new Image(display, size.x, size.y);
    GC gc = new GC(grid);
    // Copies what is on screen in the grid's area into the image; the raw pixel bytes are what the
    // test compares.
    gc.copyArea(image, 0, 0);
    gc.dispose();
    byte[] data = image.getImageData().data;
    image.dispose();
    return data;
  }
}
