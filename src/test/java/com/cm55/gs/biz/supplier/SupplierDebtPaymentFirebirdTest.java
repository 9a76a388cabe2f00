/*
 * Runs supplier invoicing and payment end to end against one database that is created before all
 * tests and dropped after them, so each test makes its own suppliers, goods and methods under
 * distinct names. The invoice test builds a buying group with two lines and a deduction, marks
 * them in a DebtModel and saves a DebtNote. It checks the totals and the generated PaySchedule,
 * then cancels the note and checks that the group and schedule return to their earlier state. The
 * other tests cover the schedule editor panel, PaymentTableBuilder amounts with and without a
 * transfer fee, and deleting a pay table from PayTableWindow.
 */
package com.cm55.gs.biz.supplier;

import static com.cm55.gs.db.setup.DatabaseCreatorTest.FreshDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.alone.AloneStartProbe;
import com.cm55.gs.bl.billing.PaymentTableBuilder;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.db.pay.PaySchedule;
import com.cm55.gs.db.pay.PaySlot;
import com.cm55.gs.db.pay.PayTable;
import com.cm55.gs.db.pay.PayTo;
import com.cm55.gs.db.pay.PaymentCause;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.CompletedType;
import com.cm55.gs.db.supplier.Deduction;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.debtnote.DebtNote;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.TestDisplay;
import com.cm55.gs.swt.customer.payment.CauseSelectPanel;
import com.cm55.gs.swt.customer.payment.PayScheduleEditPanel;
import com.cm55.gs.swt.customer.payment.PayTableWindow;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.ui.Binder;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.SelectList;
import com.cm55.util.EDate;

import java.util.Arrays;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 仕入先の請求書と支払。請求書の作成は仕入伝票・値引・支払予定を一度に書き、計上取消で元に戻る。税額は課税分の消費税。
 * 支払予定の支払先はその顧客で、支払明細の支払額は手数料が自社負担でなければ手数料を引く。
 */
public class SupplierDebtPaymentFirebirdTest {

  /**
   * This field is shared by every test in the class and is set once in createDatabase, so records
   * written by one test remain visible to the next.
   */
  private static DatabaseCreatorTest.FreshDatabase fresh;
  private static Database database;

  @BeforeAll
  static void createDatabase() throws Exception {
    database = (fresh = new DatabaseCreatorTest.FreshDatabase("debt")).database;
  }

  @AfterAll
  static void dropDatabase() {
    fresh.drop();
  }

  /**
   * Creates and writes a pay schedule with only the customer and amount set; callers set the cause
   * or date afterwards and write again.
   */
  private static PaySchedule schedule(Session session, Customer customer, int amount) {
    PaySchedule schedule = ((PaySchedule.Store) session.getStore(PaySchedule.class)).create();
    schedule.psc_customer_id = customer.f_id;
    schedule.psc_pay_amount = new GsMoney(amount);
    schedule.write(null);
    return schedule;
  }

  @Test
  void invoiceSaveWritesNoteGoodsDeductionAndScheduleAndCancelReverts() {
    Session session = database.getSession();
    try {
      Supplier supplier = supplier(session, "請求仕入先");
      Goods goods = goods(session, 1);
      Trace trace = ((Trace.TraceStore) session.getStore(Trace.class)).newTraceIds(null, null, true);
      Deduction deduction = ((Deduction.Store) session.getStore(Deduction.class)).newRecord();
      deduction.sdd_deduction = new GsMoney(30);
      deduction.write(null);
      BuyingGroup group = ((BuyingGroup.BuyingGroupDao) session.getStore(BuyingGroup.class)).newRecord();
      group.sbp_supplier_id = supplier.f_id;
      group.sbp_trace_id = trace.f_id;
      group.sbp_charged_date = new EDate();
      group.sbp_deduction_id = deduction.f_id;
      group.write(null);
      // Adds two buying lines of the same goods at 100 each. With i=1 the line is quantity 2,
      // taxable, 200; with i=2 it is quantity 3, non-taxable, 300. Together they make the 500
      // goods price checked after the save.
      for (int i = 1; i <= 2; i++) {
        BuyingGoods line = ((BuyingGoods.BuyingGoodsStore) session.getStore(BuyingGoods.class)).newRecord();
        line.sbg_buying_group_id = group.f_id;
        line.sbg_goods_id = goods.f_id;
        line.sbg_quantity = new GsQuantity(i + 1);
        line.sbg_unit_price = new GsPrice(100);
        line.sbg_nontaxable = i == 2;
        line.write(null);
      }

      EDate due = new EDate().addMonths(1);
      // The due date given here becomes the scheduled date of the generated pay schedule.
      DebtModel model = new DebtModel(null, supplier, new EDate(), due);
      assertFalse(model.hasMarks());
      // Marks both buying lines (rows 0 and 1) and then all deductions, so the note takes in the
      // 500 of goods and the 30 deduction.
      model.markGoods(null, new int[] {0, 1}, true);
      model.setAllDeductions(null, true);
      // The note is saved under a second new trace, and the commit makes the rows visible to the
      // reads and counts that follow.
      DebtNote note = model.save(((Trace.TraceStore) session.getStore(Trace.class)).newTraceIds(null, null, true), "A-1", null);
      session.commit();

      assertEquals(new GsMoney(500), note.sdn_goods_price);
      assertEquals(new GsMoney(30), note.sdn_discount_price);
      // 税額は課税の200から値引30を除いた170の5%（8.5を四捨五入）。非課税の300には掛からない
      assertEquals(new GsMoney(9), note.sdn_tax_price);
      // The total is goods less discount plus tax: 500 - 30 + 9 = 479, and the pay schedule
      // carries the same amount.
      assertEquals(new GsMoney(479), note.sdn_total_price);
      assertEquals(2, note.getDebtGoods().length);
      assertEquals(note.f_id, note.getDeductions()[0].sdd_debt_note_id);
      PaySchedule schedule = note.getPaySchedule();
      assertEquals(new GsMoney(479), schedule.psc_pay_amount);
      assertEquals(due, schedule.psc_scheduled_date);
      assertEquals(supplier.getCustomer().f_id, schedule.getPayee().f_id);
      assertEquals(note.f_id, schedule.getAutoSource().f_id);
      assertNotNull(schedule.getCause().pyc_system);
      // Once invoiced, the group counts as fully invoiced and no longer appears in a fresh model
      // for the same supplier, so the group count is 0.
      assertEquals(CompletedType.FULL, ((BuyingGroup) session.getRecord(group.f_id)).getDebtCompleted());
      assertEquals(0, new DebtModel(null, supplier, new EDate(), due).getGroupCount());

      // Cancelling reverses the save: the group goes back to NONE, the auto-created schedule row
      // is deleted, and a new model lists the group again.
      note.cancelDebt(null, null);
      session.commit();
      assertEquals(CompletedType.NONE, ((BuyingGroup) session.getRecord(group.f_id)).getDebtCompleted());
      assertEquals(0, session.queryInt("select count(*) from gs_pay_schedule where f_id=?", schedule.f_id));
      assertEquals(1, new DebtModel(null, supplier, new EDate(), due).getGroupCount());
    } finally {
      session.close();
    }
  }

  /** 支払予定表の編集は予定の要因・仕入先・金額・支払予定日を見せ、金額だけ変えたＯＫは他の三つをそのまま書く。Needs a display */
  @Test
  void scheduleEditorShowsTheScheduleAndKeepsWhatIsNotChanged() {
    Shell shell = TestDisplay.owner();
    Session session = database.getSession();
    // These are declared outside the try so that the second session, opened after the first is
    // closed, can check what was stored.
    Long scheduleId, causeId, customerId;
    EDate date = new EDate().addMonths(2);
    try {
      Supplier supplier = supplier(session, "予定仕入先");
      PaymentCause cause = ((PaymentCause.PaymentCauseDao) session.getStore(PaymentCause.class)).newRecord();
      cause.pyc_name = "保証金返還";
      cause.write(null);
      // Uses a negative amount with a named cause; the panel is expected to show it as the text
      // "-300".
      PaySchedule schedule = schedule(session, supplier.getCustomer(), -300);
      schedule.psc_pay_cause_id = cause.f_id;
      schedule.psc_scheduled_date = date;
      schedule.write(null);
      session.commit();
      scheduleId = schedule.f_id;
      causeId = cause.f_id;
      customerId = schedule.psc_customer_id;

      // The panel's control must be created on the shell and a session bound before setRecordById
      // can load the schedule.
      PayScheduleEditPanel panel = new PayScheduleEditPanel();
      panel.createControl(shell);
      panel.bindSession(session, shell);
      assertTrue(panel.setRecordById(schedule.f_id));
      // Child 0 of the panel is the cause selector and child 1 is the supplier selector; both must
      // show what the schedule holds.
      assertEquals(cause.f_id, ((CauseSelectPanel) panel.getChildren().get(0)).getCause().f_id);
      assertEquals(supplier.f_id, ((SupplierSelectPanel) panel.getChildren().get(1)).getSupplier().f_id);
      assertEquals("-300", panel.amountEdit.getText());
      assertEquals(date.toString(), panel.dateLabel.getText());
      // Only the amount is edited. buildResult must return the id of the same schedule, so the
      // edit updates that schedule and does not add a new one.
      panel.amountEdit.setText("-250");
      assertEquals(schedule.f_id, panel.buildResult().id);
      session.commit();
    } finally {
      session.close();
      shell.dispose();
    }
    // A new session reads the stored row back, so the checks do not rest on objects held by the
    // first session.
    session = database.getSession();
    try {
      PaySchedule stored = session.load(scheduleId);
      assertEquals(new GsMoney(-250), stored.psc_pay_amount);
      assertEquals(causeId, stored.psc_pay_cause_id);
      assertEquals(customerId, stored.psc_customer_id);
      assertEquals(date, stored.psc_scheduled_date);
    } finally {
      session.close();
    }
  }

  @Test
  void payeeIsTheCustomerAndSlotPaysPriceLessFeeUnlessTheFeeIsOurs() {
    Session session = database.getSession();
    try {
      // The transfer method has a standard transfer fee of 440; the cash method has no fee set.
      PayMethod method = ((PayMethod.PayMethodDao) session.getStore(PayMethod.class)).newRecord();
      method.pmd_name = "振込";
      method.pmd_std_tr_fee = new GsMoney(440);
      method.write(null);
      PayMethod cash = ((PayMethod.PayMethodDao) session.getStore(PayMethod.class)).newRecord();
      cash.pmd_name = "現金";
      cash.write(null);
      // Each of the three suppliers gets a 15500 schedule. Customer 0 gets a transfer pay-to with
      // pyt_incur_tr_fee true, and customer 1 gets one with it false plus a cash pay-to. Customer
      // 2 gets no pay-to.
      Customer[] customers = new Customer[3];
      for (int i = 0; i < 3; i++) {
        customers[i] = supplier(session, "支払先" + i).getCustomer();
        schedule(session, customers[i], 15500);
        if (i == 2) continue;
        PayTo payTo = ((PayTo.PayToDao) session.getStore(PayTo.class)).newRecord();
        payTo.pyt_customer_id = customers[i].f_id;
        payTo.pyt_method_id = method.f_id;
        payTo.pyt_account = "口座" + i;
        payTo.pyt_incur_tr_fee = i == 0;
        payTo.write(null);
        if (i == 0) continue;
        // 支払先1は振込の後に現金の支払先を作り、振込を上へ移したもの（表示順0と1）。先頭の振込がその支払先
        PayTo second = ((PayTo.PayToDao) session.getStore(PayTo.class)).newRecord();
        second.pyt_customer_id = customers[i].f_id;
        second.pyt_method_id = cash.f_id;
        second.pyt_number = 1;
        second.write(null);
      }
      // 支払先の無い仕入先の支払予定も、支払先はその顧客
      assertEquals(customers[2].getName(), schedule(session, customers[2], 100).getPayee().getName());

      // The builder for the transfer method covers only the two customers with a transfer pay-to.
      // Customer 2 is left out even though it has two schedules.
      PaymentTableBuilder builder = new PaymentTableBuilder(session, method);
      assertEquals(2, builder.getOutputCount());
      assertEquals(2, builder.getInputCount());
      for (int i = 0; i < 2; i++) {
        PaySlot slot = builder.getOutput(i).getPaySlot();
        // Output order is not assumed; each slot is matched to its owner by customer id.
        int owner = slot.psl_customer_id.equals(customers[0].f_id) ? 0 : 1;
        assertEquals(customers[owner].getName(), slot.getPayee().getName());
        assertEquals("口座" + owner, slot.getPayType().pyt_account);
        // Customer 0's slot keeps the full 15500, and customer 1's slot is 15500 - 440 = 15060.
        assertEquals(new GsMoney(owner == 0 ? 15500 : 15060), slot.getPayAmount());
      }
      // The summary must end with the total of both slots, 15500 + 15060 = 30560.
      assertTrue(builder.getTableSummary().endsWith(new GsMoney(30560).toString()));
    } finally {
      session.close();
    }
  }

  /** 支払実行の削除は、支払表とその明細を消し、明細の支払予定を未払に戻す。Needs a display */
  @Test
  void payTableDeletionReturnsItsSchedulesToUnpaid() {
    Shell shell = TestDisplay.owner();
    Session session = database.getSession();
    try {
      PayMethod method = ((PayMethod.PayMethodDao) session.getStore(PayMethod.class)).newRecord();
      method.pmd_name = "削除する現金";
      method.write(null);
      Customer customer = supplier(session, "削除先").getCustomer();
      PaySchedule schedule = schedule(session, customer, 2000);
      PayTo payTo = ((PayTo.PayToDao) session.getStore(PayTo.class)).newRecord();
      payTo.pyt_customer_id = customer.f_id;
      payTo.pyt_method_id = method.f_id;
      payTo.write(null);
      // A current terminal and staff are set and committed together with the other records before
      // the pay table is saved.
      Terminal.setCurrent(terminal(session, depot(session, 0, "店舗"), "端末"));
      StaffManager.setCurrentStaff(staff(session, person(session, "支払担当")));
      session.commit();
      // Saving the table for this method attaches the schedule to a pay slot, which the next line
      // checks through psc_pay_slot_id.
      PayTable table = new PaymentTableBuilder(session, method).save(shell, null);
      assertNotNull(((PaySchedule) session.getRecord(schedule.f_id)).psc_pay_slot_id);

      PayTableWindow window = new PayTableWindow();
      // The window is built through a Binder and bound to the session. Selecting the method in its
      // list then fills the grid with that method's single pay table.
      new Binder().createControl(shell, window, new ControllerItem(window, window.getPanelItem()));
      window.bindSession(session, shell);
      // The list index is found by looking up the method's name among the list items, as a user's
      // click would give it.
      window.methodSelection(new SelectList.SelectionInfo(Arrays.asList(window.methodList.getItems()).indexOf(method.pmd_name)) {});
      assertEquals(1, window.tableGrid.getRowCount());
      // This is queued on the display before deleteTable. After 500 ms it answers the message
      // boxes raised during the deletion with true, so the deletion goes ahead without a user.
      shell.getDisplay().timerExec(500, () -> AloneStartProbe.answerMessageBoxes(true));
      window.deleteTable(null);

      // Counts by SQL that the table row and all its slots are gone and that the schedule's slot
      // id is null again.
      assertEquals(0, session.queryInt("select count(*) from gs_pay_table where f_id=?", table.f_id));
      assertEquals(0, session.queryInt("select count(*) from gs_pay_slot where psl_pay_table_id=?", table.f_id));
      assertEquals(1, session.queryInt("select count(*) from gs_pay_schedule where f_id=? and psc_pay_slot_id is null", schedule.f_id));
      assertEquals(0, window.tableGrid.getRowCount());
    } finally {
      session.close();
      shell.dispose();
    }
  }
}
