package com.cm55.gs.swt.customer;

import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.customer.contact.ContactHistoryPanel;
import com.cm55.gs.swt.customer.history.CustomerHistoryPanel;
import com.cm55.gs.swt.customer.history.SalesSummaryPanel;
import com.cm55.gs.swt.customer.history.UnreceivedPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Customer information window with one tab per view of the customer's records.
 * <p>
 * Each tab is a modeless customer dialog (a {@link CustomerChooser}) that follows the customer
 * selection; the group shows one button per tab, and a button opens its dialog for the current
 * session. The dialogs are built on demand and a new one is opened on every click.
 */
public class CustomerInfoGroup extends BasePanel {

  /** One entry of the group: its title and the dialog class (constructor taking the parent Control). */
  public static class Tab {
    public final String title;
    public final Class<? extends SizedDialog> dialogClass;
    public Tab(String title, Class<? extends SizedDialog> dialogClass) {
      this.title = title;
      this.dialogClass = dialogClass;
    }
  }

  // ============================================================
  //
  // 顧客情報
  //
  // ============================================================

  protected final String title;
  protected final Tab[] tabs;
  protected final HelpPage helpPage;

  public CustomerInfoGroup() {
    this("顧客情報", new Tab[] {
      new Tab("基本情報", CustomerEditor.CustomerInfoTab.class),
      new Tab("販売履歴", CustomerHistoryPanel.HistoryTab.class),
      new Tab("販売集計", SalesSummaryPanel.SalesSummaryTab.class),
      new Tab("売掛履歴", UnreceivedPanel.UnreceivedTab.class),
      new Tab("請求履歴", RequestHistoryPanel.RequestHistoryDialog.class),
      new Tab("入金消込履歴", PaymentHistory.PaymentHistoryTab.class),
      new Tab("ﾎﾟｲﾝﾄ情報", CustomerRewardsPanel.CustomerRewardsTab.class),
      new Tab("ｺﾝﾀｸﾄ履歴", ContactHistoryPanel.ContactHistoryDialog.class),
    }, new HelpPage("window/common/CustomerInfo.html"));
  }

  protected CustomerInfoGroup(String title, Tab[] tabs, HelpPage helpPage) {
    this.title = title;
    this.tabs = tabs;
    this.helpPage = helpPage;
    Item2[] buttons = new Item2[tabs.length];
    for (int i = 0; i < tabs.length; i++) {
      buttons[i] = new UDButton(i == 0? "firstTabButton" : null, tabs[i].title, "openTab");
    }
    panelItem = new ControllerItem<CustomerInfoGroup>(this, new ItemGroup(buttons));
  }

  /** 先頭のタブのボタン */
  @FieldMarker
  public Button firstTabButton;

  /**
   * ボタンはそれぞれの名前の幅で並べる。一番広いボタンに揃えると、並べた画面（請求書一覧など）が画面より広くなり、
   * 右のボタンがこの列の下に隠れる。この群を並べた列（売掛状況の取引詳細など）も、この群の幅には揃えない
   */
  @Override
  protected void initControls() {
    if (firstTabButton == null) return;
    Composite group = firstTabButton.getParent();
    ((GridLayout)group.getLayout()).makeColumnsEqualWidth = false;
    if (group.getParent().getLayout() instanceof GridLayout) ((GridLayout)group.getParent().getLayout()).makeColumnsEqualWidth = false;
  }

  public String getTitle() {
    return title;
  }

  /** Closing the group disposes it; dialogs already opened stay open (they are modeless). */
  public void close() {
    dispose();
  }

  public Tab[] getTabs() {
    return tabs;
  }

  @Override protected HelpPage getHelp() {
    return helpPage;
  }

  /** Opens the dialog of the tab whose button was pressed; the button is found by its text. */
  @MethodAnnotation
  public void openTab(SelectionEvent e) {
    String text = ((Button)e.widget).getText();
    for (int i = 0; i < tabs.length; i++) {
      if (tabs[i].title.equals(text)) {
        openTab(i, (Control)e.widget);
        return;
      }
    }
  }

  /** Builds the dialog of tab index through its (Control) constructor and opens it on the session. */
  public void openTab(int index, Control parent) {
    Tab tab = tabs[index];
    SizedDialog dialog;
    try {
      dialog = tab.dialogClass.getConstructor(Control.class).newInstance(parent);
    }
    catch (Exception ex) {
      SwtUtils.showAlert(parent, tab.title + "を開けません：" + ex);
      return;
    }
    if (dialog instanceof SizedDialog.ValueConsumer) {
      ((SizedDialog.ValueConsumer)dialog).accept(session);
    }
    else {
      dialog.show(session);
    }
    markExpanded(index);
  }

  /**
   * Static so that which tabs are expanded is kept across instances of this window.
   */
  private static boolean[] expanded;

  protected boolean[] getExpanded() { return expanded; }
  protected void setExpanded(boolean[] expanded) { CustomerInfoGroup.expanded = expanded; }

  /** Remembers that tab index was opened, so later instances know which tabs were used. */
  private void markExpanded(int index) {
    boolean[] flags = getExpanded();
    if (flags == null || flags.length != tabs.length) flags = new boolean[tabs.length];
    flags[index] = true;
    setExpanded(flags);
  }
}
