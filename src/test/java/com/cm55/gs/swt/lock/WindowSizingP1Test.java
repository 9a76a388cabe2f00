package com.cm55.gs.swt.lock;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.debtnote.DebtNotePrefPage;
import com.cm55.gs.swt.sum.AchievePrediction;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.SwtUtils;

/**
 * Windows packed by {@link BasePanel.PanelFactory} to content that comes later (needs a display and Firebird).
 */
class WindowSizingP1Test {

  Display display;
  Shell owner;
  DatabaseCreatorTest.FreshDatabase fresh;
  Session session;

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
    fresh = new DatabaseCreatorTest.FreshDatabase("sizing");
    session = fresh.database.getSession();
    Terminal.setCurrent(DatabaseCreatorTest.FreshDatabase.terminal(session, DatabaseCreatorTest.FreshDatabase.depot(session, 0, null), null));
  }

  @AfterEach
  void tearDown() {
    owner.dispose();
    session.close();
    fresh.drop();
  }

  /** 請求書設定 opens with room for lines of text in 備考, 実績・予測 wide enough for its figures, both within the screen */
  @Test
  void windowsOpenWithRoomForTextAndFigures() {
    Rectangle screen = display.getClientArea();
    DebtNotePrefPage.DebtNotePrefDialog prefs = new DebtNotePrefPage.DebtNotePrefDialog(owner);
    display.asyncExec(() -> {
      Text remarks = (Text)((Composite)prefs.getPanel().remarksArea.getControl()).getChildren()[0];
      GC gc = new GC(remarks);
      double charWidth = gc.getFontMetrics().getAverageCharacterWidth();
      gc.dispose();
      assertTrue(remarks.getClientArea().width > charWidth * 30, "30 characters a line: " + remarks.getClientArea());
      assertTrue(remarks.getClientArea().height > remarks.getLineHeight() * 3, "3 lines: " + remarks.getClientArea());
      assertEquals(prefs.getShell().getBounds(), screen.intersection(prefs.getShell().getBounds()));
      prefs.close();
    });
    prefs.open(session);

    AchievePrediction.AchievePredictionFactory trend = new AchievePrediction.AchievePredictionFactory(owner);
    display.asyncExec(() -> {
      Table table = trend.getPanel().sumTable.getTable();
      // 名称, 項目, then the figures
      assertTrue(table.getColumnCount() > 3, "columns: " + table.getColumnCount());
      int figure = table.getColumn(0).getWidth() + table.getColumn(1).getWidth() + table.getColumn(2).getWidth();
      assertTrue(table.getClientArea().width >= figure, "a figure shows: " + table.getClientArea());
      assertEquals(trend.getShell().getBounds(), screen.intersection(trend.getShell().getBounds()));
      trend.close();
    });
    trend.open(session);
  }
}
