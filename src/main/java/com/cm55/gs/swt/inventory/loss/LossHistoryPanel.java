/*
 * Lists past losses for a selectable period, with totals shown under the grid. A radio index
 * selects a day count from DAYS, and setDays pushes it into the LossModel, which every grid column
 * reads. The row count and the totals label are refreshed after each change. The New Loss button
 * runs the entry dialog. If the dialog returns a transaction queue, the session is committed, the
 * queue is executed with retry on the server database, and the list is reloaded for the same
 * period.
 */
package com.cm55.gs.swt.inventory.loss;

import com.cm55.gs.bl.lossreport.LossModel;
import com.cm55.gs.config.AppConfig;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * ロス履歴。指定日数前までのロス処理を一覧し、価格の合計を表示する。ロスの入力もここから行う。
 */
public class LossHistoryPanel extends BasePanel {

  public static class LossHistoryDialog extends BasePanel.PanelFactory<LossHistoryPanel> {
    public LossHistoryDialog(Control parent) {
      super(parent, "ロス履歴", new LossHistoryPanel());
    }
  }

  /** 期間の選択肢（日数、ゼロは無期限） */
  private static final int[] DAYS = { 30, 90, 365, 0 };

  @FieldMarker public RowPanel periodRadios;
  @FieldMarker public GridControl2 lossGrid;
  @FieldMarker public Label2 totalsLabel;

  /**
   * Created in initPanel. Every grid column reads model.getRow(row), so the model must exist
   * before the grid draws.
   */
  private LossModel model;

  public LossHistoryPanel() {
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
        new BorderAttachments.HorizontalAttachments(
            new TextItem(null, "期間", new RadioItem("periodRadios",
                new String[] { "30日", "90日", "1年", "全期間" }, "periodSelection")),
            null,
            new UDButton(null, "ロス入力(&N)", "newLoss")),
        new Bind("lossGrid", GridControl2.class),
        new NamedLabel("totalsLabel", "")));
  }

  @Override
  protected void initPanel() {
    // initPanel must create the model before any column or setDays call uses it.
    model = new LossModel(session);
    lossGrid.setColumns(new GridControl.Column[] {
        new GridControl.TextColumn("日付", "2000/00/00") {
          @Override protected String getCellText(int row) { return String.valueOf(model.getRow(row).date); }
        },
        new GridControl.TextColumn("時刻", "00:00:00") {
          @Override protected String getCellText(int row) { return String.valueOf(model.getRow(row).time); }
        },
        new GridControl.TextColumn("スタッフ", "あいうえおかきくけ") {
          @Override protected String getCellText(int row) { return model.getRow(row).staffName; }
        },
        new GridControl.TextColumn("ロス理由", "あいうえおかきくけこ") {
          @Override protected String getCellText(int row) { return model.getRow(row).lossReason; }
        },
        new GridControl.RightAlignedColumn("税別本体", "0000000") {
          @Override protected String getCellText(int row) { return String.valueOf(model.getRow(row).bodyPrice); }
        },
        new GridControl.RightAlignedColumn("税額", "0000000") {
          @Override protected String getCellText(int row) { return String.valueOf(model.getRow(row).taxPrice); }
        },
        new GridControl.RightAlignedColumn("運賃", "0000000") {
          @Override protected String getCellText(int row) { return String.valueOf(model.getRow(row).carfare); }
        }
    });
    // Starts with the first choice selected and the model loaded for that same 30-day period, so
    // the radio and the model agree.
    periodRadios.select(0);
    setDays(DAYS[0]);
  }

  @MethodAnnotation
  public void periodSelection(SelectionEvent e) {
    int index = periodRadios.getSelectionIndex();
    // With no radio selected, the current period is kept.
    if (index < 0) return;
    // For example, the third radio (index 2) loads 365 days.
    setDays(DAYS[index]);
  }

  /** ロスを入力し、確定したらデポ在庫から差し引く */
  @MethodAnnotation
  public void newLoss(SelectionEvent e) {
    // A null queue means the dialog was cancelled or save rejected the input.
    DelayedTrxQueue transactions = new LossEntryPanel.LossEntryDialog(getShell()).showDialog(session);
    if (transactions == null) return;
    // The session's own changes are committed before the queued stock transactions run on the
    // server database.
    session.commit();
    transactions.executeWithRetry(AppConfig.server.getDatabase());
    // Reloads with the model's current day count, so the new loss appears without the period
    // changing.
    setDays(model.getDays());
  }

  private void setDays(int days) {
    model.setDays(days);
    // The row count is set from the refreshed model before the redraw, so no cell asks for a row
    // the model no longer has.
    lossGrid.setRowCount(model.getRowCount());
    lossGrid.redraw();
    totalsLabel.setText(model.getTotalsText());
  }
}
