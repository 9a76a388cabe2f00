/*
 * Builds the sales main tab. The constructor titles it and lays out six groups of FuncHolder
 * entries. Each entry refers to a public static NamedFunc whose execute runs an anonymous DbAction
 * through runDbAction with the flag true, opening a window or dialog with ShellHolder.shell and
 * the supplied Session. Five actions also override isEnabled to return SysConfig.isAvailable for
 * one SysFunction: CREDIT_SALE for the two debt-note actions, LENDING for the two lending actions
 * and REPAIR_TRUST for the trust history. Every action requires Permission.ROOT except the trade
 * list.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.SysConfig;
import com.cm55.gs.SysFunction;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.db.main.MenuAction;
import com.cm55.gs.db.main.MenuAction.Permission;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.CustTradeSettingPanel;
import com.cm55.gs.swt.customer.SalesCategoryPanel;
import com.cm55.gs.swt.customer.debtnote.BinderListPanel.BinderListPanelFactory;
import com.cm55.gs.swt.customer.debtnote.DebtNotePrefPage.DebtNotePrefDialog;
import com.cm55.gs.swt.customer.repairtrust.RepairTrustListPanel.RepairTrustListTab;
import com.cm55.gs.swt.customer.trade.TradeFixWindow;
import com.cm55.gs.swt.customer.trade.TradeListPanel2;
import com.cm55.gs.term.swt.DbAction;

public class SalesTab extends MainTab {
  
  /**
   * The first group and its only holder carry the same label text. The last group mixes
   * conditions: the two entries before its separator depend on LENDING and the one after it on
   * REPAIR_TRUST. In the trade group, the two debt-note entries sit together between separators
   * and share the CREDIT_SALE condition.
   */
  SalesTab() {
    title = "販売";
    setGroups(new FuncGroup[] {
      // 見積・販売
      new FuncGroup("見積・販売",
          new FuncHolder("見積・販売", estimateListItem)
      ),
      new FuncGroup("取引",
        new FuncHolder("取引リスト", customerTradeListItem),
        new FuncSeparator(), 
        new FuncHolder( "請求書設定", customerDebtNotePrefItem),
        new FuncHolder("請求書一覧", customerDebtNoteListItem),
        new FuncSeparator(), 
        new FuncHolder("売掛リスト", allReceivableListItem),
        new FuncSeparator(), 
        new FuncHolder("原価修正", fixTradePriceItem)        
      ),
      new FuncGroup("特売", 
        new FuncHolder("特売設定", bargainSettingListItem)        
      ),
      new FuncGroup("設定",
        new FuncHolder( "販売時設定", customerTradeSettingItem),
        new FuncHolder( "販売区分", salesCategoryListItem)
      ),
      new FuncGroup( "抽出",
        new FuncHolder("取引抽出", customerTradeExtractItem)
      ),
      new FuncGroup("貸出・預かり",
        new FuncHolder( "貸出品登録",  lendInventoryListItem ),
        new FuncHolder("貸出履歴",  lendingHistoryItem),
        new FuncSeparator(), 
        new FuncHolder("預かり履歴",  repairTrustListItem)
      )
    });
  }
  
  /**
   * Refers to EstimateListWindow by its fully qualified name rather than an import, and passes the
   * session to its open.
   */
  public static MenuAction estimateListItem = new NamedFunc("estimateList",
    "見積作成・販売", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session session) {
            new com.cm55.gs.swt.estimate.list.EstimateListWindow(ShellHolder.shell).open(session);
          }
        });
      }
    };

  /**
   * The only action in this tab with Permission.NONE; all the others use ROOT.
   */
  public static MenuAction customerTradeListItem = new NamedFunc("customerTradeList",    
    "顧客取引リスト", Permission.NONE) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session session) {
            new TradeListPanel2.TradeListWindow(ShellHolder.shell).open(session);
          } 
        });
      }
    };
    
  /**
   * One of the two actions whose isEnabled depends on the credit-sale function. The dialog is
   * created only when execute runs.
   */
  public static MenuAction customerDebtNotePrefItem = new NamedFunc("customerDebtNotePref", 
    "顧客請求書設定", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session session) {
            new DebtNotePrefDialog(ShellHolder.shell).open(session);          
          }
        });  
      }
      // Reads SysConfig on every call and caches nothing, so a configuration change shows the next
      // time this is asked.
      public boolean isEnabled() {
        return SysConfig.isAvailable(SysFunction.CREDIT_SALE);
      }
    };
    
  /**
   * Uses the same condition as the settings action above, so both debt-note entries change state
   * together.
   */
  public static MenuAction customerDebtNoteListItem = new NamedFunc( "customerDebtNoteList", 
    "顧客請求書リスト", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session session) {
            new BinderListPanelFactory(ShellHolder.shell).open(session);          
          }
        });  
      }
      public boolean isEnabled() {
        return SysConfig.isAvailable(SysFunction.CREDIT_SALE);
      }
    };
  
  /**
   * Opens the nested StatusTab class of AllReceivable, named in full, with the session.
   */
  public static MenuAction allReceivableListItem = new NamedFunc( "allReceivableList",    
    "顧客売掛リスト", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session session) {
            new com.cm55.gs.swt.customer.receipt.AllReceivable.StatusTab(ShellHolder.shell).open(session);
          }
        });
      }
    };
  
  /**
   * Last entry of the trade group, after a separator. It opens the cost-fix dialog.
   */
  public static MenuAction fixTradePriceItem = new NamedFunc("fixTradePrice", 
    "販売原価修正", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session session) {
            new TradeFixWindow.FixWindowDialog(ShellHolder.shell).open(session);          
          }
        });  
      }
    };
    
  /**
   * The sole entry of the bargain group.
   */
  public static MenuAction bargainSettingListItem =
    new NamedFunc("bargainSettingList", "特売設定リスト", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session session) {
            new com.cm55.gs.swt.bargain.BargainListPanel.BargainListWindow(ShellHolder.shell).open(session);          
          }
        });
      }
    };
    
  public static MenuAction customerTradeSettingItem =
    new NamedFunc("customerTradeSetting", "販売時設定", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          // @Override here only asks the compiler to check that perform matches DbAction. Actions
          // without it behave the same at run time.
          @Override
          public void perform(Session session) {
            new CustTradeSettingPanel.TradeSettingWindow(ShellHolder.shell).open(session);
          }
        });
      }
    };
    
  public static MenuAction salesCategoryListItem = new NamedFunc("salesCategoryList",
    "販売区分リスト", Permission.ROOT) {    
      public void execute() {
        runDbAction(true, new DbAction() {
          @Override
          public void perform(Session session) {
            new SalesCategoryPanel.SalesCategoryDialog(ShellHolder.shell).open(session);          
          }
        });
      }
    };

  /**
   * The sole entry of the extraction group.
   */
  public static MenuAction customerTradeExtractItem = new NamedFunc("customerTradeExtract",    
    "顧客取引抽出", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            // The true flag is passed to TradeAnalysisDialog as shown here.
            new com.cm55.gs.swt.customer.trade.TradeAnalysisPanel.TradeAnalysisDialog(ShellHolder.shell, true).open(conn);
          }
        });        
      }
    };

  public static MenuAction lendInventoryListItem = new NamedFunc("lendInventoryList",
    "貸出品登録リスト", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            new com.cm55.gs.swt.lending.inventory.LendInventoryDialog(ShellHolder.shell).open(conn);
          }
        });
      }
      // Ties the lending inventory entry to the LENDING function, the same check used by the
      // lending history action.
      public boolean isEnabled() {
        return SysConfig.isAvailable(SysFunction.LENDING);
      }
    };
    
  public static MenuAction lendingHistoryItem = new NamedFunc("lendingHistory",
    "貸出履歴", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            new com.cm55.gs.swt.lending.history.LendingListWindow(ShellHolder.shell).open(conn);
          }
        });        
      }
      // Same check as the inventory action, so both lending entries follow one setting.
      public boolean isEnabled() {
        return SysConfig.isAvailable(SysFunction.LENDING);
      }
    };

  public static MenuAction repairTrustListItem = new NamedFunc("repairTrustList",
    "預かり履歴", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            new RepairTrustListTab(ShellHolder.shell).open(conn);
          }
        });
      }
      // The only action gated by REPAIR_TRUST. It is read fresh on each call, like the other
      // isEnabled overrides.
      public boolean isEnabled() {
        return SysConfig.isAvailable(SysFunction.REPAIR_TRUST);
      }
    };
        
}
