/*
 * Shows one grid row per operation kind for the month picked in the date panel, with that kind's
 * added and removed point totals, and a label with the totals for the month. init builds the
 * ledger, sets the picker to the ledger's month, registers reset as the picker's change listener,
 * loads the kinds and defines the columns, then calls reset once. Every later month change runs
 * reset again. The kinds array and the two total arrays share row indexes, and reset refills the
 * totals before it sets the row count, so the column getters never read past them.
 */
package com.cm55.gs.swt.customer.rewards;

import com.cm55.gs.bl.billing.RewardLedger;
import com.cm55.gs.db.customer.RewardsOpeKind;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.dialog.DateSpecPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.PriceFormat;

import org.eclipse.swt.widgets.Control;

/**
 * ポイント集計表。指定した月の顧客ポイント操作を、操作区分ごとに付加・削除の合計で集計する。
 */
public class RewardsCountPanel extends BasePanel {

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/customer/RewardsCount.html");
  }

  public static class RewardsCountDialog extends BasePanel.PanelFactory<RewardsCountPanel> {
    public RewardsCountDialog(Control control) {
      super(control, "顧客ポイント集計表", new RewardsCountPanel());
    }
  }

  private DateSpecPanel dateSpecPanel;

  @FieldMarker public GridControl2 countGrid;
  @FieldMarker public Label2 totalLabel;

  private RewardLedger ledger;

  /** 操作区分。行の順 */
  private RewardsOpeKind[] kinds = new RewardsOpeKind[0];
  /**
   * Added totals per row, in step with kinds. The array starts empty, so the grid has nothing to
   * read before the first reset.
   */
  private int[] incomes = new int[0];
  private int[] outcomes = new int[0];

  public RewardsCountPanel() {
    addChild(dateSpecPanel = new DateSpecPanel());
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
      new TextItem(null, "年月指定", dateSpecPanel.getItem()),
      new Bind("countGrid", GridControl2.class),
      new NamedLabel("totalLabel", "")));
  }

  @Override
  protected void init() {
    ledger = new RewardLedger(session);
    dateSpecPanel.setMonth(ledger.getMonth());
    // The listener is named by the string "reset", so that method must keep its name and its
    // annotation.
    dateSpecPanel.addChildListener(DateSpecPanel.DateSpecChange.class, this, "reset");
    RewardsOpeKind.RewardsOpeKindStore store = session.getStore(RewardsOpeKind.class);
    kinds = store.getAllRecords(null);
    countGrid.setColumns(new Column[] {
      new Column("操作区分", null) {
        @Override
        protected String getCellText(int row) {
          return kinds[row].crk_name;
        }
      },
      new GridControl.RightAlignedColumn("付加", "99,999,999") {
        @Override
        protected String getCellText(int row) {
          return PriceFormat.toString(incomes[row]);
        }
      },
      new GridControl.RightAlignedColumn("削除", "99,999,999") {
        @Override
        protected String getCellText(int row) {
          return PriceFormat.toString(outcomes[row]);
        }
      }
    });
    reset();
  }

  /** 月の操作を区分ごとに集計し直す */
  @MethodAnnotation
  protected void reset() {
    ledger.setMonth(dateSpecPanel.getMonth());
    // Both arrays are sized to kinds before the loop fills them, so each row index in the grid has
    // a total.
    incomes = new int[kinds.length];
    outcomes = new int[kinds.length];
    for (int i = 0; i < kinds.length; i++) {
      ledger.setOpeKind(kinds[i]);
      incomes[i] = ledger.getIncomeTotal();
      outcomes[i] = ledger.getOutcomeTotal();
    }
    // Clears the kind left from the loop's last row, so the label totals below are not read with
    // that row's kind set.
    ledger.setOpeKind(null);
    countGrid.setRowCount(kinds.length);
    countGrid.redraw();
    totalLabel.setText("付加合計：" + PriceFormat.toString(ledger.getIncomeTotal())
      + "　削除合計：" + PriceFormat.toString(ledger.getOutcomeTotal()));
  }
}
