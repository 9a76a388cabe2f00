/*
 * Stores a customer clip of two customers, both marked as selected, as the current terminal's
 * preference, then builds the clip panel the way its frame does and binds the session. The panel
 * must show both rows selected, report two in all and two selected, and return both ids in slot
 * order. Everything is created in the case and torn down in finally.
 */
package com.cm55.gs.swt.clip;

import static com.cm55.gs.db.setup.DatabaseCreatorTest.FreshDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.clip.CustomerClip;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.TestDisplay;
import com.cm55.ui.Binder;
import com.cm55.ui.ControllerItem;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * 顧客クリップを開き直すと、閉じた時に選んでいた顧客が表でも選ばれていて、クリップ取得はそれを取る。画面が要るのでXvfbの下で走らせる。
 */
public class CustomerClipFirebirdTest {

  @Test
  void selectionStoredOnCloseIsShownOnReopening() throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("clip");
    Session session = fresh.database.getSession();
    Shell shell = TestDisplay.owner();
    try {
      // The clip is saved per terminal, so a current terminal is needed first.
      Terminal.setCurrent(terminal(session, depot(session, 0, null), null));
      CustomerClip clip = new CustomerClip();
      for (String name : new String[] { "山田　太郎", "佐藤　花子" }) {
        Customer customer = person(session, name).getCustomer();
        CustomerClip.Slot slot = new CustomerClip.Slot(customer.f_id);
        slot.name = name;
        // Both slots are stored as selected, as if they were selected when the window was closed.
        slot.selection = true;
        clip.slotList.add(slot);
      }
      // The panel reads this stored clip when the session is bound.
      TerminalPreference.setForCurrentTerminal(session, clip);

      // 顧客クリップのフレーム（ServerWindowBase）と同じくパネルを作り、セッションを与える
      CustomerClipPanel panel = new CustomerClipPanel();
      new Binder().createControl(shell, panel, new ControllerItem(panel, panel.getPanelItem()));
      panel.bindSession(session, shell);

      // Rows 0 and 1 are the two slots in their stored order.
      assertArrayEquals(new int[] { 0, 1 }, panel.recordTable.getSelectionIndices());
      assertEquals("全 2 件、選択中 2 件", panel.statusLabel.getText());
      // The ids come back in slot order: 山田 first, then 佐藤.
      assertArrayEquals(new Long[] { clip.slotList.get(0).id, clip.slotList.get(1).id }, panel.getSelectedIds());
    } finally {
      shell.dispose();
      session.close();
      fresh.drop();
    }
  }
}
