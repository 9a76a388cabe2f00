/*
 * Defines the summary menu: seven groups of buttons for purchase counts, inventory value, sales
 * quantity and amount breakdowns, results and prediction, and chart settings, passed with the
 * title to the TermMenu constructor. Each button string names one of the annotated handlers below,
 * and every handler hands a DbAction to runChecked(true, ...). Inside perform, most handlers
 * create a factory or dialog on the menu's shell and call initSession with the supplied Session.
 * The four reports in the second sales group reuse one generic ModelSumWindow, fed a summary model
 * built on the same session and given its own help page.
 */
package com.cm55.gs.term.swt;

import com.cm55.gs.bl.sales.BargainGoodsSummary;
import com.cm55.gs.bl.sales.HourlySalesReport;
import com.cm55.gs.bl.sales.StaffSalesSummary;
import com.cm55.gs.bl.sales.TerminalSummary;
import com.cm55.gs.bl.sales.WeekdaySalesSummary;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.chart.ChartSettingPanel;
import com.cm55.gs.swt.inventory.InventorySumPanel;
import com.cm55.gs.swt.inventory.InventoryTransitionPanel;
import com.cm55.gs.swt.sum.AchievePrediction;
import com.cm55.gs.swt.sum.CustomerSalesSum;
import com.cm55.gs.swt.sum.GoodsSalesQtySum;
import com.cm55.gs.swt.sum.GoodsSalesSum;
import com.cm55.gs.swt.sum.ModelSumPanel;
import com.cm55.gs.swt.supplier.counting.CountingPanel;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;

/**
 * 集計メニュー
 */
public class SummaryMenu extends TermMenu {

  SummaryMenu() {
    super("集計", new Item2[] {

        new TextItem(null, "仕入集計", //
            new ItemList(new Item2[] { //
                new UDButton(null, "仕入集計", "buyingCount") //
            })), //

        new TextItem(null, "在庫集計", //
            new ItemList(new Item2[] { //
                new UDButton(null, "在庫金額", "inventorySum2"), //
                new LabelItem(null, ""), //
                new UDButton(null, "金額遷移", "invTransition"), //
            })), //
        new TextItem(null, "販売数量", //
            new ItemList(new Item2[] { //
                new UDButton(null, "商品分類別", "goodsClassTreeQuantitySum") //
            })), //
        new TextItem(null, "売上集計1", //
            new ItemList(new Item2[] { //
                new UDButton(null, "商品分類別", "goodsClassTreeSalesSum"),
                new LabelItem(null, ""), //
                new UDButton(null, "顧客分類別", "customerClassTreeSalesSum"),
                new LabelItem(null, ""), //
                new UDButton(null, "特売別", "bargainSalesSum") //
            })), //
        new TextItem(null, "売上集計2", //
            new ItemList(new Item2[] { //
                new UDButton(null, "曜日別", "youbiSalesSum"),
                new UDButton(null, "時間帯別", "hourSalesSum"), //
                new UDButton(null, "ｽﾀｯﾌ･区分別", "staffCategorySalesSum"),
                new UDButton(null, "端末別", "terminalSalesSum"), //
            })), //

        new TextItem(null, "実績・予測", //
            new ItemList(new Item2[] { //
                new UDButton(null, "実績・予測", "achievePrediction") //
            })),

        new TextItem(null, "端末設定", //
            new ItemList(new Item2[] { //
                new UDButton(null, "グラフ設定", "chartSetting") //
            })) //
    });
  }

  @MethodAnnotation
  public void buyingCount(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        // CountingPanelEntry is created on the shell and then bound to the session; it is the only
        // entry in the purchase group.
        CountingPanel.CountingPanelEntry dialog = new CountingPanel.CountingPanelEntry(
            shell);
        dialog.initSession(conn);
      }
    });
  }

  @MethodAnnotation
  public void inventorySum2(SelectionEvent e) {
    // The handler name ends in 2, and the button string in the constructor repeats it exactly; the
    // dialog is then built and bound to the session.
    runChecked(true, new DbAction() {
      @Override
      public void perform(Session session) {
        InventorySumPanel.InventorySumDialog dialog = new InventorySumPanel.InventorySumDialog(shell);
        dialog.initSession(session);
      }
    });
  }

  @MethodAnnotation
  public void invTransition(SelectionEvent e) {
    runChecked(true, new DbAction() {
      @Override
      public void perform(Session session) {
        // The value-transition dialog follows the same construct-then-initSession order as the
        // value dialog above.
        InventoryTransitionPanel.InventoryTransitionDialog dialog = new InventoryTransitionPanel.InventoryTransitionDialog(
            shell);
        dialog.initSession(session);
      }
    });
  }

  // 商品分類別数量集計
  @MethodAnnotation
  public void goodsClassTreeQuantitySum(SelectionEvent e) {
    runChecked(true, new DbAction() {
      @Override
      public void perform(Session session) {
        // Quantity breakdown by goods class; its amount counterpart below uses GoodsSalesSum with
        // the same pattern.
        GoodsSalesQtySum.GoodsSalesQtySumFactory dialog = new GoodsSalesQtySum.GoodsSalesQtySumFactory(shell);
        dialog.initSession(session);
      }
    });
  }

  // 商品分類別金額集計
  @MethodAnnotation
  public void goodsClassTreeSalesSum(SelectionEvent e) {
    // Amount breakdown by goods class, paired with the quantity handler above.
    runChecked(true, new DbAction() {
      @Override
      public void perform(Session session) {
        GoodsSalesSum.GoodsSalesSumFactory dialog = new GoodsSalesSum.GoodsSalesSumFactory(shell);
        dialog.initSession(session);
      }
    });
  }

  // 顧客分類別売上集計
  @MethodAnnotation
  public void customerClassTreeSalesSum(SelectionEvent e) {
    runChecked(true, new DbAction() {
      @Override
      public void perform(Session session) {
        // Customer-class sales use their own factory type, bound to the session after
        // construction.
        CustomerSalesSum.CustomerSalesSumFactory dialog = new CustomerSalesSum.CustomerSalesSumFactory(
            shell);
        dialog.initSession(session);
      }
    });
  }

  // 端末別売上集計
  @MethodAnnotation
  public void terminalSalesSum(SelectionEvent e) {
    runChecked(true, new DbAction() {
      @Override
      public void perform(Session session) {

        // ModelSumWindow is subclassed anonymously only to return this report's help page; the
        // TerminalSummary model is built on the same session that initSession later receives, so
        // both read through one Session.
        ModelSumPanel.ModelSumWindow dialog = new ModelSumPanel.ModelSumWindow(
            shell, new TerminalSummary(session)) {
          @Override
          protected HelpPage helpPage() {
            return new HelpPage("window/counting/TerminalSalesSum.html");
          }
        };

        dialog.initSession(session);
      }
    });
  }

  // 時間帯別売上集計
  @MethodAnnotation
  public void hourSalesSum(SelectionEvent e) {
    runChecked(true, new DbAction() {
      @Override
      public void perform(Session session) {

        // Same generic window as the terminal report, differing only in the HourlySalesReport
        // model and the help path it returns.
        ModelSumPanel.ModelSumWindow dialog = new ModelSumPanel.ModelSumWindow(
            shell, new HourlySalesReport(session)) {
          @Override
          protected HelpPage helpPage() {
            return new HelpPage("window/counting/HourSalesSum.html");
          }
        };

        dialog.initSession(session);
      }
    });
  }

  // 曜日別売上
  @MethodAnnotation
  public void youbiSalesSum(SelectionEvent e) {
    runChecked(true, new DbAction() {

      public void perform(Session session) {

        // Weekday breakdown: a WeekdaySalesSummary model with its own help page, then initSession
        // on the shared session.
        ModelSumPanel.ModelSumWindow dialog = new ModelSumPanel.ModelSumWindow(
            shell, new WeekdaySalesSummary(session)) {
          @Override
          protected HelpPage helpPage() {
            return new HelpPage("window/counting/YoubiSalesSum.html");
          }
        };

        dialog.initSession(session);
      }
    });
  }

  // ｽﾀｯﾌ区分別集計
  @MethodAnnotation
  public void staffCategorySalesSum(SelectionEvent e) {
    runChecked(true, new DbAction() {
      @Override
      public void perform(Session session) {
        // Staff and category breakdown built the same way; the path returned here decides which
        // page this window's helpPage points to.
        ModelSumPanel.ModelSumWindow dialog = new ModelSumPanel.ModelSumWindow(
            shell, new StaffSalesSummary(session)) {
          @Override
          protected HelpPage helpPage() {
            return new HelpPage("window/counting/StaffCategorySalesSum.html");
          }
        };

        dialog.initSession(session);
      }
    });
  }

  // 特売売上
  @MethodAnnotation
  public void bargainSalesSum(SelectionEvent e) {
    runChecked(true, new DbAction() {

      public void perform(Session session) {
        // The window takes its summary in the constructor and opens it with open, so the same
        // session is passed twice, once as the session and once inside BargainGoodsSummary.
        ModelSumPanel.ModelSumWindow dialog = new ModelSumPanel.ModelSumWindow(shell, new BargainGoodsSummary(session));
        // Unlike the four breakdown windows, no helpPage override is given here, so this window
        // uses whatever ModelSumWindow itself returns.
        dialog.open(session);
      }
    });
  }  
  
  // 実績・予測
  @MethodAnnotation
  public void achievePrediction(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        // Results and prediction open through a factory bound with initSession, the only entry in
        // its group.
        AchievePrediction.AchievePredictionFactory dialog = new AchievePrediction.AchievePredictionFactory(
            shell);
        dialog.initSession(session);
      }
    });
  }  
  
  // グラフ設定
  @MethodAnnotation
  public void chartSetting(SelectionEvent e) {
    runChecked(true, new DbAction() {
      @Override
      public void perform(Session conn) {
        // Chart settings sit under the terminal-settings group but still run through runChecked
        // with a session, like the reports.
        ChartSettingPanel.Dialog dialog = new ChartSettingPanel.Dialog(shell);
        dialog.initSession(conn);
      }
    });
  }
  
}
