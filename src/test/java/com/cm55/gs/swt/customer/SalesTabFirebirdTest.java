/*
 * Shares one fresh database, session and trace across its cases, all made in BeforeAll and
 * released in AfterAll. The cases cover filtering repair trusts by customer and the report
 * parameters for a customer without a phone number, the default choice in the bill printing
 * dialog, customers that no user class tree node holds appearing at the tree's root, and entering
 * a goods code in the cost fix window. Window cases reach protected parts through anonymous
 * subclasses, or drive the window with queued steps and a timer that answers its message box.
 */
package com.cm55.gs.swt.customer;

import static com.cm55.gs.db.setup.DatabaseCreatorTest.FreshDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.alone.AloneStartProbe;
import com.cm55.gs.bl.billing.RepairTrustModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.RepairTrust;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.TestDisplay;
import com.cm55.gs.swt.customer.ops.CustomerPanel;
import com.cm55.gs.swt.customer.debtnote.PrintSelectionPage;
import com.cm55.gs.swt.customer.slip.RepairTrustReport;
import com.cm55.gs.swt.customer.trade.TradeFixWindow;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel;
import com.cm55.ui.ColorDefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 販売タブの預かり履歴（顧客での絞り込み、お預かり票）と請求書印刷の選択、顧客分類の画面のツリー、原価修正の商品情報。画面が要るのでXvfbの下で走らせる。
 */
public class SalesTabFirebirdTest {

  /**
   * Shared by every case; the cases add records to the same database without removing them.
   */
  static DatabaseCreatorTest.FreshDatabase fresh;
  static Session session;
  /**
   * The trace the repair trusts point to, made once for a terminal and a staff member.
   */
  static Trace trace;

  @BeforeAll
  static void createData() throws Exception {
    fresh = new DatabaseCreatorTest.FreshDatabase("salestab");
    session = fresh.database.getSession();
    Trace.TraceStore traces = session.getStore(Trace.class);
    trace = traces.newTrace(terminal(session, depot(session, 0, null), null), staff(session, person(session, "販売　花子")));
    // Committed so that the setup data stays apart from what each case writes.
    session.commit();
  }

  static Customer customer(String name) {
    return person(session, name).getCustomer();
  }

  /**
   * Writes a repair trust with the store's next number for the given customer, tied to the shared
   * trace.
   */
  static RepairTrust trust(Customer customer, String remarks) {
    RepairTrust.RepairTrustStore store = session.getStore(RepairTrust.class);
    RepairTrust rec = store.newRecord();
    rec.rpt_number = store.nextNumber();
    rec.rpt_trace_id = trace.f_id;
    rec.rpt_customer_id = customer.f_id;
    rec.rpt_remarks = remarks;
    rec.write(null);
    return rec;
  }

  @AfterAll
  static void dropDatabase() {
    session.close();
    fresh.drop();
  }

  /** 顧客を指定するとその顧客の預かりだけが並び、電話番号の無い顧客のお預かり票に null が出ない */
  @Test
  @SuppressWarnings("unchecked")
  void repairTrustsOfOneCustomer() throws Exception {
    Customer yamada = customer("山田　一郎"), sato = customer("佐藤　次郎");
    RepairTrust watch = trust(sato, "時計の電池交換");
    trust(yamada, "表紙の綴じ直し");
    RepairTrustModel model = new RepairTrustModel(session);
    // Only this case makes repair trusts, so the unfiltered count is the two just written.
    assertEquals(2, model.count());
    model.setCustomer(sato);
    assertEquals(1, model.count());
    assertEquals(watch.f_id, model.getRepair(0).f_id);
    // Setting the customer to null removes the filter again.
    model.setCustomer(null);
    assertEquals(2, model.count());

    // The parameters for the report of 佐藤's trust, whose person has no phone number.
    Map<String, Object> customer = (Map<String, Object>) new RepairTrustReport(session, watch, false).getParameters().get("parameters-customer");
    // The title ends in a single space, with no "null" text after it.
    assertEquals("電話番号 ", customer.get("タイトル・顧客電話番号"));
  }

  /** 請求書印刷の選択は、売掛のある顧客のみが選ばれた状態で開く */
  @Test
  void debtNotePrintKindDefaultsToReceivable() {
    ColorDefs.initColors(Display.getDefault());
    Shell shell = new Shell(Display.getDefault());
    // The anonymous subclass exposes the selection index of the page's choices.
    var dialog = new PrintSelectionPage.PrintSelectionDialog(shell) {
      int selected() { return selectionPage.selections.getSelectionIndex(); }
    };
    // Index 0 is the choice the dialog must open with.
    assertEquals(0, dialog.selected());
    shell.dispose();
  }

  /** 顧客分類の画面では、利用者の作った分類のどのノードにも無い顧客がルートに並ぶ */
  @Test
  void plainCustomerTreeShowsCustomersAtRoot() {
    Customer tanaka = customer("田中　三郎");
    ClassTree.Store trees = session.getStore(ClassTree.class);
    ClassTree tree = trees.newRecord();
    tree.setName("常連");
    // The tree targets the customer table through its class index, so it classifies customers.
    tree.ctr_target_table = EntityMapping.getMapping(Customer.class).getClassIndex();
    tree.write(null);
    ColorDefs.initColors(Display.getDefault());
    Shell shell = new Shell(Display.getDefault());
    // The anonymous subclass calls the protected obtainer for the lower tree.
    var panel = new CustomerPanel.CustomerSelectionPanel(shell) {
      ClassTree lower() { return createLowerTreeObtainer().obtain(SalesTabFirebirdTest.session)[0]; }
    };
    ClassTree shown = panel.lower();
    // 田中 is in no node of the user's tree, so the only node holding him is the root.
    assertArrayEquals(new ClassTree.Node[] { shown.getRoot() }, shown.findNodes(tanaka.f_id));
    shell.dispose();
  }

  /** 原価修正でコードを入れて選んだ商品は、商品情報ボタンで開ける */
  @Test
  void fixTradePriceOffersInfoOfTheEnteredGoods() {
    goods(session, 801);
    Shell owner = TestDisplay.owner();
    Display display = owner.getDisplay();
    try {
      TradeFixWindow.FixWindowDialog dialog = new TradeFixWindow.FixWindowDialog(owner);
      // The window's panel has the code entry as its first child and the goods info as its second.
      GoodsEntryPanel entry = (GoodsEntryPanel)dialog.getPanel().getChildren().get(0);
      GoodsInfoPanel info = (GoodsInfoPanel)dialog.getPanel().getChildren().get(1);
      List<String> answered = new ArrayList<>();
      boolean[] enabled = { false };
      display.asyncExec(() -> {
        // 取引の無い商品には「見つかりませんでした」が出る
        display.timerExec(1000, () -> answered.addAll(AloneStartProbe.answerMessageBoxes(true)));
        entry.codeText.getTextControl().setText("801");
        // Return commits the typed code, as a user would.
        entry.codeText.getTextControl().traverse(SWT.TRAVERSE_RETURN);
        // Read before the window closes, because the assertion runs after open returns.
        enabled[0] = info.infoButton.isEnabled();
        dialog.close();
      });
      dialog.open(session);
      assertEquals(1, answered.size());
      assertTrue(enabled[0]);
      // The info panel holds the goods with code 801 written at the start.
      assertEquals(801, info.getGoods().gds_code);
    } finally {
      owner.dispose();
    }
  }
}
