/*
 * Builds the settings menu from administrator, global-settings, initial-registration and
 * label-design groups, and holds the handlers their buttons name. Every handler goes through
 * runChecked, so each screen needs root mode, and the boolean it passes decides whether an active
 * staff member is also required. The code-initialisation and import handlers pass false, letting
 * them run with no active staff, while the rest pass true. rootConfig also leaves root mode before
 * asking for it again.
 */
package com.cm55.gs.term.swt;

import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.rewards.RewardsSettingPanel.RewardsSettingDialog;
import com.cm55.gs.swt.goods.discontinued.GoodsCodeInitPanel;
import com.cm55.gs.swt.group.GroupImporter;
import com.cm55.gs.swt.person.PersonImport;
import com.cm55.gs.swt.inventory.InventoryPriceUpdater;
import com.cm55.gs.swt.inventory.InventorySettingPanel.InventorySettingDialog;
import com.cm55.gs.swt.label.labeleditor.CustomerLabelEditor.CustomerLabelEditorPage;
import com.cm55.gs.swt.label.labeleditor.GoodsLabelEditor.GoodsLabelEditorPage;
import com.cm55.gs.swt.label.labeleditor.LendingLabelEditor.LendingLabelEditorHolder;
import com.cm55.gs.swt.setting.InstoreJanSettingPanel.InstoreJanSettingDialog;
import com.cm55.gs.swt.settings.CompanyInfoPanel.CompanyInfoDialog;
import com.cm55.gs.swt.staff.RootConfigDialog;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.gs.swt.settings3.SysConfigPanel.SysConfigDialog;
import com.cm55.gs.swt.tax.ConsumptionTaxPage.ConsumptionTaxPanelFactory;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;

public class SettingsMenu extends TermMenu {

  /**
   * The initial-registration group mixes the four handlers that skip the staff check with
   * forceInventoryPrice, which still requires an active staff member.
   */
  SettingsMenu() {
    super("設定",
      new Item2[] {
      new TextItem(null, "管理者",
        new ItemList(new Item2[] {
          new UDButton(null, "管理者設定", "rootConfig")})),
      new TextItem(null, "全体設定",
        new ItemList(new Item2[] {
          new UDButton(null, "会社情報", "companyData"),
          new UDButton(null, "消費税", "consumptionTax"),          
          new UDButton(null, "内部JAN", "instoreJan"),
          new UDButton(null, "在庫管理", "inventorySetting"),
          new UDButton(null, "ﾎﾟｲﾝﾄ設定", "rewardsSetting")
        })),
      new TextItem(null, "初期登録",
        new ItemList(new Item2[] {
          new UDButton(null, "商品ｺｰﾄﾞ初期値", "goodsCodeInit"),
          new LabelItem(null, ""),
          new UDButton(null, "顧客ｺｰﾄﾞ初期値", "customerCodeInit"),
          new UDButton(null, "個人ｲﾝﾎﾟｰﾄ", "personAppendImport"),
          new UDButton(null, "ｸﾞﾙｰﾌﾟｲﾝﾎﾟｰﾄ", "groupAppendImport"),
          new LabelItem(null, ""),
          new UDButton(null, "在庫金額強制", "forceInventoryPrice")})),
      new TextItem(null, "デザイン",
        new ItemList(new Item2[] {
          new UDButton(null, "商品ラベル", "goodsLabel"),
          new UDButton(null, "顧客ラベル", "customerLabel"),
          new UDButton(null, "貸出品ラベル", "lendingLabel")}))
      }
    );
  }

  /**
   * 管理者設定
   * @param e
   */
  @MethodAnnotation()
  public void rootConfig(SelectionEvent e) {
    // exitRootMode runs before the enterRootMode call inside runChecked, so the administrator
    // dialog opens only when that later call returns true.
    StaffManager.exitRootMode();
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        // A static call that takes the shell and session directly instead of going through a
        // dialog instance.
        RootConfigDialog.showRootConfig(shell, conn);
      }
    });
  }

  @MethodAnnotation()
  public void sysConfig(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new SysConfigDialog(shell).showDialog(conn);
      }
    });
  }

  @MethodAnnotation()
  public void companyData(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new CompanyInfoDialog(shell).show(conn);
      }
    });
  }

  @MethodAnnotation()
  public void consumptionTax(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new ConsumptionTaxPanelFactory(shell).show(conn);
      }
    });
  }


  @MethodAnnotation()
  public void instoreJan(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new InstoreJanSettingDialog(shell).show(conn);
      }
    });
  }
  
  @MethodAnnotation()
  public void inventorySetting(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new InventorySettingDialog(shell).show(conn);
      }
    });
  }

  @MethodAnnotation()
  public void rewardsSetting(SelectionEvent e) {
    runChecked(true, new DbAction() {
      @Override
      public void perform(Session session) {
        // showFor gets null as its second argument, as registerHeadFoot does in RegisterMenu.
        new RewardsSettingDialog(shell).showFor(session, null);
      }
    });
  }

  /**
   * 商品コード初期設定
   * @param e
   */
  @MethodAnnotation()
  public void goodsCodeInit(SelectionEvent e) {
    // Passing false skips hasActiveStaff, so this dialog opens even while no staff member is
    // active.
    runChecked(false, new DbAction() {
      public void perform(Session conn) {
        new GoodsCodeInitPanel.GoodsCodeDialog(shell).showDialog(conn);
      }
    });
  }

  /**
   * 顧客コード初期設定
   * @param e
   */
  @MethodAnnotation()
  public void customerCodeInit(SelectionEvent e) {
    // Also passes false, so it runs without an active staff member.
    runChecked(false, new DbAction() {
      public void perform(Session conn) {
        new com.cm55.gs.swt.customer.CustomerCodeInitPanel.InitialValueDialog(shell).showDialog(conn);
      }
    });
  }

  @MethodAnnotation()
  public void personAppendImport(SelectionEvent e) {
    runChecked(false, new DbAction() {
      public void perform(Session conn) {
        // The static import routines take the shell and session directly, and like the
        // code-initialisation handlers they skip the staff check.
        PersonImport.runImport(shell, conn);
      }
    });
  }
  
  @MethodAnnotation()
  public void groupAppendImport(SelectionEvent e) {
    runChecked(false, new DbAction() {
      public void perform(Session conn) {
        GroupImporter.importGroups(shell, conn);
      }
    });
  }
  
  /**
   * 在庫金額の強制更新
   * @param e
   */
  @MethodAnnotation()
  public void forceInventoryPrice(SelectionEvent e) {
    // Unlike its neighbours in the initial-registration group, this passes true, so it stops with
    // a notice if no staff member is active.
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        InventoryPriceUpdater.forceUpdate(shell, session);
      }
    });
  }

  @MethodAnnotation()
  public void goodsLabel(SelectionEvent e) {
    // The three label editors open the same way on the managed session, and a throw from show is
    // recorded and rolled back by runInSession.
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new GoodsLabelEditorPage(shell).show(session);
      }
    });
  }

  @MethodAnnotation()
  public void customerLabel(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new CustomerLabelEditorPage(shell).show(session);
      }
    });
  }
  
  @MethodAnnotation()
  public void lendingLabel(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new LendingLabelEditorHolder(shell).show(session);
      }
    });
  }
  
}
