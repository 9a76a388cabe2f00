/*
 * Builds the purchasing (仕入) terminal menu from six TextItem groups and provides the handlers
 * their buttons name. The groups cover ordering, return requests, order history, purchases,
 * payables, and incoming goods with return shipping. Each handler passes a DbAction to runChecked
 * or runInSession, and that action's perform opens a window with the inherited shell and the
 * supplied Session. cashPurchase is the one handler with two steps: it selects a supplier first,
 * then opens the purchase window for that supplier. No entry depends on SysConfig.
 */
package com.cm55.gs.term.swt;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.select.SupplierSelectDialog;
import com.cm55.gs.swt.supplier.returns.shipping.ReturnShippingWindow;
import com.cm55.gs.swt.supplier.returns.history.ReturnHistoryWindow;
import com.cm55.gs.swt.supplier.returns.reason.ReturnReasonWindow;
import com.cm55.gs.swt.supplier.buying.BuyingCheckWindow;
import com.cm55.gs.swt.supplier.buying.BuyingCountWindow;
import com.cm55.gs.swt.supplier.buying.BuyingListPanel;
import com.cm55.gs.swt.supplier.buying.PriceDiff;
import com.cm55.gs.swt.supplier.buying.SupplierBuyingPanel.CashPurchase;
import com.cm55.gs.swt.supplier.debt.note.SupplierDebtNoteWindow;
import com.cm55.gs.swt.supplier.incoming.IncomingListWindow;
import com.cm55.gs.swt.supplier.incoming.IncomingSettingPanel;
import com.cm55.gs.swt.supplier.incoming.OrderedUndoneList;
import com.cm55.gs.swt.supplier.incoming.UndoneIncomingList;
import com.cm55.gs.swt.supplier.order.OrderCondPanel;
import com.cm55.gs.swt.supplier.order.OrderKindPanel;
import com.cm55.gs.swt.supplier.order.SupplierOrderPanel;
import com.cm55.gs.swt.customer.order.allocation.CustSuppOrderWindow;
import com.cm55.gs.swt.supplier.orderedit.ReceiptSearchPanel;
import com.cm55.gs.swt.supplier.orderedit.SupplierOrderHistory;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;

public class PurchaseMenu extends TermMenu {
  
  PurchaseMenu() {
    // Group order in the super call and button order in each ItemList are fixed here. The handler
    // names are plain strings, so a mismatch with a method below is not caught at compile time.
    super("仕入",
        new TextItem(null,"発注",new ItemList(
            new UDButton(null,"発注種類","suppOrderKind"),
            new LabelItem(null,""),
            new UDButton(null,"発注処理","suppTradePlan"),
            new LabelItem(null,""),
            new UDButton(null,"単品発注","suppFreeOrder"),
            new LabelItem(null,""),
            new UDButton(null,"客注振分","custSuppOrder")
        )),
        new TextItem(null, "返品申請", new ItemList(
              new UDButton(null,"返品理由", "suppReturnReason"), 
              new UDButton(null,"入力・履歴", "suppReturnHistory"))),
        new TextItem(null, "発注履歴", new ItemList(
            new UDButton(null, "発注履歴", "suppOrderHistory"), 
            new UDButton(null, "伝票検索", "suppGroupSelect"),
            new LabelItem(null,""),
            new UDButton(null, "発注済未入荷", "orderedUndone"))), 
        new TextItem(null, "仕入", new ItemList(
            new UDButton(null, "履歴・入力", "buyingInput"), 
            new UDButton(null, "現金仕入", "cashPurchase"), 
            new UDButton(null, "仕入集計", "buyingHistory"),
            new LabelItem(null,""),
            new UDButton(null, "*仕入ﾁｪｯｸ", "buyingCheck"),
            new LabelItem(null,""),
            new UDButton(null,"*仕入済未入荷","buyingUndone")
        )),
        new TextItem(null,"買掛",new ItemList(
            new UDButton(null,"買掛一覧","suppDebtNote"),
            new LabelItem(null,""),
            new UDButton(null,"単価異常","priceDiffList")
        )),
        new TextItem(null, "入荷・返品", new ItemList(
            new UDButton(null, "入荷設定", "incomingSetting"),
            new LabelItem(null, ""),
            new UDButton(null, "*入荷検品", "incomingHistory"),
            new LabelItem(null, ""),  
            new UDButton(null, "*返品発送", "returnShipping"))));
    }
  
  @MethodAnnotation
  public void suppOrderKind(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new OrderKindPanel.OrderKindWindow(shell).open(conn);
      }
    });        
  }

  @MethodAnnotation
  public void suppTradePlan(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new OrderCondPanel.NormalOrderWindow(shell).open(conn);
      }
    });    
  }
  
  @MethodAnnotation
  public void suppFreeOrder(SelectionEvent e) {
    runChecked(true, new DbAction(){
      public void perform(Session conn) {
        // Single-item ordering uses a static entry point, SupplierOrderPanel.openForSupplier,
        // which takes shell and session instead of a constructed window.
        SupplierOrderPanel.openForSupplier(shell, conn);
      }
    });
  }
    
  @MethodAnnotation
  public void custSuppOrder(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        // This window class comes from the customer order allocation package rather than from one
        // of the supplier packages.
        new CustSuppOrderWindow(shell).open(conn);
      }
    });
  }
  
  
    
  @MethodAnnotation
  public void suppOrderHistory(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new SupplierOrderHistory.Factory(shell).open(conn);
      }
    });
  }
  
  @MethodAnnotation
  public void suppGroupSelect(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new ReceiptSearchPanel.ReceiptSearchTab(shell).open(conn);
      }
    });
  }
    
  /**
   * orderedUndone (発注済未入荷) opens OrderedUndoneList under runChecked. The similarly labelled
   * buyingUndone (仕入済未入荷) opens UndoneIncomingList under runInSession instead.
   */
  @MethodAnnotation
  public void orderedUndone(SelectionEvent e1) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new OrderedUndoneList.OrderedUndoneListFactory(shell).open(conn);        
      }
    });
  }
    
  @MethodAnnotation
  public void incomingSetting(SelectionEvent e) {
    runChecked(true, new DbAction() {      
      public void perform(Session conn) {
        new IncomingSettingPanel.SettingWindow(shell).open(conn);
      }
    });
  }

  /**
   * All four starred buttons are served by runInSession: incomingHistory, returnShipping,
   * buyingCheck and buyingUndone. Every other handler in this class uses runChecked.
   */
  @MethodAnnotation
  public void incomingHistory(SelectionEvent e) {
    runInSession(true, new DbAction() {
      public void perform(Session conn) {
        new IncomingListWindow.HistoryWindow(shell).open(conn);
      }
    });
  }

  @MethodAnnotation
  public void returnShipping(SelectionEvent e) {
    runInSession(true, new DbAction() {
      public void perform(Session conn) {
        new ReturnShippingWindow(shell).open(conn);
      }
    });
  }
  
  @MethodAnnotation
  public void buyingInput(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new BuyingListPanel.BuyingListWrapper(shell).open(conn);
      }
    });
  }
     
  /**
   * The button labelled 現金仕入 lands here. It first asks for a supplier through a selection dialog,
   * which is given two identical title strings and a prompt.
   */
  @MethodAnnotation
  public void cashPurchase(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        Supplier supplier = new SupplierSelectDialog(shell, "現金仕入先", "現金仕入先", "現金仕入を行う仕入先の選択").select(conn);
        // A null from select ends perform before anything else is opened, so CashPurchase.open is
        // only ever reached with a non-null supplier.
        if (supplier == null) return;
        // The Session that served the selection is passed straight on, so both steps run within a
        // single perform call.
        new CashPurchase(shell).open(conn, supplier);
      }
    });
  }
  
  /**
   * The button labelled 仕入集計 names buyingHistory, but the handler opens BuyingCountWindow. When
   * tracing that button, search for the string rather than the window name.
   */
  @MethodAnnotation
  public void buyingHistory(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new BuyingCountWindow.BuyingCountWindowCreator(shell).open(conn);
      }
    });
  }

  @MethodAnnotation
  public void buyingCheck(SelectionEvent e) {
    runInSession(true, new DbAction() {
      public void perform(Session conn) {
        new BuyingCheckWindow.Launcher(shell).open(conn);
      }
    });    
  }
  
  @MethodAnnotation
  public void buyingUndone(SelectionEvent e) {
    runInSession(true, new DbAction() { 
      public void perform(Session conn) {
        new UndoneIncomingList.UndoneIncomingListFactory(shell).open(conn);
      }
    });
  }
  
  @MethodAnnotation
  public void suppDebtNote(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new SupplierDebtNoteWindow(shell).open(conn);        
      }
    });
  }
  
  @MethodAnnotation
  public void priceDiffList(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new PriceDiff.PriceDiffOpener(shell).open(conn);
      }      
    });
  }
  
  @MethodAnnotation
  public void suppReturnReason(SelectionEvent e) {
    // This one-line anonymous DbAction names its parameter session instead of conn. It follows the
    // same pattern as the longer handlers above.
    runChecked(true, new DbAction() { public void perform(Session session) {
      new ReturnReasonWindow(shell).open(session);
    }});
  }
  
  @MethodAnnotation
  public void suppReturnHistory(SelectionEvent e) {
    runChecked(true, new DbAction() { public void perform(Session session) {
      new ReturnHistoryWindow(shell).open(session);
    }});
  }
}
