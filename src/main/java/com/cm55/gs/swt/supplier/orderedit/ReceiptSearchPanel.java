/*
 * Searches for an order group by slip serial: pressing Return in the serial field runs
 * selectSerial with the typed number. The parent supplier order is shown above the group's slip
 * panel. selectSerial looks the group up through the session's OrderGroup store. If no group is
 * found it shows a message; otherwise it fetches the parent supplier order as a lock check, and
 * only on success commits the session and gives the group to the slip panel. Notices from the slip
 * panel return focus to the serial field, and switching tabs clears the slip panel.
 */
package com.cm55.gs.swt.supplier.orderedit;

import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 伝票番号による検索画面。
 *
 */
@SuppressWarnings("restriction")
public class ReceiptSearchPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(ReceiptSearchPanel.class);

  /**
   * Bound by the name "serialText" in the constructor's Bind.
   */
  @FieldMarker
  public SerialTextField serialText;

  @FieldMarker
  public Label messageLabel;

  private SuppOrderPanel orderPanel;
  private OrderSlipPanel groupPanel;

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/buying/SuppOrderGroupSelect.html");
  }

  /**
   * 伝票番号フィールド。リターンキーが押された時に検索を行う。
   *
   */
  public class SerialTextField extends EditBase {

    public SerialTextField() {
      this.autoSelect = false;
      this.traverseEnabled = false;
    }

    @Override
    public Control createControl(Composite parent) {
      Control control = super.createControl(parent);
      control.addTraverseListener(new TraverseListener() {
        @Override
        public void keyTraversed(TraverseEvent e) {
          // Only Return starts a search; every other traversal detail is ignored here.
          if (e.detail != SWT.TRAVERSE_RETURN) return;
          // For example, typing 105 and pressing Return calls selectSerial(105); the field is then
          // reset to 0 and refocused so the next number can be typed at once.
          selectSerial(getInt());
          setInt(0);
          setFocus();
        }
      });
      return control;
    }
  }

  public ReceiptSearchPanel() {
    addChild(orderPanel = new SuppOrderPanel());
    addChild(groupPanel = new OrderSlipPanel());
    Item2 numberItem = new TextItem(null, "伝票番号", new ItemGroup(new Item2[] {
      new Bind("serialText", SerialTextField.class),
      new LabelItem("messageLabel", "")
    }));
    // Supplier order at the top, slip panel in the middle, and the serial field with its message
    // label at the bottom.
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(orderPanel.getPanelItem(), groupPanel.getPanelItem(), numberItem));
  }

  /**
   * 開始。
   */
  @Override protected void initialize() {
    serialText.setFocus();
    // Registered by method name, so groupPanelAction must keep that name.
    groupPanel.addListener(OrderSlipPanel.OrderGroupSelected.class, this, "groupPanelAction");
  }

  /**
   * 伝票番号で伝票を検索して表示する。
   */
  protected void selectSerial(int serial) {
    if (logger.isTraceEnabled()) logger.trace("selectGroup "+serial);
    OrderGroup.OrderGroupStore groupStore = session.getStore(OrderGroup.class);
    // findBySerial returning null is treated as "no such slip".
    OrderGroup group = groupStore.findBySerial(serial);
    if (group == null) {
      orderPanel.setRecord(null);
      // For serial 105 the message reads "伝票番号 105 はありません".
      messageLabel.setText("伝票番号 "+serial+" はありません");
      return;
    }
    orderPanel.setRecord(group.getSuppOrder());
    messageLabel.setText("");
    // The slip panel is emptied before the lock check, so when the lock fails no group is left
    // showing.
    groupPanel.setRecord(null);
    // このグループの親である発注伝票をロックできるかどうかを確認する必要がある
    SupplierOrder suppOrder = group.getSuppOrder();
    // ロックできない場合にはreasonに、ロックできないことを説明するデータが返される。
    // したがって、それがnon-nullなのか否かが「ロックできない」ということの意味となる。
    Object reason = suppOrder.fetch(null);
    if (reason != null) {
      // The notice appends the returned reason to the fixed text, and the slip panel stays empty.
      SwtUtils.showNotice(getShell(), "発注レコードがロックできません\n" + reason);
      return;
    }
    // The commit and the display of the group happen only after the lock check passes.
    session.commit();
    groupPanel.setRecord(group);
  }

  private final void reset() {
  }

  @MethodAnnotation
  public void groupPanelAction() {
    // OrderSlipPanelからの通知
    serialText.setFocus();
  }

  /**
   * タブの出し入れから呼び出される。
   */
  protected void onTabSwitched() {
    // Leaving or entering the tab drops the shown group; a new search is needed to show it again.
    groupPanel.setRecord(null);
  }

  public static class ReceiptSearchTab extends PanelFactory<ReceiptSearchPanel> {
    public ReceiptSearchTab(Control control) {
      super(control, "伝票検索", new ReceiptSearchPanel());
    }

    @Override
    protected void tabSwitched() {
      // Forwards the factory's tab-switch hook to the panel.
      panel.onTabSwitched();
    }
  }
}
