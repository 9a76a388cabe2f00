/*
 * Builds the register menu from four button groups and holds the handlers those buttons name. Most
 * handlers go through runChecked, which requires root mode and an active staff member before
 * opening a window on a managed Session. The two history screens whose labels begin with an
 * asterisk call runInSession directly and skip the root-mode step. The register button is handled
 * on its own: it checks staff, an optional register password and a staff choice on a short-lived
 * session, then shows the frame kept by frameHolder.
 */
package com.cm55.gs.term.swt;

import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.Preference;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.ReturnReasonPanel.ReturnReasonDialog;
import com.cm55.gs.swt.dialog.frame.FrameFactory;
import com.cm55.gs.swt.register.DeviceSelectPanel.DeviceSelectDialog;
import com.cm55.gs.swt.register.HeadFootPanel.HeadFootDialog;
import com.cm55.gs.swt.register.RegisterFrame;
import com.cm55.gs.swt.register.RegisterKeyPanel.RegisterKeyDialog;
import com.cm55.gs.swt.register.payment.ActivityHistoryPanel.HistoryDialog;
import com.cm55.gs.swt.register.payment.ActivityKindPanel.KindDialog;
import com.cm55.gs.swt.register.payment.RegisterHistory.HistoryFactory;
import com.cm55.gs.swt.register.payment.ReportHistory.ReportHistoryFactory;
import com.cm55.gs.swt.register.setting.RegisterSettingPanel.Dialog;
import com.cm55.gs.swt.register2.InterimGoodsWindow.InterimGoodsWindowFactory;
import com.cm55.gs.swt.register2.TempPriceWindow.TempPriceWindowFactory;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;

public class RegisterMenu extends TermMenu {
  private static final Logger logger = LogFactory2.getLogger(RegisterMenu.class);

  RegisterMenu() {
    super("レジスター",
      new Item2[] {
      new TextItem(null, "レジスター", 
        new ItemList(new Item2[] {
          new UDButton(null, "レジスター", "register"),
          new LabelItem(null, ""),
          new UDButton(null, "*入出金履歴", "activityHist"),
          new UDButton(null, "*売掛入金履歴", "creditRecHist"),
          new UDButton(null, "レジ集計履歴", "regiReportHist")
          })
      ),
      new TextItem(null, "全店設定", 
        new ItemList(new Item2[] {
          new UDButton(null, "キー割当て", "registerKeyConfig"),
          new LabelItem(null, ""),
          new UDButton(null, "ﾍｯﾀﾞ･ﾌｯﾀ", "registerHeadFoot"),
          new LabelItem(null, ""),
          new UDButton(null, "入出金種別", "registerActKind"),
          new UDButton(null, "返品理由", "returnReason")
        })
      ),
      new TextItem(null, "端末設定", 
          new ItemList(new Item2[] {
            new UDButton(null, "レジ画面設定","registerSetting"),
            new UDButton(null, "機器設定","registerDevice")
          })
          ),
      new TextItem(null, "簡易変更", 
          new ItemList(new Item2[] {
            new UDButton(null, "簡易JAN登録", "registerBarcode"),
            new UDButton(null, "単価変更履歴", "registerPrice")
          })
          )
      }
    );
  }
  
  /** レジ画面のフレームを保持する */
  protected FrameFactory<RegisterFrame> frameHolder = new FrameFactory<RegisterFrame>() {
    // Factory hook that builds a new RegisterFrame on each call; register() reaches this holder
    // only after all of its checks pass.
    @Override
    protected RegisterFrame createFrame() {
      if (logger.isTraceEnabled()) logger.trace("registerFraneHolder#createFrame");
      return new RegisterFrame();
    }
  };

  /**
   * Unlike the other handlers, this one opens its session here instead of through runInSession. It
   * never commits and never calls lockAll, and it closes the session before the frame is shown, so
   * the frame is not given that session.
   */
  @MethodAnnotation()
  public void register(SelectionEvent e) {  
    if (logger.isTraceEnabled()) logger.trace("register()");
    Session session = AppConfig.server.getDatabase().getSession();
    try {
      // A return inside the try still closes the session through finally, but it skips showFrame.
      if (!hasActiveStaff(session)) return;

      // 管理者モードでない場合には、一般用パスワードチェックを行う
      if (!StaffManager.isRootMode()) {
        // The expected password is read from the RootConfig preference, and a null
        // registerPassword means the user is never prompted.
        Preference.RootConfig rootConfig = Preference.getPreference(session, Preference.RootConfig.class, true);
        if (rootConfig.registerPassword != null) {          
          String password;
          // Prompts again until the entry equals registerPassword exactly under String.equals, so
          // a wrong entry reopens the prompt, while a null result ends the handler without showing
          // the frame.
          do {
            password = InputDialog.promptPassword(shell, "レジスターパスワード", "レジスターパスワードを入力してください");
            if (password == null) return;
          } while(!password.equals(rootConfig.registerPassword));
        }
      }
      
      // レジ画面に入りたいstaffを選び、レジ画面に入る
      if (StaffManager.chooseStaff(shell,session)==null) return;
    } finally {
      // Closed without commit or lockAll, unlike the sessions managed by runInSession.
      session.close();
    }
    if (logger.isTraceEnabled()) logger.trace("invoking registerFrameHolder.showFrame()");
    // Reached only when active staff exist, any required password matched and a staff member was
    // chosen.
    frameHolder.showFrame();
  }
  
  @MethodAnnotation()
  public void activityHist(SelectionEvent e) {
    // As with creditRecHist, this calls runInSession directly, so no root mode is requested,
    // although active staff are still checked.
    runInSession(true, new DbAction() {
      public void perform(Session conn) {
        new HistoryDialog(shell).show(conn);
      }
    });
  }
  
  @MethodAnnotation()
  public void creditRecHist(SelectionEvent e) {
    runInSession(true, new DbAction() {
      public void perform(Session conn) {
        new HistoryFactory(shell).show(conn);
      }
    });
  }
  

  @MethodAnnotation()
  public void regiReportHist(SelectionEvent e) {
    // From here on every handler uses runChecked, so root mode must be entered before the window
    // opens.
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new ReportHistoryFactory(shell).show(conn);      
      }
    });
  }
  
  /**
   * レジキー割り当て
   * @param e
   */
  @MethodAnnotation()
  public void registerKeyConfig(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new RegisterKeyDialog(shell).show(conn);
      }
    });
  }
  
  @MethodAnnotation()
  public void registerHeadFoot(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        // showFor takes null as its second argument, while most dialogs here take only the
        // session.
        new HeadFootDialog(shell).showFor(conn,null);
      }
    });
  }

  @MethodAnnotation()
  public void registerActKind(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new KindDialog(shell).show(conn);
      }
    });
  }
  
  @MethodAnnotation()
  public void returnReason(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new ReturnReasonDialog(shell).show(conn);
      }
    });
  }

  /** 簡易JAN登録 */
  @MethodAnnotation()
  public void registerBarcode(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new InterimGoodsWindowFactory(shell).show(conn);
      }
    });    
  }

  
  /** 仮単価登録 */
  @MethodAnnotation()
  public void registerPrice(SelectionEvent e) {
      runChecked(true, new DbAction() {
        public void perform(Session conn) {
          new TempPriceWindowFactory(shell).show(conn);
        }
      });    
  }
    
  /** レジ設定変更 */
  @MethodAnnotation()
  public void registerSetting(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        // Dialog here is the nested class of RegisterSettingPanel imported above, not an SWT
        // Dialog.
        new Dialog(shell).showDialog(conn);
      }
    });
  }
  
  /** レジ機器設定 */
  @MethodAnnotation()
  public void registerDevice(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new DeviceSelectDialog(shell).showDialog(conn);
      }
    });
  }
}
