/*
 * Builds the stock tab of the main window from sixteen static MenuAction objects, one per stock
 * function, and a constructor that places those same objects into six titled groups separated by
 * FuncSeparator entries. Every execute() hands a DbAction to runDbAction(true, ...). The action's
 * perform() receives a Session, builds that function's window on ShellHolder.shell and then feeds
 * it the session, usually through initSession(session). The shell is read only when perform()
 * runs, so ShellHolder.shell must be assigned before a function is executed, not before this class
 * loads. Three functions (fillUpGet, fillUpMove, limitCheck) use Permission.NONE; the other
 * thirteen use Permission.ROOT.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.SysConfig;
import com.cm55.gs.SysFunction;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.db.main.MenuAction;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.goods.breakup.SetBreakupPanel;
import com.cm55.gs.swt.inventory.DepotPanel;
import com.cm55.gs.swt.inventory.FillUpMovePanel;
import com.cm55.gs.swt.inventory.FillUpPanel;
import com.cm55.gs.swt.inventory.GoodsLocationPanel;
import com.cm55.gs.swt.inventory.InventoryDiffWindow;
import com.cm55.gs.swt.inventory.LimitCheckPanel;
import com.cm55.gs.swt.inventory.MismatchedInventoryWindow;
import com.cm55.gs.swt.inventory.MoveHistoryPanel;
import com.cm55.gs.swt.inventory.StockAllocPanel;
import com.cm55.gs.swt.inventory.StockUnderflowPanel;
import com.cm55.gs.swt.inventory.loss.LossCountingPanel;
import com.cm55.gs.swt.inventory.loss.LossHistoryPanel;
import com.cm55.gs.swt.inventory.loss.LossReasonPanel;
import com.cm55.gs.swt.stocktake.StocktakeLauncher;
import com.cm55.gs.swt.stocktake.StocktakeRawDataPanel;
import com.cm55.gs.term.swt.DbAction;

/**
 * 在庫タブ。デポ、在庫数、補充、棚卸、引当、ロスの機能。
 */
public class StockTab extends MainTab {

  /**
   * Each function is a static field, so it is created once when the class initializes and the same
   * object is shared by every StockTab and by any code that reads StockTab.depotMasterFunc
   * directly; the display name given here matches the label of its FuncHolder in the constructor.
   */
  public static MenuAction depotMasterFunc = new NamedFunc("depotMaster", "デポ管理", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          // The window is built against the shared shell first and receives its data only
          // afterwards through initSession, the two-step order every function in this tab follows.
          DepotPanel.DepotDialog dialog = new DepotPanel.DepotDialog(ShellHolder.shell);
          dialog.initSession(session);
        }
      });
    }
  };

  public static MenuAction inventoryMoveHistFunc = new NamedFunc("inventoryMoveHist", "移動履歴", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        @Override
        public void perform(Session session) {
          // Same pattern as the depot master: the dialog takes only the shell, and the session
          // supplies the movement history afterwards.
          MoveHistoryPanel.MoveHistoryDialog dialog = new MoveHistoryPanel.MoveHistoryDialog(ShellHolder.shell);
          dialog.initSession(session);
        }
      });
    }
  };

  public static MenuAction mismatchedInventoryFunc = new NamedFunc("mismatchedInventory", "在庫数異常", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          // A factory object is built here rather than a dialog, but it is driven the same way,
          // with the shell in the constructor and the session passed afterwards.
          MismatchedInventoryWindow.MismatchedInventoryWindowFactory dialog = new MismatchedInventoryWindow.MismatchedInventoryWindowFactory(
              ShellHolder.shell);
          dialog.initSession(session);
        }
      });
    }
  };

  public static MenuAction invUnderflowFunc = new NamedFunc("invUnderflow", "出庫ｱﾝﾀﾞｰﾌﾛｰ", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          // Built and initialized in one expression; no reference is kept because nothing after
          // initSession needs the creator.
          new StockUnderflowPanel.Creator(ShellHolder.shell).initSession(session);
        }
      });
    }
  };

  public static MenuAction goodsLocationFunc = new NamedFunc("goodsLocation", "現在庫表", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          // The depot list is read from the same session before the dialog exists, because the
          // dialog's constructor needs it as an argument; initSession still follows with that
          // session.
          Depot.DepotStore store = session.getStore(Depot.class);
          GoodsLocationPanel.GoodsLocationDialog dialog = new GoodsLocationPanel.GoodsLocationDialog(
              ShellHolder.shell, store.listByServer());
          dialog.initSession(session);
        }
      });
    }
  };

  /**
   * Permission.NONE, unlike the ROOT functions above; fillUpMove and limitCheck share this level.
   */
  public static MenuAction fillUpGetFunc = new NamedFunc("fillUpGet", "補充指示書", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          FillUpPanel.FillUpDialog dialog = new FillUpPanel.FillUpDialog(ShellHolder.shell);
          dialog.initSession(session);
        }
      });
    }
  };

  public static MenuAction fillUpMoveFunc = new NamedFunc("fillUpMove", "履歴・入力", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          FillUpMovePanel.FillUpMoveDialog dialog = new FillUpMovePanel.FillUpMoveDialog(ShellHolder.shell);
          dialog.initSession(session);
        }
      });
    }
  };

  public static MenuAction limitCheckFunc = new NamedFunc("limitCheck", "期限管理", MenuAction.Permission.NONE) {
    /** 期限管理機能が使える場合のみ */
    @Override
    public boolean isEnabled() {
      // Overrides isEnabled so this function depends on the GOODS_LIMIT feature in SysConfig,
      // while every other function in the tab keeps the inherited isEnabled.
      return SysConfig.isAvailable(SysFunction.GOODS_LIMIT);
    }
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          LimitCheckPanel.LimitCheckDialog dialog = new LimitCheckPanel.LimitCheckDialog(ShellHolder.shell);
          dialog.initSession(session);
        }
      });
    }
  };

  public static MenuAction stocktakeFunc = new NamedFunc("stocktake", "棚卸一覧・処理", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {

        // The only function that does not build a window and call initSession itself; it passes
        // both the shell and the session to the static StocktakeLauncher.show.
        public void perform(Session session) {
          /**
           * 棚卸メイン画面に移行する処理
           * */
          StocktakeLauncher.show(ShellHolder.shell, session);

        }
      });
    }
  };

  public static MenuAction stocktakeRaw2Func = new NamedFunc("stocktakeRaw2", "棚卸生ﾃﾞｰﾀ", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          StocktakeRawDataPanel.StocktakeRawDataWindow dialog = new StocktakeRawDataPanel.StocktakeRawDataWindow(
              ShellHolder.shell);
          dialog.initSession(session);
        }
      });
    }
  };

  public static MenuAction inventoryDifferenceFunc = new NamedFunc("inventoryDifference", "差異チェック", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {

        public void perform(Session session) {
          InventoryDiffWindow.InventoryDiffWindowFactory dialog = new InventoryDiffWindow.InventoryDiffWindowFactory(
              ShellHolder.shell);
          dialog.initSession(session);
        }
      });
    }
  };

  public static MenuAction setRelationFunc = new NamedFunc("setRelation", "セット結合・分割", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          // The set combine and split screen is reached through a factory that receives the shell
          // first and the session afterwards.
          SetBreakupPanel.Factory dialog = new SetBreakupPanel.Factory(ShellHolder.shell);
          dialog.initSession(session);
        }
      });
    }
  };

  public static MenuAction stockAllocListFunc = new NamedFunc("stockAllocList", "引当一覧", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        @Override
        public void perform(Session session) {
          // Opens the allocation list, the only entry of the 引当 group.
          StockAllocPanel.StockAllocDialog dialog = new StockAllocPanel.StockAllocDialog(ShellHolder.shell);
          dialog.initSession(session);
        }
      });
    }
  };

  public static MenuAction lossReasonFunc = new NamedFunc("lossReason", "ロス理由", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {

        public void perform(Session session) {

          // The loss reason, loss history and loss counting functions all follow the
          // shell-then-session order; all three are placed in the ロス group.
          LossReasonPanel.LossReasonDialog dialog = new LossReasonPanel.LossReasonDialog(ShellHolder.shell);
          dialog.initSession(session);
        }
      });
    }
  };

  public static MenuAction lossHistoryFunc = new NamedFunc("lossHistory", "ロス履歴", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {

        public void perform(Session session) {

          LossHistoryPanel.LossHistoryDialog dialog = new LossHistoryPanel.LossHistoryDialog(ShellHolder.shell);
          dialog.initSession(session);
        }
      });
    }
  };

  public static MenuAction lossCountingFunc = new NamedFunc("lossCounting", "ロス集計", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          LossCountingPanel.LossCountingDialog dialog = new LossCountingPanel.LossCountingDialog(ShellHolder.shell);
          dialog.initSession(session);
        }
      });
    }
  };

  /**
   * Package-private, so only classes in this package can create the tab; it only sets state
   * inherited from MainTab and creates no windows.
   */
  StockTab() {
    title = "在庫";
    // Group order sets the order shown: 在庫, 棚卸, 補充・期限, 操作, 引当, ロス. Each FuncHolder label repeats
    // its function's display name, so renaming a function means changing both places.
    setGroups(new FuncGroup[] {
      new FuncGroup("在庫",
        new FuncHolder("デポ管理", depotMasterFunc),
        new FuncSeparator(),
        new FuncHolder("移動履歴", inventoryMoveHistFunc),
        new FuncSeparator(),
        new FuncHolder("在庫数異常", mismatchedInventoryFunc),
        new FuncHolder("出庫ｱﾝﾀﾞｰﾌﾛｰ", invUnderflowFunc),
        new FuncSeparator(),
        new FuncHolder("現在庫表", goodsLocationFunc)),
      new FuncGroup("棚卸",
        new FuncHolder("棚卸一覧・処理", stocktakeFunc),
        new FuncSeparator(),
        new FuncHolder("棚卸生ﾃﾞｰﾀ", stocktakeRaw2Func),
        new FuncSeparator(),
        new FuncHolder("差異チェック", inventoryDifferenceFunc)),
      new FuncGroup("補充・期限",
        new FuncHolder("補充指示書", fillUpGetFunc),
        new FuncHolder("履歴・入力", fillUpMoveFunc),
        new FuncSeparator(),
        new FuncHolder("期限管理", limitCheckFunc)),
      new FuncGroup("操作",
        new FuncHolder("セット結合・分割", setRelationFunc),
        new FuncSeparator()),
      new FuncGroup("引当",
        new FuncHolder("引当一覧", stockAllocListFunc)),
      new FuncGroup("ロス",
        new FuncHolder("ロス理由", lossReasonFunc),
        new FuncHolder("ロス履歴", lossHistoryFunc),
        new FuncSeparator(),
        new FuncHolder("ロス集計", lossCountingFunc))
    });
  }
}
