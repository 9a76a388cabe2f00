/*
 * Defines the stock menu: six groups covering stock, stocktaking, fill-up and expiry, set
 * operations, allocation and loss, built once and passed with the title to the TermMenu
 * constructor. Each button's string names one of the annotated handlers below. Most handlers wrap
 * their work in a DbAction given to runChecked(true, ...), while the fill-up and limit handlers
 * use runInSession(true, ...). Inside perform, a handler creates a window or factory on the menu's
 * shell and hands it the same Session through initSession, except stocktake, which delegates to
 * StocktakeLauncher.
 */
package com.cm55.gs.term.swt;

import com.cm55.gs.SysConfig;
import com.cm55.gs.SysFunction;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.goods.breakup.SetBreakupPanel;
import com.cm55.gs.swt.inventory.InventoryDiffWindow;
import com.cm55.gs.swt.inventory.MismatchedInventoryWindow;
import com.cm55.gs.swt.inventory.StockUnderflowPanel;
import com.cm55.gs.swt.stocktake.StocktakeLauncher;
import com.cm55.gs.swt.stocktake.StocktakeRawDataPanel;
import com.cm55.gs.swt.inventory.DepotPanel;
import com.cm55.gs.swt.inventory.FillUpMovePanel;
import com.cm55.gs.swt.inventory.FillUpPanel;
import com.cm55.gs.swt.inventory.GoodsLocationPanel;
import com.cm55.gs.swt.inventory.LimitCheckPanel;
import com.cm55.gs.swt.inventory.MoveHistoryPanel;
import com.cm55.gs.swt.inventory.StockAllocPanel;
import com.cm55.gs.swt.inventory.loss.LossCountingPanel;
import com.cm55.gs.swt.inventory.loss.LossHistoryPanel;
import com.cm55.gs.swt.inventory.loss.LossReasonPanel;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;

/**
 * 在庫メニュー
 */
public class StockMenu extends TermMenu {

  StockMenu() {
    // The item array is evaluated inside the super call, so the goods-limit check in the fill-up
    // group runs once, when the menu is constructed; when that function is unavailable, the array
    // slot holds null instead of a limitCheck button.
    super("在庫", new Item2[] {
      new TextItem(null, "在庫", //
          new ItemList(new Item2[] {
              new UDButton(null, "デポ管理", "depotMaster"), //
              new LabelItem(null, ""), //
              new UDButton(null, "移動履歴", "inventoryMoveHist"), //
              new LabelItem(null, ""), //
              new UDButton(null, "在庫数異常", "mismatchedInventory"), //
              new UDButton(null, "出庫ｱﾝﾀﾞｰﾌﾛｰ", "invUnderflow"),
              new LabelItem(null, ""), //
              new UDButton(null, "現在庫表", "goodsLocation") //
          })),
      new TextItem(null, "棚卸", //
          new ItemList(new Item2[] {
              new UDButton(null, "棚卸一覧・処理", "stocktake"), //
              new LabelItem(null, ""), //
              new UDButton(null, "棚卸生ﾃﾞｰﾀ", "stocktakeRaw2"), //
              new LabelItem(null, ""), //
              new UDButton(null, "差異チェック", "inventoryDifference"), //
          })),

      new TextItem(null, "補充・期限", //
          new ItemList(new Item2[] { //
              new UDButton(null, "*補充指示書", "fillUpGet"), //
              new UDButton(null, "*履歴・入力", "fillUpMove"), //
              new LabelItem(null, ""), //
              SysConfig.isAvailable(SysFunction.GOODS_LIMIT)
                  ? new UDButton(null, "*期限管理", "limitCheck")
                  : null //
          })),

      new TextItem(null, "操作", //
          new ItemList(new Item2[] {
              new UDButton(null, "セット結合・分割", "setRelation"), 
              new LabelItem(null, "") 
          })),

      new TextItem(null, "引当", //
          new ItemList(new Item2[] { //
              new UDButton(null, "引当一覧", "stockAllocList"), //
          })), //

      new TextItem(null, "ロス", //
          new ItemList(new Item2[] { //
              new UDButton(null, "ロス理由", "lossReason"), 
              new UDButton(null, "ロス履歴", "lossHistory"), 
              new LabelItem(null, ""), //
              new UDButton(null, "ロス集計", "lossCounting"), //
          })) //

    });
  }

  @MethodAnnotation
  public void depotMaster(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        DepotPanel.DepotDialog dialog = new DepotPanel.DepotDialog(shell);
        dialog.initSession(session);
      }
    });
  }

  @MethodAnnotation
  public void inventoryMoveHist(SelectionEvent e) {
    runChecked(true, new DbAction() {
      @Override
      public void perform(Session session) {
        MoveHistoryPanel.MoveHistoryDialog dialog = new MoveHistoryPanel.MoveHistoryDialog(shell);
        dialog.initSession(session);
      }
    });
  }

  /** 在庫数異常 */
  @MethodAnnotation
  public void mismatchedInventory(SelectionEvent e) {
    // Uses a factory object rather than a dialog class, but binds it to the session the same way,
    // through initSession.
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        MismatchedInventoryWindow.MismatchedInventoryWindowFactory dialog = new MismatchedInventoryWindow.MismatchedInventoryWindowFactory(
            shell);
        dialog.initSession(session);
      }
    });
  }

  /**
   * 出庫アンダーフロー
   */
  @MethodAnnotation
  public void invUnderflow(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        // The Creator is not kept in a variable; initSession is called directly on the new
        // instance, and nothing else here refers to it.
        new StockUnderflowPanel.Creator(shell).initSession(session);
      }
    });
  }

  @MethodAnnotation
  public void goodsLocation(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        // The depot list is read from the same session before the dialog exists, because
        // GoodsLocationDialog takes the result of listByServer as a constructor argument; the
        // dialog is then bound to that session as well.
        Depot.DepotStore store = session.getStore(Depot.class);
        GoodsLocationPanel.GoodsLocationDialog dialog = new GoodsLocationPanel.GoodsLocationDialog(
            shell, store.listByServer());
        dialog.initSession(session);
      }
    });
  }

  @MethodAnnotation
  public void fillUpGet(SelectionEvent e) {
    // This handler, fillUpMove and limitCheck call runInSession rather than runChecked, the helper
    // used by every other handler in this menu.
    runInSession(true, new DbAction() {
      public void perform(Session session) {
        FillUpPanel.FillUpDialog dialog = new FillUpPanel.FillUpDialog(shell);
        dialog.initSession(session);
      }
    });
  }

  @MethodAnnotation
  public void fillUpMove(SelectionEvent e) {
    runInSession(true, new DbAction() {
      public void perform(Session session) {
        FillUpMovePanel.FillUpMoveDialog dialog = new FillUpMovePanel.FillUpMoveDialog(shell);
        dialog.initSession(session);
      }
    });
  }

  /**
   * Its button exists only when SysFunction.GOODS_LIMIT was available as the menu was built.
   */
  @MethodAnnotation
  public void limitCheck(SelectionEvent e) {
    runInSession(true, new DbAction() {
      public void perform(Session session) {
        LimitCheckPanel.LimitCheckDialog dialog = new LimitCheckPanel.LimitCheckDialog(shell);
        dialog.initSession(session);
      }
    });
  }

  @MethodAnnotation
  public void stocktake(SelectionEvent e) {
    runChecked(true, new DbAction() {

      // Hands the whole stocktake screen to StocktakeLauncher.show, passing shell and session
      // together instead of creating a dialog and calling initSession.
      public void perform(Session session) {
        /**
         * 棚卸メイン画面に移行する処理
         * */
        StocktakeLauncher.show(shell, session);

      }
    });
  }

  /**棚卸生ﾃﾞｰﾀ2*/
  @MethodAnnotation
  public void stocktakeRaw2(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        // The raw stocktake data window is constructed on the shell first and only then given the
        // session.
        StocktakeRawDataPanel.StocktakeRawDataWindow dialog = new StocktakeRawDataPanel.StocktakeRawDataWindow(
            shell);
        dialog.initSession(session);
      }
    });
  }

  /** 差異チェック */
  @MethodAnnotation
  public void inventoryDifference(SelectionEvent e) {
    runChecked(true, new DbAction() {

      public void perform(Session session) {
        // The difference check opens through its factory, built on the shell and bound to the
        // session afterwards.
        InventoryDiffWindow.InventoryDiffWindowFactory dialog = new InventoryDiffWindow.InventoryDiffWindowFactory(
            shell);
        dialog.initSession(session);
      }
    });
  }

  @MethodAnnotation
  public void setRelation(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        // The set join and split button opens this factory, bound to the session like the dialogs.
        SetBreakupPanel.Factory dialog = new SetBreakupPanel.Factory(shell);
        dialog.initSession(session);
      }
    });
  }

  @MethodAnnotation
  public void stockAllocList(SelectionEvent e) {
    runChecked(true, new DbAction() {
      @Override
      public void perform(Session session) {
        // Opens the allocation list dialog, the only entry in the allocation group.
        StockAllocPanel.StockAllocDialog dialog = new StockAllocPanel.StockAllocDialog(shell);
        dialog.initSession(session);
      }
    });
  }

  /** ロス理由 */
  @MethodAnnotation
  public void lossReason(SelectionEvent e) {
    // The three loss handlers differ only in which panel's dialog they create; each builds it on
    // the shell and binds it to the runChecked session.
    runChecked(true, new DbAction() {

      public void perform(Session session) {

        LossReasonPanel.LossReasonDialog dialog = new LossReasonPanel.LossReasonDialog(shell);
        dialog.initSession(session);
      }
    });
  }

  /** ロス履歴 */
  @MethodAnnotation
  public void lossHistory(SelectionEvent e) {
    runChecked(true, new DbAction() {

      public void perform(Session session) {

        LossHistoryPanel.LossHistoryDialog dialog = new LossHistoryPanel.LossHistoryDialog(shell);
        dialog.initSession(session);
      }
    });

  }

  /** ロス集計 */
  @MethodAnnotation
  public void lossCounting(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        LossCountingPanel.LossCountingDialog dialog = new LossCountingPanel.LossCountingDialog(shell);
        dialog.initSession(session);
      }
    });
  }
}
