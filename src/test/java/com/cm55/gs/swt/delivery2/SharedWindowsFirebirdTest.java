package com.cm55.gs.swt.delivery2;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.cm55.gs.bl.sales.GoodsQuantityTable;
import com.cm55.gs.db.counting.SumMaker;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.timeslot.TimeSlot;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.TestDisplay;
import com.cm55.gs.swt.sum.PeriodPanel;
import com.cm55.util.EDate;

/**
 * 窓の共通の仕組みのうちデータベースに届くもの：時間帯の並べ替えは閉じると保存され、売上の無い日も再集計でき、
 * 集計表がそれを読める（Xvfb上で動かす）。
 */
public class SharedWindowsFirebirdTest {

  @Test
  void timeSlotOrderIsSavedOnCloseAndAnEmptyDayRecounts() throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("windows");
    Session session = fresh.database.getSession();
    Shell owner = TestDisplay.owner();
    try {
      assertTrue(SumMaker.makeupSpan(null, session, new DateSpan(new EDate(), new EDate())));
      // 集計表は商品別詳細売上集計を最初の名前（sgd_...）で読む
      GoodsQuantityTable quantities = new GoodsQuantityTable(session);
      quantities.setCondition(PeriodPanel.Selection.DAYS_7.getCondition());
      quantities.setGoodsIds(new Long[] { 1L });
      quantities.load(null);
      assertEquals(1, quantities.getRowCount());

      TimeSlot.TimeSlotFinder slots = session.getStore(TimeSlot.class);
      for (String name : new String[] { "午前", "午後" }) {
        TimeSlot slot = slots.newRecord();
        slot.tsl_name = name;
        slot.tsl_order = name.equals("午前")? 0 : 1;
        slot.write(null);
      }
      session.commit();
      TimeSlotPanel.TimeSlotPanelCreator window = new TimeSlotPanel.TimeSlotPanelCreator(owner);
      Display.getDefault().asyncExec(() -> {
        window.getPanel().listGrid.setSelection(1, 0);
        window.getPanel().upSlot(null);
        window.close();
      });
      window.open(session);
      session.commit();
      assertEquals("午後", slots.listSorted()[0].tsl_name);
    } finally {
      owner.dispose();
      session.close();
      fresh.drop();
    }
  }
}
