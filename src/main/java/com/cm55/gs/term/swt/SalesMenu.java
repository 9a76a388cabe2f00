/*
 * Builds the sales menu from groups for estimates, trades, bargains, settings, extraction and
 * lending or repair, and holds the handler for each button. Which buttons exist depends on
 * SysConfig feature checks made while the constructor runs. Credit-sale, lending and repair-trust
 * buttons appear only when their SysFunction is available. Every handler opens one window or
 * dialog on the shell through runChecked, except custTradeList, which uses runInSession and so
 * asks for no root mode.
 */
package com.cm55.gs.term.swt;

import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.gs.SysConfig;
import com.cm55.gs.SysFunction;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.bargain.BargainListPanel;
import com.cm55.gs.swt.customer.CustTradeSettingPanel.TradeSettingWindow;
import com.cm55.gs.swt.customer.SalesCategoryPanel.SalesCategoryDialog;
import com.cm55.gs.swt.customer.debtnote.BinderListPanel.BinderListPanelFactory;
import com.cm55.gs.swt.customer.debtnote.DebtNotePrefPage.DebtNotePrefDialog;
import com.cm55.gs.swt.customer.receipt.AllReceivable;
import com.cm55.gs.swt.customer.repairtrust.RepairTrustListPanel.RepairTrustListTab;
import com.cm55.gs.swt.customer.trade.TradeAnalysisPanel;
import com.cm55.gs.swt.customer.trade.TradeFixWindow.FixWindowDialog;
import com.cm55.gs.swt.customer.trade.TradeListPanel2.TradeListWindow;
import com.cm55.gs.swt.estimate.list.EstimateListWindow;
import com.cm55.gs.swt.lending.history.LendingListWindow;
import com.cm55.gs.swt.lending.inventory.LendInventoryDialog;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;

public class SalesMenu extends TermMenu {

  /**
   * An unavailable feature puts null into the item array instead of a button. If neither LENDING
   * nor REPAIR_TRUST is available, the whole lending and repair group is null. If only one is
   * available, the group still holds the label item plus null for each missing button; for
   * example, LENDING without REPAIR_TRUST gives the lendInventory and lending buttons, a label,
   * then null.
   */
  SalesMenu() {
    // The feature checks run once per construction, so the menu reflects availability as it was
    // when the menu was built.
    super("販売",
        new Item2[] {
        new TextItem(null, "見積",
            new ItemList(new Item2[] {new UDButton(null, "見積・販売", "estimateList")})),

        new TextItem(null, "取引", 
            new ItemList(new Item2[] {
                new UDButton(null, "*取引リスト", "custTradeList"),
                new LabelItem(null, ""),
                SysConfig.isAvailable(SysFunction.CREDIT_SALE)?new UDButton(null, "請求書設定", "debtNotePref"):null,
                SysConfig.isAvailable(SysFunction.CREDIT_SALE)?new UDButton(null, "請求書一覧", "debtNoteCreation"):null,
                new LabelItem(null, ""),
                new UDButton(null, "売掛リスト", "allReceivable"),
                new LabelItem(null, ""),
                new UDButton(null, "原価修正", "fixTradePrice")                
                })),
            new TextItem(null, "特売",
                new ItemList(new Item2[] {new UDButton(null, "特売設定", "bargainList")})),
        new TextItem(null, "設定", 
            new ItemList(new Item2[] {
                new UDButton(null, "販売時設定", "custTradeSetting"),
                new UDButton(null, "販売区分", "salesCategory")                
                })),
        new TextItem(null, "抽出", 
            new ItemList(new Item2[] {
                new UDButton(null, "取引抽出", "tradeAnalysis")
                })),
         
         (!SysConfig.isAvailable(SysFunction.LENDING) && !SysConfig.isAvailable(SysFunction.REPAIR_TRUST))?null:
           new TextItem(null, "貸出・預かり", new ItemList(new Item2[] {
               SysConfig.isAvailable(SysFunction.LENDING)?new UDButton(null, "貸出品登録", "lendInventory"):null,
               SysConfig.isAvailable(SysFunction.LENDING)?new UDButton(null, "貸出履歴", "lending"):null,
               new LabelItem(null, ""),
               SysConfig.isAvailable(SysFunction.REPAIR_TRUST)?new UDButton(null, "預かり履歴", "repairTrust"):null}))
        }
      );
  }

  /**
   * 見積リスト
   * @param e
   */
  @MethodAnnotation()
  public void estimateList(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        // runInSession commits once show returns normally and rolls back if it throws, so whatever
        // the window does through this session before returning is either committed together or
        // undone.
        new EstimateListWindow(shell).show(session);
      }
    });
  }

  /**
   * 販売リスト
   * @param e
   */
  @MethodAnnotation()
  public void custTradeList(SelectionEvent e) {
    // Calls runInSession directly, so no root mode is requested, but an active staff member is
    // still required because checkStaff is true.
    runInSession(true, new DbAction() {
      public void perform(Session session) {
        new TradeListWindow(shell).show(session);
      }
    });
  }

  @MethodAnnotation()
  public void bargainList(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new BargainListPanel.BargainListWindow(shell).show(session);
      }
    });
  }

  /**
   * This handler and debtNoteCreation are named only by buttons that exist when CREDIT_SALE is
   * available.
   */
  @MethodAnnotation()
  public void debtNotePref(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new DebtNotePrefDialog(shell).show(session);
      }
    });      
  }
  
  @MethodAnnotation()
  public void debtNoteCreation(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new BinderListPanelFactory(shell).show(session);
      }
    });
  }

  /**
   * 売掛リスト
   * @param e
   */
  @MethodAnnotation()
  public void allReceivable(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new AllReceivable.StatusTab(shell).show(session);
      }
    });
  }
  
  @MethodAnnotation()
  public void fixTradePrice(SelectionEvent e) {    
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new FixWindowDialog(shell).show(session);
      }
    });
  }
  
  @MethodAnnotation()
  public void custTradeSetting(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new TradeSettingWindow(shell).show(session);
      }
    });    
  }
  
  @MethodAnnotation()
  public void salesCategory(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new SalesCategoryDialog(shell).show(session);
      }
    });    
  }
  
  @MethodAnnotation()
  public void tradeAnalysis(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new TradeAnalysisPanel.TradeAnalysisDialog(shell, true).show(conn);
      }
    });
  }

  /**
   * lendInventory and lending are named only by buttons that exist when LENDING is available, and
   * repairTrust only by one that exists when REPAIR_TRUST is available.
   */
  @MethodAnnotation()
  public void lendInventory(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new LendInventoryDialog(shell).show(conn);
      }
    });
  }
  
  /**
   * 貸出リスト
   * @param e
   */
  @MethodAnnotation()
  public void lending(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new LendingListWindow(shell).show(conn);
      }
    });
  }

  /**
   * 預かりリスト
   * @param e
   */
  @MethodAnnotation()
  public void repairTrust(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new RepairTrustListTab(shell).show(conn);
      }
    });
  }
}
