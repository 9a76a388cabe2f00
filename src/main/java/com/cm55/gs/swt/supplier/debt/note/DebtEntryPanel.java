/*
 * Lets the user mark which unbilled goods and deductions of one supplier go into a new bill, and
 * then creates that bill. The three child panels share one DebtModel. The model reports total
 * changes through TotalChangedEvent, which refreshes the label with the goods total, the deduction
 * total, their sum and the last charged date. Saving writes the bill through the model, commits
 * the session and closes the window.
 */
package com.cm55.gs.swt.supplier.debt.note;

import com.cm55.gs.biz.supplier.DebtModel;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.gs.swt.supplier.debt.DebtDeductionPanel;
import com.cm55.gs.swt.supplier.debt.DebtGoodsPanel;
import com.cm55.gs.swt.supplier.debt.DebtGroupPanel;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.Label2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 仕入先の未請求の仕入伝票・仕入商品・値引。請求に含める商品と値引をマークし、その合計を表示し、請求書を作成する。
 */
public class DebtEntryPanel extends BasePanel {

  @FieldMarker
  public Label2 totalLabel;

  /**
   * Shared by the group, goods and deduction panels; it is fixed at construction.
   */
  private final DebtModel debtModel;
  private final DebtGroupPanel groupPanel = new DebtGroupPanel();
  private final DebtGoodsPanel goodsPanel = new DebtGoodsPanel();
  private final DebtDeductionPanel deductionPanel = new DebtDeductionPanel();

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/buying/SuppDebtNote.html#Entry");
  }

  public DebtEntryPanel(DebtModel debtModel) {
    this.debtModel = debtModel;
    addChild(groupPanel);
    addChild(goodsPanel);
    addChild(deductionPanel);
    panelItem = new ControllerItem(this, new VerticalAttachments(
      new TextItem(null, debtModel.getSupplier().getName(), new ItemGroup(
        new NamedLabel("totalLabel", ""), new UDButton(null, "請求書作成", "saveDebt"))),
      new WeightedRowGroup(new Item2[] {
        groupPanel.getPanelItem(), goodsPanel.getPanelItem(), deductionPanel.getPanelItem()
      }, new int[] {35, 45, 20}),
      null));
  }

  @Override
  protected void initControls() {
    // 商品のマークは進捗ダイアログの別スレッドで行われるので、変更はUIスレッドで知らせる
    debtModel.setExecutor(getShell().getDisplay()::asyncExec);
    // The executor is set before the child panels are bound, so model notifications after this
    // point go through asyncExec on the UI thread.
    groupPanel.setModel(debtModel);
    goodsPanel.setModel(debtModel);
    deductionPanel.setModel(debtModel);
    // Registered before the first direct call, so later total changes keep the label current.
    debtModel.addChildListener(DebtModel.TotalChangedEvent.class, this, "totalChanged");
    // Called once directly so the label shows totals before any change event arrives.
    totalChanged();
  }

  @MethodAnnotation
  public void totalChanged() {
    GsMoney goods = debtModel.getTotal();
    GsMoney deduction = debtModel.getDeductionTotal();
    // The grand total is the goods total combined with the deduction total through addMoney.
    totalLabel.setText("商品：" + goods + "　値引：" + deduction + "　合計：" + goods.addMoney(deduction)
        + "　（最終計上日：" + debtModel.getLastChargedDate() + "）");
  }

  /** マークされた商品と値引で請求書を作成し、閉じる */
  @MethodAnnotation
  public void saveDebt(SelectionEvent e) {
    // No bill is made unless at least one goods item or deduction is marked.
    if (!debtModel.hasMarks()) {
      SwtUtils.showNotice(getShell(), "請求に含める商品か値引を選択してください");
      return;
    }
    String debtNumber = InputDialog.promptTextWithDefaultIme(getShell(), "請求書作成", "仕入先の請求書番号を入力", null);
    // Cancelling the number prompt aborts without saving.
    if (debtNumber == null) return;
    // The save is committed at once, before the window closes.
    debtModel.save(TerminalTraceFactory.getTerminalTrace(getShell(), session), debtNumber, this);
    session.commit();
    getShell().close();
  }

  /** 未請求の仕入のウインドウ */
  public static class DebtEntryWindow extends BasePanel.PanelFactory<DebtEntryPanel> {
    public DebtEntryWindow(Control parentControl, DebtModel debtModel) {
      super(parentControl, "仕入先未請求", new DebtEntryPanel(debtModel));
    }
  }
}
