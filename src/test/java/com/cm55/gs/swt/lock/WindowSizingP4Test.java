package com.cm55.gs.swt.lock;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.swt.goods.ledger.LedgerExportPanel;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.SwtUtils;

/**
 * Windows show the controls their jobs need (needs a display: run under Xvfb).
 */
class WindowSizingP4Test {

  Display display;
  Shell owner;

  @BeforeEach
  void setUp() throws Exception {
    AppConfig.dataDir = Files.createTempDirectory("bounds").toFile();
    display = Display.getDefault();
    try {
      SwtUtils.initDisplay(display);
    } catch (InternalError givenBefore) {
    }
    ColorDefs.initColors(display);
    owner = new Shell(display);
  }

  @AfterEach
  void tearDown() {
    owner.dispose();
  }

  /** 商品 → ｴｸｽﾎﾟｰﾄ at the size it opened with: the grid to choose the columns and the sort gets its room beside the 売上集計期間 radios */
  @Test
  void windowsShowTheirControls() {
    LedgerExportPanel.ExportDialog export = new LedgerExportPanel.ExportDialog(owner, true);
    Shell shell = export.getShell();
    shell.setSize(1600, 455);
    shell.layout(true, true);
    Control grid = export.panel.optionGrid.getControl();
    assertTrue(grid.getSize().x >= grid.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, grid.getSize() + " in " + grid.getParent().getSize());
    shell.dispose();
  }
}
