/*
 * Supplies the administrator settings tab: static MenuAction objects, each with Permission.ROOT,
 * that open company, tax, JAN, inventory, point, label-design and zip-code screens or run import
 * and update jobs, and a constructor that groups them into four labelled groups. Each action wraps
 * its work in a DbAction passed to runWithSession, which hands it a Session. Most actions pass
 * true as the first argument, while the code-initial-value and import actions pass false. The
 * constructor refers to actions declared after it, which works because all static fields are
 * initialized when the class loads, before any instance is built.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.db.main.MenuAction;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.CustomerCodeInitPanel;
import com.cm55.gs.swt.customer.rewards.RewardsSettingPanel;
import com.cm55.gs.swt.group.GroupImporter;
import com.cm55.gs.swt.inventory.InventoryPriceUpdater;
import com.cm55.gs.swt.inventory.InventorySettingPanel;
import com.cm55.gs.swt.goods.discontinued.GoodsCodeInitPanel;
import com.cm55.gs.swt.label.labeleditor.CustomerLabelEditor;
import com.cm55.gs.swt.label.labeleditor.GoodsLabelEditor;
import com.cm55.gs.swt.label.labeleditor.LendingLabelEditor;
import com.cm55.gs.swt.person.PersonImport;
import com.cm55.gs.swt.settings.CompanyInfoPanel;
import com.cm55.gs.swt.setting.InstoreJanSettingPanel;
import com.cm55.gs.swt.staff.RootConfigDialog;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.gs.swt.tax.ConsumptionTaxPage;
import com.cm55.gs.swt.zipcode.ZipCodeListWindow;
import com.cm55.gs.term.swt.DbAction;

/**
 * 管理者設定タブ
 */
public class SettingTab extends MainTab {

  /**
   * The only action here that does work before runWithSession. It leaves root mode first, so root
   * mode is already exited even if the dialog that follows is never shown.
   */
  public static MenuAction rootConfigFunc = new NamedFunc("rootConfig", "管理者設定", MenuAction.Permission.ROOT) {
    public void execute() {

      // StaffManagerからroot modeを抜けさせる
      StaffManager.exitRootMode();
      // 管理者管理画面を開く
      runWithSession(true, new DbAction() {
        public void perform(Session conn) {
          RootConfigDialog.showRootConfig(mainFrame.shell, conn);
        }});
      }
  };

  public static MenuAction companyDataFunc = new NamedFunc("companyData", "自社情報", MenuAction.Permission.ROOT) {
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new CompanyInfoPanel.CompanyInfoDialog(mainFrame.shell).show(session);
        }});
    }
  };

  public static MenuAction consumptionTaxFunc = new NamedFunc("consumptionTax", "消費税設定", MenuAction.Permission.ROOT) {
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new ConsumptionTaxPage.ConsumptionTaxPanelFactory(mainFrame.shell).show(session);
        }});
    }
  };

  public static MenuAction instoreJanFunc = new NamedFunc("instoreJan", "インストアJAN設定", MenuAction.Permission.ROOT) {
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new InstoreJanSettingPanel.InstoreJanSettingDialog(mainFrame.shell).show(session);
        }});
    }
  };

  public static MenuAction inventorySettingFunc = new NamedFunc("inventorySetting", "在庫管理設定", MenuAction.Permission.ROOT) {
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new InventorySettingPanel.InventorySettingDialog(mainFrame.shell).show(session);
        }});
    }
  };

  public static MenuAction rewardsSettingFunc = new NamedFunc("rewardsSetting", "ポイント設定", MenuAction.Permission.ROOT) {
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          // Opened with showWith and a null second argument, unlike the show(session) calls used
          // elsewhere.
          new RewardsSettingPanel.RewardsSettingDialog(mainFrame.shell).showWith(session, null);
        }});
    }
  };

  public static MenuAction goodsCodeInitFunc = new NamedFunc("goodsCodeInit", "商品コード初期値", MenuAction.Permission.ROOT) {
    public void execute() {
      // This action and the customer-code and two import actions below are the only ones in this
      // class that pass false to runWithSession.
      runWithSession(false, new DbAction() {
        public void perform(Session session) {
          new GoodsCodeInitPanel.GoodsCodeDialog(mainFrame.shell).showDialog(session);
        }});
    }
  };

  // 顧客データコードの初期値
  public static MenuAction customerCodeInitFunc = new NamedFunc("customerCodeInit", "顧客コード初期値", MenuAction.Permission.ROOT) {
    public void execute() {
      runWithSession(false, new DbAction() {
        public void perform(Session session) {
          new CustomerCodeInitPanel.InitialValueDialog(mainFrame.shell).open(session);
        }});
    }
  };
  
  public static MenuAction personAppendImportFunc = new NamedFunc("personAppendImport","個人インポート", MenuAction.Permission.ROOT) {
    public void execute() {
      runWithSession(false, new DbAction() {
        public void perform(Session session) {
          // Runs through a static helper given the shell and session, not through a dialog object;
          // the group import and forced inventory update below do the same.
          PersonImport.runImport(mainFrame.shell, session);
        }});
    }
  };
  
  public static MenuAction groupAppendImportFunc = new NamedFunc("groupAppendImport","グループインポート", MenuAction.Permission.ROOT) {
    public void execute() {
      runWithSession(false, new DbAction() {
        public void perform(Session session) {
          GroupImporter.importGroups(mainFrame.shell, session);
        }});
    }
  };

  /** 在庫金額強制 */
  public static MenuAction forceInventoryPriceFunc = new NamedFunc("forceInventoryPrice", "在庫金額強制", MenuAction.Permission.ROOT) {
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          // Despite its name, passed true like the dialog actions, not false like the imports.
          InventoryPriceUpdater.forceUpdate(mainFrame.shell, session);
        }});
    }
  };
  
  /** コンストラクタ */
  SettingTab() {
    // The caption is set first, then the groups. zipCodeListFunc and the three label actions used
    // below are declared later in the class but are already initialized here, because static
    // initialization completes before the constructor runs.
    title = "設定";
    // Group order and holder order fix the layout. The holders for rootConfigFunc and
    // companyDataFunc are given a null label, unlike every other holder here. Separators in 初期登録
    // set apart the goods-code value and the forced inventory update.
    setGroups(new FuncGroup[] {

        new FuncGroup("管理者", new FuncHolder(null, rootConfigFunc)),

        new FuncGroup("全体設定", new FuncHolder(null, companyDataFunc), new FuncHolder("消費税",
            consumptionTaxFunc), new FuncHolder("郵便番号簿", zipCodeListFunc), new FuncHolder(
            "ｲﾝｽﾄｱJAN", instoreJanFunc), new FuncHolder("在庫管理", inventorySettingFunc),
            new FuncHolder("ﾎﾟｲﾝﾄ設定", rewardsSettingFunc)),

        new FuncGroup("初期登録", new FuncHolder("商品ｺｰﾄﾞ初期値", goodsCodeInitFunc), new FuncSeparator(),
            new FuncHolder("顧客ｺｰﾄﾞ初期値", customerCodeInitFunc),new FuncHolder("個人ｲﾝﾎﾟｰﾄ", personAppendImportFunc),new FuncHolder("ｸﾞﾙｰﾌﾟｲﾝﾎﾟｰﾄ", groupAppendImportFunc),
            new FuncSeparator(), new FuncHolder("在庫金額強制", forceInventoryPriceFunc)),

        new FuncGroup("デザイン", new FuncHolder("商品ラベル", goodsLabelDesignFunc), new FuncHolder(
            "顧客ラベル", customerLabelDesignFunc), new FuncHolder("貸出品ラベル",
            lendingLabelDesignFunc)),
    });

  }

  /** 商品ラベル設定 */
  public static MenuAction goodsLabelDesignFunc = new NamedFunc("goodsLabelDesign","商品ラベルデザイン",MenuAction.Permission.ROOT) {
    // The three label-design actions differ only in the editor class they open with the session.
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new GoodsLabelEditor.GoodsLabelEditorPage(mainFrame.shell).show(session);
        }});
    }
  };
    
  /** 顧客ラベル設定 */

  public static MenuAction customerLabelDesignFunc = new NamedFunc("customerLabelDesign","顧客ラベルデザイン",MenuAction.Permission.ROOT) {
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new CustomerLabelEditor.CustomerLabelEditorPage(mainFrame.shell).show(session);
        }});
    }
  };
  
  /**
   * Uses a Holder type from LendingLabelEditor, while the goods and customer editors use Page
   * types.
   */
  public static MenuAction lendingLabelDesignFunc = new NamedFunc("lendingLabelDesign","貸出品ラベルデザイン", MenuAction.Permission.ROOT) {
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new LendingLabelEditor.LendingLabelEditorHolder(mainFrame.shell).show(session);
        }});
    }
  };

  /** 郵便番号リスト */
  public static MenuAction zipCodeListFunc = new NamedFunc("zipCodeList", "郵便番号簿", MenuAction.Permission.ROOT) {
    // Declared last, yet placed in the 全体設定 group, where it appears between the tax and in-store
    // JAN entries.
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          // Opens a SaveZipCodeJob built on the shell with the session, in the same open(session)
          // form used by the dialog actions.
          new ZipCodeListWindow.SaveZipCodeJob(mainFrame.shell).open(session);
        }});
    }
  };

}
