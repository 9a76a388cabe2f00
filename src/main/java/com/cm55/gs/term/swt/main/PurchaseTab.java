/*
 * Builds the purchasing tab of the main menu. Static menu actions cover supplier ordering,
 * returns, order history, purchases, accounts payable and incoming goods, and the constructor
 * arranges them into six titled groups. Each action's execute calls runWithSession with true and a
 * DbAction, and perform opens one window or dialog parented on mainWindow.shell with the Session
 * it receives. Cash purchase is the one two-step action: it asks for a supplier first and opens
 * its window only when one is chosen. Most actions use Permission.ROOT, but the buying check list,
 * purchased-but-not-received list, incoming history and return shipping use Permission.NONE.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.db.main.MenuAction;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.order.allocation.CustSuppOrderWindow;
import com.cm55.gs.swt.select.SupplierSelectDialog;
import com.cm55.gs.swt.supplier.buying.PriceDiff;
import com.cm55.gs.swt.supplier.buying.SupplierBuyingPanel.CashPurchase;
import com.cm55.gs.swt.supplier.buying.BuyingCheckWindow;
import com.cm55.gs.swt.supplier.buying.BuyingCountWindow.BuyingCountWindowCreator;
import com.cm55.gs.swt.supplier.buying.BuyingListPanel.BuyingListWrapper;
import com.cm55.gs.swt.supplier.debt.note.SupplierDebtNoteWindow;
import com.cm55.gs.swt.supplier.incoming.IncomingSettingPanel;
import com.cm55.gs.swt.supplier.incoming.OrderedUndoneList;
import com.cm55.gs.swt.supplier.incoming.UndoneIncomingList;
import com.cm55.gs.swt.supplier.incoming.IncomingListWindow.HistoryWindow;
import com.cm55.gs.swt.supplier.order.SupplierOrderPanel;
import com.cm55.gs.swt.supplier.order.OrderKindPanel.OrderKindWindow;
import com.cm55.gs.swt.supplier.order.OrderCondPanel.NormalOrderWindow;
import com.cm55.gs.swt.supplier.orderedit.SupplierOrderHistory;
import com.cm55.gs.swt.supplier.orderedit.ReceiptSearchPanel.ReceiptSearchTab;
import com.cm55.gs.swt.supplier.returns.history.ReturnHistoryWindow;
import com.cm55.gs.swt.supplier.returns.reason.ReturnReasonWindow;
import com.cm55.gs.swt.supplier.returns.shipping.ReturnShippingWindow;
import com.cm55.gs.term.swt.DbAction;

public class PurchaseTab extends MainTab {

  /**
   * Static, so each action object exists once for the class and is shared by every PurchaseTab and
   * by any code referencing the public field.
   */
  public static MenuAction orderKindItem = new NamedFunc("supplierOrderKind", "仕入先発注種類", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new OrderKindWindow(mainWindow.shell).open(session);
        }
      });
    }
  };
  public static MenuAction normalOrderItem = new NamedFunc("supplierNormalOrder", "仕入先通常発注", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          // The window is held in a local only to call open, which gives the same effect as the
          // one-expression form used by the other actions.
          NormalOrderWindow window = new NormalOrderWindow(mainWindow.shell);
          window.open(session);
        }
      });
    }
  };

  public static MenuAction freeOrderItem = new NamedFunc("supplierFreeOrder", "仕入先単品発注", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          // Unlike the other actions, this one delegates to a static helper on SupplierOrderPanel
          // that receives both the shell and the session instead of constructing a window here.
          SupplierOrderPanel.openForSupplier(mainWindow.shell, session);
        }
      });
    }
  };

  /**
   * The window comes from the customer-order allocation package, yet it is reached from the
   * purchase tab's ordering group under the label 客注振分.
   */
  public static MenuAction customerOrderItem = new NamedFunc("customerSupplierOrder", "客注発注", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new CustSuppOrderWindow(mainWindow.shell).open(session);
        }
      });
    }
  };

  public static MenuAction returnReasonItem = new NamedFunc("supplierReturnReason", "仕入先返品理由", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new ReturnReasonWindow(mainWindow.shell).open(session);
        }
      });
    }
  };
  /**
   * Placed in the 返品申請 group under the label 入力・履歴, so one window serves as the entry point for
   * both labelled uses.
   */
  public static MenuAction returnHistoryItem = new NamedFunc("supplierReturnHistory", "仕入先返品入力・履歴", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new ReturnHistoryWindow(mainWindow.shell).open(session);
        }
      });
    }
  };

  public static MenuAction orderHistoryItem = new NamedFunc("supplierOrderHistory", "仕入先発注履歴", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new SupplierOrderHistory.Factory(mainWindow.shell).open(session);
        }
      });
    }
  };
  public static MenuAction orderGroupSearchItem = new NamedFunc("suppOrderGroupSearch", "仕入先発注伝票検索", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new ReceiptSearchTab(mainWindow.shell).open(session);
        }
      });
    }
  };
  public static MenuAction orderedUndoneItem = new NamedFunc("suppOrderedUndoneList", "発注済未入荷一覧", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new OrderedUndoneList.OrderedUndoneListFactory(mainWindow.shell).open(session);
        }
      });
    }
  };

  public static MenuAction buyingInputItem = new NamedFunc("supplierBuyingInput", "仕入履歴・入力", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new BuyingListWrapper(mainWindow.shell).open(session);
        }
      });
    }
  };

  public static MenuAction cashPurchaseItem = new NamedFunc("cashPurchase", "現金仕入", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          // The selection dialog is given a title, a label and a prompt. select runs with the same
          // session that is later passed to the cash purchase window.
          Supplier selected = new SupplierSelectDialog(mainWindow.shell, "現金仕入先", "現金仕入先", "現金仕入を行う仕入先の選択"
          ).select(session);
          // A null result means no supplier was chosen. Returning here skips creating
          // CashPurchase, whose open call needs the selected supplier.
          if (selected == null) return;
          new CashPurchase(mainWindow.shell).open(session, selected);
        }
      });
    }
  };

  public static MenuAction buyingHistoryItem = new NamedFunc("supplierBuyingHistory", "仕入集計", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new BuyingCountWindowCreator(mainWindow.shell).open(session);
        }
      });
    }
  };
  /**
   * Uses Permission.NONE rather than the ROOT used by most items. buyingUndoneItem,
   * incomingHistoryItem and returnShippingItem do the same, and changing the level affects only
   * the action it is written on.
   */
  public static MenuAction buyingCheckItem = new NamedFunc("supplierBuyingCheck", "仕入チェックリスト", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new BuyingCheckWindow.Launcher(mainWindow.shell).open(session);
        }
      });
    }
  };
    public static MenuAction buyingUndoneItem = new NamedFunc("supplierBuyingUndone", "仕入済未入荷一覧", MenuAction.Permission.NONE) {
      @Override
      public void execute() {
        runWithSession(true, new DbAction() {
          public void perform(Session session) {
            new UndoneIncomingList.UndoneIncomingListFactory(mainWindow.shell).open(session);
          }
        });
      }
    };
  public static MenuAction debtNoteItem = new NamedFunc("supplierDebtNote", "仕入先買掛一覧", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new SupplierDebtNoteWindow(mainWindow.shell).open(session);
        }
      });
    }
  };
  /**
   * Opens through the PriceDiffOpener nested in PriceDiff, and follows the same shell-then-session
   * pattern as the window constructors.
   */
  public static MenuAction priceDiffItem = new NamedFunc("supplierPriceDiffList", "仕入先単価異常リスト", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new PriceDiff.PriceDiffOpener(mainWindow.shell).open(session);
        }
      });
    }
  };

  public static MenuAction incomingSettingItem = new NamedFunc("incomingSetting", "入荷設定", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new IncomingSettingPanel.SettingWindow(mainWindow.shell).open(session);
        }
      });
    }
  };
  /**
   * Listed in the 入荷・返品 group under the label 入荷検品 rather than its own display name.
   */
  public static MenuAction incomingHistoryItem  = new NamedFunc("incomingHistory", "入荷入力・履歴", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new HistoryWindow(mainWindow.shell).open(session);
        }
      });
    }
  };
  public static MenuAction returnShippingItem = new NamedFunc("supplierReturnShipping", "仕入先返品発送", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new ReturnShippingWindow(mainWindow.shell).open(session);
        }
      });
    }
  };

  /**
   * Static initialisers run when the class loads, so every action referenced below is set before
   * the groups are built. Each FuncHolder pairs a label with an action, and FuncSeparator entries
   * split a group into sub-sections.
   */
  PurchaseTab() {
    title = "仕入";
    // cashPurchaseItem and buyingHistoryItem are the only holders given a null label. Every other
    // holder passes a short label string that can differ from the action's own display name.
    setGroups(new FuncGroup[] {
      new FuncGroup("発注",
        new FuncHolder("発注種類", orderKindItem),
        new FuncSeparator(),
        new FuncHolder("発注処理", normalOrderItem),
        new FuncSeparator(),
        new FuncHolder("単品発注", freeOrderItem),
        new FuncSeparator(),
        new FuncHolder("客注振分", customerOrderItem)
      ),
      new FuncGroup("返品申請",
          new FuncHolder("返品理由", returnReasonItem),
          new FuncHolder("入力・履歴", returnHistoryItem)
      ),
      new FuncGroup("発注履歴",
          new FuncHolder("発注履歴", orderHistoryItem),
          new FuncHolder("伝票検索", orderGroupSearchItem),
          new FuncSeparator(),
          new FuncHolder("発注済未入荷", orderedUndoneItem)
      ),
      new FuncGroup("仕入",
          new FuncHolder("履歴・入力", buyingInputItem),
          new FuncHolder( null, cashPurchaseItem),
          new FuncHolder( null, buyingHistoryItem),
          new FuncSeparator(),
          new FuncHolder("仕入ﾁｪｯｸ", buyingCheckItem),
          new FuncHolder("仕入済未入荷", buyingUndoneItem)
      ),
      new FuncGroup("買掛",
          new FuncHolder("買掛一覧", debtNoteItem),
          new FuncSeparator(),
          new FuncHolder("単価異常", priceDiffItem)
      ),
      new FuncGroup("入荷・返品",
          new FuncHolder("入荷設定", incomingSettingItem),
          new FuncSeparator(),
          new FuncHolder("入荷検品", incomingHistoryItem),
          new FuncSeparator(),
          new FuncHolder("返品発送", returnShippingItem)
      )
    });
  }

}
