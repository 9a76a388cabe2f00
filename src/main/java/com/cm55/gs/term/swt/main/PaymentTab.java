/*
 * Builds the payment tab of the main menu. Five static menu actions each open one payment-related
 * window or dialog, and the constructor arranges them into a settings group and a payment-schedule
 * group. Every action takes the same path: execute calls runWithSession with true and a DbAction,
 * and perform passes the Session it receives to the open call of a window parented on
 * mainWindow.shell. All five actions are declared with Permission.ROOT.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.db.main.MenuAction;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.payment.PayScheduleWindow;
import com.cm55.gs.swt.customer.payment.PayTableWindow;
import com.cm55.gs.swt.customer.payment.PayCausePanel;
import com.cm55.gs.swt.customer.payment.PayMethodListPanel.PayMethodListDialog;
import com.cm55.gs.swt.supplier.payment.SupplierPaymentPage.SupplierPaymentPageFactory;
import com.cm55.gs.term.swt.DbAction;

public class PaymentTab extends MainTab {

  /**
   * Static, so one action object is shared by every PaymentTab instance and can be referenced
   * through the public field without creating a tab.
   */
  public static MenuAction payCauseItem = new NamedFunc("payCauseList", "支払要因リスト", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      // The dialog is created only inside perform, so it receives the Session that runWithSession
      // hands to the DbAction rather than obtaining one itself.
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new PayCausePanel.PayCauseDialog(mainWindow.shell).open(session);
        }
      });
    }
  };
  public static MenuAction payMethodItem = new NamedFunc("payMethodList", "支払方法リスト", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new PayMethodListDialog(mainWindow.shell).open(session);
        }
      });
    }
  };
  public static MenuAction supplierPayToItem = new NamedFunc("supplierPayToList", "仕入先支払先リスト", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new SupplierPaymentPageFactory(mainWindow.shell).open(session);
        }
      });
    }
  };
  /**
   * This item and executePayItem open through a factory nested in their window class rather than
   * through a dialog constructor. Both still take the shell when built and the session in open.
   */
  public static MenuAction payScheduleItem = new NamedFunc("payScheduleList", "支払予定リスト", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new PayScheduleWindow.PayScheduleFactory(mainWindow.shell).open(session);
        }
      });
    }
  };
  public static MenuAction executePayItem = new NamedFunc("executePay", "支払実行", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new PayTableWindow.PayTableFactory(mainWindow.shell).open(session);
        }
      });
    }
  };

  /**
   * Static fields are initialised when the class loads, before any constructor runs, so every item
   * referenced here is already non-null. Separators split the first group into pay cause versus
   * pay method and supplier pay-to, and the second into schedule versus execution.
   */
  PaymentTab() {
    title = "支払";
    setGroups(new FuncGroup[] {
        new FuncGroup("設定",
          new FuncHolder("支払要因", payCauseItem),
          new FuncSeparator(),
          new FuncHolder("支払方法", payMethodItem),
          new FuncHolder("仕入先支払先", supplierPayToItem)
        ),
        new FuncGroup("支払予定",
          new FuncHolder("支払予定表", payScheduleItem),
          new FuncSeparator(),
          new FuncHolder("支払実行", executePayItem)
        )
    });
  }

}
