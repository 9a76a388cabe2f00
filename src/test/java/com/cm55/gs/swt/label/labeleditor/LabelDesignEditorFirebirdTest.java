/*
 * Checks that closing the goods label editor reports a failed save. A trigger on gs_preference
 * raises an exception on every insert or update, so the database rejects the design write. Work is
 * queued on the display before the blocking show call: a close of the page, plus a one-second
 * timer that answers whatever message boxes are open by then. The test expects exactly one
 * answered box, and its text must contain "保存できませんでした".
 */
package com.cm55.gs.swt.label.labeleditor;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.cm55.gs.alone.AloneStartProbe;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.TestDisplay;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The label design editor tells the user when its designs could not be stored. Needs a display (run under Xvfb).
 */
public class LabelDesignEditorFirebirdTest {

  /** 商品ラベル編集を閉じる時、データベースが設計の書き込みを拒むと「保存できませんでした」を知らせる */
  @Test
  void failedSaveOnCloseIsShown() throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("labelsave");
    Session session = fresh.database.getSession();
    Shell owner = TestDisplay.owner();
    Display display = owner.getDisplay();
    try {
      // A separate JDBC connection adds the exception and the trigger. Try-with-resources closes
      // the connection and statement before the editor opens.
      try (Connection c = DriverManager.getConnection("jdbc:firebirdsql://localhost:3050/" + fresh.path,
          DatabaseCreatorTest.user(), DatabaseCreatorTest.password()); Statement s = c.createStatement()) {
        s.execute("create exception e_refused 'refused'");
        s.execute("create trigger t_refused for gs_preference before insert or update as begin exception e_refused; end");
      }
      GoodsLabelEditor.GoodsLabelEditorPage page = new GoodsLabelEditor.GoodsLabelEditorPage(owner);
      List<String> answered = new ArrayList<>();
      // asyncExec runs only once show starts dispatching events. The timer is registered first so
      // that it is pending when close raises the failure message, and it answers that message one
      // second later.
      display.asyncExec(() -> {
        display.timerExec(1000, () -> answered.addAll(AloneStartProbe.answerMessageBoxes(true)));
        page.close();
      });
      // show returns only after the page has closed, so the answered list is already filled when
      // the assertions run.
      page.show(session);
      assertEquals(1, answered.size(), answered.toString());
      assertTrue(answered.get(0).contains("保存できませんでした"), answered.get(0));
    } finally {
      // The session is closed before the owner shell is disposed and the database is dropped, and
      // this happens even if an assertion fails.
      session.close();
      owner.dispose();
      fresh.drop();
    }
  }
}
