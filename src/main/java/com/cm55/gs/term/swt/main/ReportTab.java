/*
 * Defines the report tab. Every function uses Permission.ROOT and passes true, so runDbAction asks
 * for root mode and then checks for active staff before the window opens. Most functions build a
 * dialog or factory on the shared shell and hand it the session through initSession; the bargain
 * summary instead opens its window with open. Four sales summaries come from modelSumFunc,
 * differing only in the SumTable built from the session and in the help page path. The constructor
 * arranges the actions into seven groups.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.bl.sales.BargainGoodsSummary;
import com.cm55.gs.bl.sales.HourlySalesReport;
import com.cm55.gs.bl.sales.StaffSalesSummary;
import com.cm55.gs.bl.sales.SumTable;
import com.cm55.gs.bl.sales.TerminalSummary;
import com.cm55.gs.bl.sales.WeekdaySalesSummary;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.db.main.MenuAction;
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
import com.cm55.gs.term.swt.DbAction;

import java.util.function.Function;

/**
 * 集計タブ。仕入・在庫金額・売上の集計とグラフ設定。
 */
public class ReportTab extends MainTab {

  public static MenuAction buyingCountFunc = new NamedFunc("buyingCount", "仕入集計", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      // Passing true adds the active-staff check after root mode has been entered.
      runDbAction(true, new DbAction() {
        public void perform(Session conn) {
          CountingPanel.CountingPanelEntry dialog = new CountingPanel.CountingPanelEntry(
              ShellHolder.shell);
          // runDbAction commits and closes the session once initSession returns.
          dialog.initSession(conn);
        }
      });
    }
  };

  public static MenuAction inventorySum2Func = new NamedFunc("inventorySum2", "在庫金額", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        @Override
        public void perform(Session session) {
          InventorySumPanel.InventorySumDialog dialog = new InventorySumPanel.InventorySumDialog(ShellHolder.shell);
          dialog.initSession(session);
        }
      });
    }
  };

  public static MenuAction invTransitionFunc = new NamedFunc("invTransition", "金額遷移", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        @Override
        public void perform(Session session) {
          InventoryTransitionPanel.InventoryTransitionDialog dialog = new InventoryTransitionPanel.InventoryTransitionDialog(
              ShellHolder.shell);
          dialog.initSession(session);
        }
      });
    }
  };

  /**
   * Shares its display title with goodsClassTreeSalesSumFunc below. Only the name differs, and the
   * two sit in different groups.
   */
  public static MenuAction goodsClassTreeQuantitySumFunc = new NamedFunc("goodsClassTreeQuantitySum", "商品分類別", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        @Override
        public void perform(Session session) {
          GoodsSalesQtySum.GoodsSalesQtySumFactory dialog = new GoodsSalesQtySum.GoodsSalesQtySumFactory(ShellHolder.shell);
          dialog.initSession(session);
        }
      });
    }
  };

  public static MenuAction goodsClassTreeSalesSumFunc = new NamedFunc("goodsClassTreeSalesSum", "商品分類別", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        @Override
        public void perform(Session session) {
          GoodsSalesSum.GoodsSalesSumFactory dialog = new GoodsSalesSum.GoodsSalesSumFactory(ShellHolder.shell);
          dialog.initSession(session);
        }
      });
    }
  };

  public static MenuAction customerClassTreeSalesSumFunc = new NamedFunc("customerClassTreeSalesSum", "顧客分類別", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        @Override
        public void perform(Session session) {
          CustomerSalesSum.CustomerSalesSumFactory dialog = new CustomerSalesSum.CustomerSalesSumFactory(
              ShellHolder.shell);
          dialog.initSession(session);
        }
      });
    }
  };

  /**
   * Static fields initialize in textual order. modelSumFunc reads no static field, so calling it
   * here before its declaration works. TerminalSummary::new is applied to the session only when
   * the function runs.
   */
  public static MenuAction terminalSalesSumFunc = modelSumFunc("terminalSalesSum", "端末別",
      TerminalSummary::new, "window/counting/TerminalSalesSum.html");

  public static MenuAction hourSalesSumFunc = modelSumFunc("hourSalesSum", "時間帯別",
      HourlySalesReport::new, "window/counting/HourSalesSum.html");

  public static MenuAction youbiSalesSumFunc = modelSumFunc("youbiSalesSum", "曜日別",
      WeekdaySalesSummary::new, "window/counting/YoubiSalesSum.html");

  public static MenuAction staffCategorySalesSumFunc = modelSumFunc("staffCategorySalesSum", "ｽﾀｯﾌ･区分別",
      StaffSalesSummary::new, "window/counting/StaffCategorySalesSum.html");

  /**
   * セッションから作る集計を窓に出す機能。helpはその集計のヘルプページ（ヘルプのルートからの相対パス）。
   */
  private static MenuAction modelSumFunc(String name, String title, Function<Session, SumTable> summary, String help) {
    return new NamedFunc(name, title, MenuAction.Permission.ROOT) {
      @Override
      public void execute() {
        runDbAction(true, new DbAction() {
          @Override
          public void perform(Session session) {
            ModelSumPanel.ModelSumWindow dialog = new ModelSumPanel.ModelSumWindow(
                ShellHolder.shell, summary.apply(session)) {
              @Override
              public boolean openHelp() {
                return new HelpPage(help).show();
              }
            };
            // Unlike bargainSalesSumFunc, this window receives the session through initSession.
            dialog.initSession(session);
          }
        });
      }
    };
  }

  public static MenuAction bargainSalesSumFunc = new NamedFunc("bargainSalesSum", "特売別", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {

        public void perform(Session session) {
          // The window takes its summary in the constructor and opens it with open, so the same
          // session is passed twice, once as the session and once inside BargainGoodsSummary.
          ModelSumPanel.ModelSumWindow dialog = new ModelSumPanel.ModelSumWindow(ShellHolder.shell, new BargainGoodsSummary(session));
          dialog.open(session);
        }
      });
    }
  };

  public static MenuAction achievePredictionFunc = new NamedFunc("achievePrediction", "実績・予測", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          AchievePrediction.AchievePredictionFactory dialog = new AchievePrediction.AchievePredictionFactory(
              ShellHolder.shell);
          dialog.initSession(session);
        }
      });
    }
  };

  public static MenuAction chartSettingFunc = new NamedFunc("chartSetting", "グラフ設定", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        @Override
        public void perform(Session conn) {
          ChartSettingPanel.Dialog dialog = new ChartSettingPanel.Dialog(ShellHolder.shell);
          dialog.initSession(conn);
        }
      });
    }
  };

  ReportTab() {
    title = "集計";
    // Seven groups in display order. Separators divide the entries in the inventory group and the
    // first sales group, and the four modelSumFunc actions fill the second sales group.
    setGroups(new FuncGroup[] {
      new FuncGroup("仕入集計",
        new FuncHolder("仕入集計", buyingCountFunc)),
      new FuncGroup("在庫集計",
        new FuncHolder("在庫金額", inventorySum2Func),
        new FuncSeparator(),
        new FuncHolder("金額遷移", invTransitionFunc)),
      new FuncGroup("販売数量",
        new FuncHolder("商品分類別", goodsClassTreeQuantitySumFunc)),
      new FuncGroup("売上集計1",
        new FuncHolder("商品分類別", goodsClassTreeSalesSumFunc),
        new FuncSeparator(),
        new FuncHolder("顧客分類別", customerClassTreeSalesSumFunc),
        new FuncSeparator(),
        new FuncHolder("特売別", bargainSalesSumFunc)),
      new FuncGroup("売上集計2",
        new FuncHolder("曜日別", youbiSalesSumFunc),
        new FuncHolder("時間帯別", hourSalesSumFunc),
        new FuncHolder("ｽﾀｯﾌ･区分別", staffCategorySalesSumFunc),
        new FuncHolder("端末別", terminalSalesSumFunc)),
      new FuncGroup("実績・予測",
        new FuncHolder("実績・予測", achievePredictionFunc)),
      new FuncGroup("端末設定",
        new FuncHolder("グラフ設定", chartSettingFunc))
    });
  }
}
