/*
 * Supplies the register tab of the main window: a set of static MenuAction objects, each opening
 * one register-related screen, and a constructor that arranges them into four labelled groups with
 * separators. Almost every action follows the same pattern: it hands runWithSession a DbAction
 * that builds a dialog or window on mainFrame.shell and shows it with the Session it receives. The
 * register action itself is the exception. It opens and closes its own session, runs a permission
 * check, an optional password prompt and a staff choice, and only then shows a single lazily built
 * RegisterFrame held in a static FrameFactory.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.db.main.MenuAction;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.ReturnReasonPanel;
import com.cm55.gs.swt.dialog.frame.FrameFactory;
import com.cm55.gs.swt.register.DeviceSelectPanel;
import com.cm55.gs.swt.register.RegisterFrame;
import com.cm55.gs.swt.register.RegisterKeyPanel;
import com.cm55.gs.swt.register.ReceiptSettingPanel;
import com.cm55.gs.swt.register.payment.ActivityHistoryPanel;
import com.cm55.gs.swt.register.payment.ActivityKindPanel;
import com.cm55.gs.swt.register.payment.RegisterHistory;
import com.cm55.gs.swt.register.payment.ReportHistory;
import com.cm55.gs.swt.register.setting.RegisterSettingPanel;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.gs.swt.register2.InterimGoodsWindow;
import com.cm55.gs.swt.register2.TempPriceWindow;
import com.cm55.gs.term.swt.DbAction;
import com.cm55.ui.InputDialog;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * レジ周りタブ
 */
public class RegisterTab extends MainTab {

  /**
   * Used here only behind isTraceEnabled guards, so the trace strings are not built when tracing
   * is off.
   */
  private static final Logger log = LogFactory2.getLogger(RegisterTab.class);

  /**
   * RegisterFrameを必要になった時に生成して表示する
   */
  private static FrameFactory<RegisterFrame> registerFrameHolder = new FrameFactory<RegisterFrame>() {
    // Returns a fresh RegisterFrame whenever the factory asks for one. Because the holder is
    // static, this one factory serves every RegisterTab instance.
    @Override
    protected RegisterFrame createFrame() {
      if (log.isTraceEnabled()) log.trace("registerFraneHolder#createFrame");
      return new RegisterFrame();
    }
  };
  
  /** レジスター画面 */
  public static MenuAction registerFrame = new NamedFunc("registerFrame", "レジスター", MenuAction.Permission.REGISTER) {
    // Gating runs in a fixed order: permission, then the password when not in root mode, then
    // staff selection. Any refusal or cancel returns early without showing the frame.
    public void execute() {
      if (log.isTraceEnabled()) log.trace("register()");
      // This session is used only for the checks. The finally block closes it on every path,
      // including the early returns inside the try.
      Session session = AppConfig.server.getDatabase().getSession();
      try {
        // Unlike the other actions in this class, this one calls isPermitted itself because it
        // does not go through runWithSession.
        if (!isPermitted(session)) return;
        // 管理者モードではない場合、registerModeにおけるパスワードチェック。
        if (!StaffManager.isRootMode()) {
          // 設定から必要なデータをロード
          Preference.RootConfig config = Preference.getPreference(session, Preference.RootConfig.class, true);
          // パスワードが設定されていた場合、パスワードをチェック
          if (config.registerPassword != null) {
            // The prompt repeats with no attempt limit until the input equals registerPassword
            // exactly. For example, two wrong entries followed by the right one give three prompts
            // and then fall through to staff selection.
            String passwd;
            do {
              // パスワードを入力する
              passwd = InputDialog.promptPassword(mainFrame.shell, "レジスターパスワード", "レジスターパスワードを入力してください");
              // A cancelled prompt yields null. Returning here still closes the session through
              // the finally block, and the frame is never shown.
              if (passwd == null) return; // キャンセルならば終了
            } while (!passwd.equals(config.registerPassword)); // 正しいパスワードならば解除
          }
        }
        // 職員選択ダイアログを開いて、レジスター担当者を選択する
        if (StaffManager.chooseStaff(mainFrame.shell, session) == null) return; // キャンセルなら終了
      }
      finally {
        // The session is closed before showFrame runs, so the frame does not use this session.
        session.close();
      }
      // 表示する
      if (log.isTraceEnabled()) log.trace("invoking registerFrameHolder.showFrame()");
      // Reached only after every gate has passed without a return. The factory builds the frame
      // through createFrame when it needs one.
      registerFrameHolder.showFrame();
    }
  };

  /** レジ入出金履歴 */
  public static MenuAction registerActivityHist = new NamedFunc("registerActivityHist","レジ入出金履歴", MenuAction.Permission.NONE) {
    public void execute() {
      // The pattern shared by the dialog actions: the flag true and a DbAction whose perform
      // receives the Session and passes it to the dialog's show or open method.
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new ActivityHistoryPanel.HistoryDialog(mainFrame.shell).show(session);
        }});
    }
  };

  /** レジ売掛入金履歴 */
  public static MenuAction registerCreditRecHist = new NamedFunc("registerCreditRecHist", "レジ売掛入金履歴", MenuAction.Permission.NONE) {
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new RegisterHistory.HistoryFactory(mainFrame.shell).show(session);
        }});
    }
  };

  /** レジ集計履歴 */
  public static MenuAction registerReportHistory = new NamedFunc("registerReportHistory", "レジ集計履歴", MenuAction.Permission.ROOT) {
    // Carries Permission.ROOT, while the other two history actions in this group use
    // Permission.NONE.
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new ReportHistory.ReportHistoryFactory(mainFrame.shell).show(session);
        }});
    }
  };

  /** レジスターキー割り当て */
  public static MenuAction registerKeyConfig = new NamedFunc("registerKeyConfig", "レジスターキー割り当て", MenuAction.Permission.ROOT) {
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new RegisterKeyPanel.RegisterKeyDialog(mainFrame.shell).show(session);
        }});
    }
  };
  /** レシート設定 */
  public static MenuAction receiptSetting = new NamedFunc("receiptSetting", "レシート設定", MenuAction.Permission.ROOT) {
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          // Receipt settings open with open(session) rather than show(session), as do the screen
          // and device settings below.
          new ReceiptSettingPanel.ReceiptSettingDialog(mainFrame.shell).open(session);
        }});
    }
  };

  /** レジスター入出金種別 */
  public static MenuAction registerActivityKind = new NamedFunc("registerActivityKind", "レジスター入出金種別", MenuAction.Permission.ROOT) {
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new ActivityKindPanel.KindDialog(mainFrame.shell).show(session);
        }});
    }
  };

  /** 顧客返品理由 */
  public static MenuAction customerReturnReason = new NamedFunc("customerReturnReason", "顧客返品理由", MenuAction.Permission.ROOT) {
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new ReturnReasonPanel.ReturnReasonDialog(mainFrame.shell).show(session);
        }});
    }
  };
  
  /** 画面設定 */
  public static MenuAction registerSetting = new NamedFunc("registerSetting", "レジスター画面設定", MenuAction.Permission.ROOT) {
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new RegisterSettingPanel.Dialog(mainFrame.shell).open(session);
        }});
    }
  };
  
  /** 機器設定 */
  public static MenuAction registerDevice = new NamedFunc("registerDevice", "レジスター機器設定", MenuAction.Permission.ROOT) {
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new DeviceSelectPanel.DeviceSelectDialog(mainFrame.shell).open(session);
        }});
    }
  };
  
  /**
   * 簡易JAN設定
   */
  public static MenuAction interimGoodsList = new NamedFunc("interimGoodsList", "管理JAN登録リスト", MenuAction.Permission.ROOT) {
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          // Placed under the label 簡易JAN登録 in the 簡易変更 group, separate from the per-store and
          // per-terminal settings.
          new InterimGoodsWindow.InterimGoodsWindowFactory(mainFrame.shell).show(session);
        }});
    }
  };

  /**
   * レジスター単価変更
   */
  public static MenuAction registerPriceChange = new NamedFunc("registerPriceChange", "レジスター単価変更履歴", MenuAction.Permission.ROOT) {
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new TempPriceWindow.TempPriceWindowFactory(mainFrame.shell).show(session);
        }});
    }
  };

  /** コンストラクタ */
  RegisterTab() {
    // The title is assigned before setGroups, so the tab carries its caption as soon as the groups
    // are set.
    title = "レジスター";
    // The order of the array and of the holders inside each group fixes the layout. A
    // FuncSeparator splits the register action from its histories, and splits key assignment,
    // receipt setting and the kind/reason pair in 全店設定.
    setGroups(new FuncGroup[] {

        new FuncGroup("レジスター",                    // トップ
            new FuncHolder("レジスター", registerFrame),        // レジスター
            new FuncSeparator(),
            new FuncHolder("入出金履歴", registerActivityHist),  // 入出金履歴
            new FuncHolder("売掛入金履歴", registerCreditRecHist),  // 売掛入金履歴
            new FuncHolder("レジ集計履歴", registerReportHistory)
        ),

        new FuncGroup("全店設定",
            new FuncHolder("キー割当て", registerKeyConfig),        // キー割当てダイアログ
            new FuncSeparator(),
            new FuncHolder("レシート設定", receiptSetting),         // レシート設定ダイアログ
            new FuncSeparator(),
            new FuncHolder("入出金種別", registerActivityKind),     // 入出金種別ページ
            new FuncHolder("返品理由", customerReturnReason)          // 顧客返品理由ダイアログ
        ),

        new FuncGroup("端末設定",
            new FuncHolder("レジ画面設定", registerSetting),
            new FuncHolder("機器設定", registerDevice)

        ),

            new FuncGroup("簡易変更",
               new FuncHolder("簡易JAN登録", interimGoodsList),
               new FuncHolder("単価変更履歴", registerPriceChange)
            )
    });
  }
}
