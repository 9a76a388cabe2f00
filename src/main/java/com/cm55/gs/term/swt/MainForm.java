/*
 * Builds and shows the client's main SWT window. The constructor sets the Swing look and feel and
 * titles the shell from the license or database owner. It then instantiates the tab pages,
 * dropping those disabled by configuration, hands each page the shell and wraps its item tree in a
 * ControllerItem. A Binder lays out the tabs above a staff/alert/administrator strip and attaches
 * a menu bar whose actions resolve to exit and version here. Closing is vetoed unless ExitGuard
 * allows it. A deferred task prints a startup marker and may show a notice to standalone users.
 */
package com.cm55.gs.term.swt;

import com.cm55.gs.License;
import com.cm55.gs.SysConfig;
import com.cm55.gs.SysFunction;
import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.Preference;
import com.cm55.gs.dev.rp.ReceiptHeadFoot;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.border.BorderFrame;
import com.cm55.gs.swt.SystemInfoDialog;
import com.cm55.gs.swt.dialog.ExitGuard;
import com.cm55.gs.swt.settings2.AlertStatusPanel;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.gs.term.swt.main.MainTabs;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Binder;
import com.cm55.ui.Bind;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.SwtUtils;
import com.cm55.util.ArrayUtil;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.List;

import javax.swing.UIManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Main window of the terminal client.
 */
public class MainForm {

  /**
   * Printed to standard output once the deferred startup task runs, after the constructor has
   * finished.
   */
  public static final String STARTUP_MESSAGE = "*** ClientMainForm Started Up ***";

  public Shell shell;

  protected Display display;

  /**
   * Builds the main window.
   * @param dsp
   */
  public MainForm(Display dsp) {

    // Look and feel      
    {
      String lafClassName = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
      // A failure to set the look and feel is only printed; construction continues with the
      // default.
      try {
        UIManager.setLookAndFeel(lafClassName);
      } catch (Exception e) {
        e.printStackTrace(); 
      }

    }
    display = dsp;

    // Without SWT.RESIZE or SWT.MAX the user cannot resize the window; its size comes from pack()
    // further down.
    shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN);
    // Window title: product name and version, followed by the licensee
    StringBuilder s = new StringBuilder();

    s.append("商品スタッフII 1.26.9.1");
    
    License lic = License.getCurrent();
    // When no current license exists, the database owner name from the server configuration is
    // used instead of the licensee.
    if (lic != null)
      s.append("  "+lic.licensee);
    else
      s.append("  "+AppConfig.server.getDatabase().getOwnerName());
    shell.setText(s.toString());
    shell.setImage(Icons.getImage("logo.gif"));

    Composite content = shell;
    // In debug mode the layout is bound into a bordered child composite instead of the shell
    // itself; the menu bar is still bound onto the shell.
    if (AppConfig.debugEnabled)
      content = BorderFrame.createBorderedComposite(shell);

    shell.addShellListener(new ShellAdapter() {
      public void shellClosed(ShellEvent event) {
        // Setting doit to false cancels the close, so the window stays open whenever ExitGuard
        // refuses.
        if (!canClose()) {
          event.doit = false;
          return;
        }
        closeApplication();
      }
    });

    //
    // Tab pages; null entries are not available in this configuration
    //
    TermMenu[] menus = {

        new AddressBookPage(),

        new GoodsMenu(),

        new PurchaseMenu(),

        new PaymentMenu(),

        new StockMenu(),

        new SalesMenu(),

        SysConfig.isAvailable(SysFunction.REGISTER) ? new RegisterMenu(): null,

        new DeliveryPaymentMenu(),

        new SummaryMenu(),

        new PotMenu(),

        AppConfig.secureMode? null: new ServerMenu(),
        
        new SystemMenu(),

        new SettingsMenu(),

        AppConfig.traceEnabled ? new DeveloperMenu(): null 

    };
    // The loop below dereferences every entry, so the null placeholders for unavailable pages must
    // be removed first.
    menus = ArrayUtil.compact(menus);


    String[] menuNames = new String[menus.length];
    Item2[] menuItems = new Item2[menus.length];

    for (int i = 0; i < menus.length; i++) {
      TermMenu menu = menus[i];
      // The shell must be assigned before any page handler runs, since every handler opens its
      // window on menu.shell.
      menu.shell = shell;
      menuNames[i] = menu.getName();

      Item2 item = menu.buildMenuTree();
      // the page itself handles the events of its items
      item = new ControllerItem(menu, item);
      menuItems[i] = item;
    }

    // Bottom area: staff, server warnings and the administrator button
    MainTabs sub;
    Item2 item = null;

    AlertStatusPanel alertPanel = null;
    StaffManager.StaffPanel discPanel = new StaffManager.StaffPanel();
    alertPanel = new AlertStatusPanel();

    List<Item2> list = new ArrayList();
    
    list.add(new TextItem(null, "スタッフ",discPanel.getPanelItem()));

    // The server-warning panel is left out in secure mode, matching the exclusion of ServerMenu
    // above.
    if(!AppConfig.secureMode)
      list.add(new TextItem(null, "サーバ警告",alertPanel.getPanelItem()));

    item = new BorderAttachments.HorizontalAttachments(null
        , new ItemGroup(list.toArray(new Item2[0]))
        , new TextItem(null, "管理者", new Bind(null, StaffManager.RootModeButton.class))
    );

    item = new ItemList(new Item2[] { item, new LabelItem(null,
        "注意：常にこの画面に戻ってください。入力・編集されたデータはこの画面に戻らないと有効になりません") });

    // Binding with this as controller lets the menu bar's action names exit and version reach the
    // annotated methods of this class.
    Binder b = new Binder();

    // Main tabs above, bottom area below
    b.bind(content, this, new MarginItem(

        new BorderAttachments.VerticalAttachments(null
            , (sub = new MainTabs(shell)).getTabItem()
            , item)));

    // Menu bar
    b.bind(shell, this, new com.cm55.ui.MenuBar(null, new com.cm55.ui.NamedTextAction[] {

        new com.cm55.ui.CascadeMenu(null, "ファイル(&F)", new com.cm55.ui.NamedTextAction[] {

            new com.cm55.ui.TextAction(null, "終了(&X)", "exit")

        }),

        new com.cm55.ui.CascadeMenu(null, "説明(&H)", new com.cm55.ui.NamedTextAction[] {

            new com.cm55.ui.TextAction(null, "バージョン(&V)", "version")
        })

    }));
    // Tabs are initialized only after both bind calls, once the tab item obtained during binding
    // has been laid out.
    sub.initialize();

    if (alertPanel != null)
      alertPanel.bind((Session) null, shell);

    // Pack first so the shell has its final size, which centerOnDisplay needs to compute the
    // position.
    shell.pack();

    SwtUtils.centerOnDisplay(shell);

    // Deferred through SwtUtils.invokeLater so the marker and notice come after construction
    // completes rather than inside it.
    SwtUtils.invokeLater(new Runnable() {
      public void run() {
        System.out.println(STARTUP_MESSAGE);
        showFreeVersionNotice(shell);
      }
    });

  }

  @MethodAnnotation
  public void exit(SelectionEvent event) {
    // Shell.close fires the shellClosed listener, so the Exit menu passes through the same
    // ExitGuard veto as the window's close button.
    shell.close();
  }

  @MethodAnnotation
  public void version(SelectionEvent event) {
    new SystemInfoDialog(shell).show();  
  }

  /**
   * Whether the application may be closed now.
   */
  protected boolean canClose() {
    return ExitGuard.canExit();
  }

  /**
   * Called when the main window is closed.
   */
  protected void closeApplication() {
    ExitGuard.exitAll();
  }
  
  /**
   * Runs at every startup: it returns early outside secure mode, or when the receipt header/footer
   * preference already has a PR directive; otherwise it shows the alert.
   */
  private void showFreeVersionNotice(Shell shell) {
    // only for the standalone edition
    if (!AppConfig.secureMode)
      return;

    // nothing to ask for when the PR is already printed on receipts
    Session session = AppConfig.server.getDatabase().getSession();
    // The session is closed in finally, so it is released both on the early return and when the
    // preference lookup throws.
    try {
      Preference.PreferenceStore pstore = session.getStore(Preference.class);
      // The true argument passed with the class goes to getOrCreateInstance, which returns the
      // ReceiptHeadFoot preference that hasPrDirective is then asked about.
      ReceiptHeadFoot rhf = pstore.getOrCreateInstance(ReceiptHeadFoot.class, true);
      if (rhf.hasPrDirective()) return;
    } finally {
      session.close();
    }

    String msg = "=======================================\n"
    +"スタンドアロン版（無料版）ユーザ様にお願い\n"
    +"=======================================\n"
    +"\n"
    +"商品スタッフIIの更なる普及を目指すため、弊社からのPRのレシート印字をお願いしております。\n"
    +"\n"
    +"現在のところこれは強制ではありません。\n"
    +"\n"
    +"印字指定されない場合は、起動時に一度だけ本メッセージが表示されます。\n"
    +"\n"
    +"指定の方法は「レジスター」タブの「レシート設定」画面のヘルプをご覧ください。\n"
    +"\n"
    +"\n"
    +"どうかご理解賜りますようお願いいたします。　　　　　株式会社サンプルシステム\n";

    SwtUtils.showAlert((Control) shell, msg);
  }
}
