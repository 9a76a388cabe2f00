/*
 * Exercises two shared window mechanisms against fresh databases. The first case recounts a day
 * with no sales, reads the goods detail totals back through a quantity table, then moves a time
 * slot up in its window and checks the order saved on close. The second inserts two goods groups,
 * selects one in code order, switches to reading order and deletes, checking that the originally
 * selected group was removed. Each window is driven by steps queued with asyncExec that run once
 * its open call enters the event loop, and closing the window lets open return to the assertions.
 */
package com.cm55.gs.swt.delivery2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.cm55.gs.alone.AloneStartProbe;
import com.cm55.gs.bl.pricing.GroupStore.GroupSortOrder;
import com.cm55.gs.bl.sales.GoodsQuantityTable;
import com.cm55.gs.db.counting.SumMaker;
import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.timeslot.TimeSlot;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.TestDisplay;
import com.cm55.gs.swt.goods.group.GroupListPanel;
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
      // Today to today, with no sales recorded, must still be recounted and reported as true.
      assertTrue(SumMaker.makeupSpan(null, session, new DateSpan(new EDate(), new EDate())));
      // 集計表は商品別詳細売上集計を最初の名前（sgd_...）で読む
      GoodsQuantityTable quantities = new GoodsQuantityTable(session);
      quantities.setCondition(PeriodPanel.Selection.DAYS_7.getCondition());
      // Goods id 1 exists in the fresh database; the table must give one row for it.
      quantities.setGoodsIds(new Long[] { 1L });
      quantities.load(null);
      assertEquals(1, quantities.getRowCount());

      TimeSlot.TimeSlotFinder slots = session.getStore(TimeSlot.class);
      for (String name : new String[] { "午前", "午後" }) {
        TimeSlot slot = slots.newRecord();
        slot.tsl_name = name;
        // 午前 comes first with order 0, 午後 second with order 1.
        slot.tsl_order = name.equals("午前")? 0 : 1;
        slot.write(null);
      }
      session.commit();
      TimeSlotPanel.TimeSlotPanelCreator window = new TimeSlotPanel.TimeSlotPanelCreator(owner);
      Display.getDefault().asyncExec(() -> {
        // Row 1 is 午後; moving it up puts it first, and closing the window saves the new order.
        window.getPanel().listGrid.setSelection(1, 0);
        window.getPanel().upSlot(null);
        window.close();
      });
      window.open(session);
      // Commits what the window saved on close, before the sorted list is read.
      session.commit();
      assertEquals("午後", slots.listSorted()[0].tsl_name);
    } finally {
      owner.dispose();
      session.close();
      fresh.drop();
    }
  }

  /** 商品グループリスト：並べ替えた後の削除は、選んでいたグループを消す */
  @Test
  void groupDeletedAfterSortingIsTheSelectedOne() throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("groups");
    Session session = fresh.database.getSession();
    Shell owner = TestDisplay.owner();
    try {
      GoodsGroup.GoodsGroupStore store = session.getStore(GoodsGroup.class);
      Long[] ids = new Long[2];
      String[][] groups = { { "果物", "くだもの" }, { "野菜", "あおもの" } };
      for (int i = 0; i < 2; i++) {
        GoodsGroup group = store.newRecord();
        group.ggr_code = store.getCode();
        group.ggr_name = groups[i][0];
        group.ggr_yomi = groups[i][1];
        group.insert(null);
        ids[i] = group.f_id;
      }
      session.commit();
      GroupListPanel.GroupListPanelFactory window = new GroupListPanel.GroupListPanelFactory(owner);
      List<String> answered = new ArrayList<>();
      Display.getDefault().asyncExec(() -> {
        GroupListPanel panel = window.getPanel();
        // コード順の1行目「果物」を選び、よみ順にしてから削除する
        panel.groupGrid.setSelection(0, 0);
        panel.groupGridSelection(null);
        // By reading, あおもの comes before くだもの, so 野菜 moves to the top; the delete must still remove
        // 果物.
        panel.sortRadios.select(GroupSortOrder.YOMI.ordinal());
        panel.sortSelection(null);
        // Answers the delete confirmation half a second later, so deleteGroup can return.
        Display.getDefault().timerExec(500, () -> answered.addAll(AloneStartProbe.answerMessageBoxes(true)));
        panel.deleteGroup(null);
        window.close();
      });
      window.open(session);
      session.commit();
      assertEquals(1, answered.size());
      // The group selected before sorting is gone, and the other one is still there.
      assertEquals(0, session.queryInt("select count(*) from gs_goods_group where f_id=?", ids[0]));
      assertEquals(1, session.queryInt("select count(*) from gs_goods_group where f_id=?", ids[1]));
    } finally {
      owner.dispose();
      session.close();
      fresh.drop();
    }
  }
}
