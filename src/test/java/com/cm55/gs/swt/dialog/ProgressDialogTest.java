package com.cm55.gs.swt.dialog;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.cm55.ui.ColorDefs;
import com.cm55.ui.ColoredTable;
import com.cm55.ui.GridControl;
import com.cm55.ui.SwtUtils;

/**
 * A screen reloads its grid's data under the progress dialog and sets the row count after it returns
 * (as 発注済未入荷 and 仕入集計 do). Needs a display: run under Xvfb.
 */
class ProgressDialogTest {

  @Test
  void gridIsNotPaintedWithItsOldRowCountWhileTheTaskReloads() {
    Display display = Display.getDefault();
    try {
      SwtUtils.initDisplay(display);
    } catch (InternalError givenBefore) {
    }
    ColorDefs.initColors(display);
    Shell shell = new Shell(display);
    shell.setLayout(new FillLayout());
    List<String> rows = new ArrayList<String>(Arrays.asList("緑茶", "煎茶", "ほうじ茶", "麦茶", "玄米茶"));
    List<Integer> paintedRows = new ArrayList<Integer>();
    ColoredTable grid = new ColoredTable(shell);
    grid.setColumns(new GridControl.Column[] {
      new GridControl.TextColumn("商品", "ほうじ茶ほうじ茶") {
        @Override
        protected String getCellText(int row) {
          paintedRows.add(row);
          return rows.get(row);
        }
      }
    });
    grid.setRowCount(rows.size());
    shell.setSize(300, 300);
    shell.open();
    while (display.readAndDispatch()) {
    }
    AtomicBoolean paintAsked = new AtomicBoolean();
    Listener seePaint = e -> {
      if (e.widget == grid) paintAsked.set(true);
    };
    display.addFilter(SWT.Paint, seePaint);
    try {
      paintedRows.clear();
      // The chosen supplier leaves two rows; the grid is asked to paint while they load, as when a
      // popup closes over it.
      new ProgressDialog(shell, "調査中").run(info -> {
        rows.subList(2, rows.size()).clear();
        display.syncExec(grid::redraw);
        long end = System.currentTimeMillis() + 5000;
        while (!paintAsked.get() && System.currentTimeMillis() < end) {
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
          }
        }
        return null;
      });
      grid.setRowCount(rows.size());

      assertTrue(paintAsked.get());
      assertEquals(List.of(), paintedRows);
    } finally {
      display.removeFilter(SWT.Paint, seePaint);
      shell.dispose();
    }
  }
}
