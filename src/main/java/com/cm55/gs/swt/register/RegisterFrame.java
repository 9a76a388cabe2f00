/*
 * Builds the register window around one session, which is opened for the window and shared by the
 * frame, its tab panel, the slip printer and the tab pages. RegisterPanel creates twelve tab pages
 * in a fixed order, registers each as a child panel, and collects their names and UI items into a
 * multi-choice definition bound to the registerTabs folder. When the panel is initialised it
 * builds one font for all tabs and then guards every tab switch. The tab being left is asked
 * canLeave and then onLeaveTab, before the newly chosen tab gets onEnterTab and focus.
 */
package com.cm55.gs.swt.register;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.dev.rp.ReceiptPrinterManager;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.customer.slip.SlipPrinter;
import com.cm55.gs.swt.customer.slip.SlipPrinterImpl;
import com.cm55.gs.swt.dialog.ServerWindowBase;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.register.column.ReceivePanel;
import com.cm55.gs.swt.register.edit.LendingPanel;
import com.cm55.gs.swt.register.edit.ReturnTab;
import com.cm55.gs.swt.register.expiry.ExpiryLimitPanel;
import com.cm55.gs.swt.register.payment.ActivityTab;
import com.cm55.gs.swt.register.payment.CountReportPanel;
import com.cm55.gs.swt.register.payment.RegisterBalancePanel;
import com.cm55.gs.swt.register.returns.ReturnRegister;
import com.cm55.gs.swt.register.sale.SalePanel;
import com.cm55.gs.swt.register.setting.RegisterSetting;
import com.cm55.gs.swt.register.statechange.StateChangePanel;
import com.cm55.gs.swt.register.trade.SalesHistoryPanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.MultiChoiceDefinition;
import com.cm55.util.FieldMarker;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.TabFolder;

/**
 * レジスター画面。販売・入金・返品・貸出などの各レジスタータブを持つ。
 * 画面全体で一つのセッションを使い、閉じるとセッションを閉じる。
 */
public class RegisterFrame extends ServerWindowBase<RegisterFrame.RegisterPanel> {

  public RegisterFrame() {
    // Opens the session here so the private constructor can hand the same instance to the panel
    // inside the super call and to the frame's own field.
    this(AppConfig.server.getPersistence().openSession());
  }

  private RegisterFrame(Session session) {
    super("レジスター", new RegisterPanel(session), false, Icons.getImage("logo.gif"));
    this.session = session;
    // Uses the frame's shell, so it can only run after the super constructor returns; the shared
    // slip printer then prints through a receipt printer manager on the same session.
    panel.slip.setPrinterManager(new ReceiptPrinterManager(getShell(), session));
  }

  /**
   * タブを並べたパネル。別のタブに移るときは、今のタブが離れてよい場合のみ移る。
   */
  public static class RegisterPanel extends BasePanel {

    @FieldMarker public TabFolder registerTabs;

    /**
     * One slip printer shared by every tab that prints, so all receipts go through the same
     * manager.
     */
    private final SlipPrinter slip;

    /**
     * Tab pages in the same order as the folder's tabs; tabSelected indexes this list directly
     * with the folder's selection index.
     */
    private final List<RegisterTab> tabs = new ArrayList<>();

    /**
     * Index of the tab currently entered; -1 until the first tabSelected call, so no tab is asked
     * to leave at start-up.
     */
    private int current = -1;

    /**
     * Created in initPanel and handed to every tab; only the dispose listener on registerTabs
     * disposes it.
     */
    private Font font;

    RegisterPanel(Session session) {
      slip = new SlipPrinterImpl(session);
      List<String> names = new ArrayList<>();
      List<Item2> items = new ArrayList<>();
      addTab(names, items, "販売", new SalePanel(slip, session));
      addTab(names, items, "入金", new ReceivePanel(slip, session));
      addTab(names, items, "返品", new ReturnRegister(slip, session));
      addTab(names, items, "貸出", new LendingPanel(session));
      addTab(names, items, "返却", new ReturnTab(session));
      addTab(names, items, "状態変更", new StateChangePanel(session));
      addTab(names, items, "取引履歴", new SalesHistoryPanel(slip));
      addTab(names, items, "入出金", new ActivityTab(slip));
      addTab(names, items, "ポイント", new RewardsRegisterTab(slip, session));
      addTab(names, items, "レジ集計", new CountReportPanel(slip));
      addTab(names, items, "レジ残高", new RegisterBalancePanel());
      addTab(names, items, "期限", new ExpiryLimitPanel());
      panelItem = new ControllerItem(this, new MultiChoiceDefinition("registerTabs",
          names.toArray(new String[0]), null, items.toArray(new Item2[0])));
    }

    /**
     * Appends to the three lists together so names, items and tabs stay aligned by index; the type
     * bound makes each tab both a child panel and a RegisterTab.
     */
    private <T extends BasePanel & RegisterTab> void addTab(List<String> names, List<Item2> items, String name, T tab) {
      addChild(tab);
      tabs.add(tab);
      names.add(name);
      items.add(tab.getPanelItem());
    }

    @Override
    protected void initPanel() {
      // 端末ごとのフォントの大きさ
      FontData data = registerTabs.getFont().getFontData()[0];
      // Keeps the face of the folder's first font data but takes the size from RegisterSetting
      // loaded through the session.
      font = new Font(registerTabs.getDisplay(), data.getName(), RegisterSetting.load(session).fontSize, SWT.NORMAL);
      registerTabs.addDisposeListener(e -> font.dispose());
      for (RegisterTab tab : tabs) tab.setFont(font);
      registerTabs.addListener(SWT.Selection, e -> tabSelected());
      // SWT sends no Selection event for a programmatic setSelection, so tabSelected is called
      // directly to enter the first tab.
      registerTabs.setSelection(0);
      tabSelected();
    }

    /** 選ばれたタブに移る。今のタブが離れられなければ元に戻す */
    private void tabSelected() {
      int index = registerTabs.getSelectionIndex();
      // Reselecting the tab already entered does nothing.
      if (index == current) return;
      if (current >= 0) {
        RegisterTab old = tabs.get(current);
        // canLeave runs first and may ask the user; onLeaveTab is called only if it agrees, and
        // for the sale tab onLeaveTab discards all sales, so this order matters.
        if (!old.canLeave(true) || !old.onLeaveTab()) {
          // Puts the folder back on the old tab without an event; current is unchanged, so the old
          // tab simply stays active without another onEnterTab.
          registerTabs.setSelection(current);
          return;
        }
      }
      current = index;
      RegisterTab tab = tabs.get(index);
      tab.onEnterTab();
      tab.setFocus();
    }
  }
}
