/*
 * Review panel for an import model that has already been read and matched. It shows a state
 * column, a warnings column, and one column for each visible data column of the model. setModel
 * rebuilds all columns on each call, because their number depends on the model; the Importer
 * dialog feeds the model in through setInput. Clicking the state cell toggles a row unless it is
 * inhibited, and the count label tracks how many rows will be read.
 */
package com.cm55.gs.swt.goods.imp;

import com.cm55.gs.db.imp.ImportModel;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.util.FieldMarker;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Control;

/**
 * 読み込んで照合したインポートデータの確認。行毎の状態と警告、データを一覧する。
 * 「読込」列をクリックすると有効・無効が切り替わる（必要な値の無い行は有効にできない）。
 */
public class GoodsImportDialog extends BasePanel {

  /**
   * 確認ダイアログ。ＯＫで閉じれば非null、キャンセルではnullを返す。有効な行が無ければ閉じない。
   */
  public static class Importer<T> extends BasePanel.InputResultDialog<GoodsImportDialog, ImportModel<?>, T> {

    public Importer(Control parent) {
      super(parent, "インポートデータ確認", new GoodsImportDialog());
      getShell().setSize(800, 500);
    }

    /** データを確認し、ＯＫならば非nullを返す */
    public T runImport(Session session, ImportModel<?> dataModel) {
      return showDialog(session, dataModel);
    }

    @Override
    protected void setInput(ImportModel<?> dataModel) {
      panel.setModel(dataModel);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T getOutput() {
      // When no row would be read, a notice is shown and null is returned. Otherwise Boolean.TRUE
      // is cast to T, so callers only test the result for null.
      if (panel.dataModel.getImportCount() == 0) {
        SwtUtils.showNotice(getShell(), "読み込める行がありません");
        return null;
      }
      return (T)Boolean.TRUE;
    }
  }

  @FieldMarker
  public GridControl2 grid;

  @FieldMarker
  public Label2 countLabel;

  /**
   * Shared by the columns, the click handler and the count label; null until setModel runs.
   */
  protected ImportModel<?> dataModel;

  public GoodsImportDialog() {
    panelItem = new ControllerItem(this, new BorderAttachments.Vertical(null,
        new Bind("grid", GridControl2.class), new NamedLabel("countLabel", "")));
  }

  /** データを設定し、列を作る */
  public void setModel(ImportModel<?> model) {
    this.dataModel = model;
    List<Column> columns = new ArrayList<>();
    columns.add(new Column("読込", "読込") {
      @Override
      protected String getCellText(int row) {
        switch (dataModel.getRow(row).getState()) {
        case ENABLED: return "○";
        // INHIBITED shows a cross, and any state other than ENABLED or INHIBITED shows an empty
        // cell.
        case INHIBITED: return "×";
        default: return "";
        }
      }
      @Override
      protected boolean isEditable() {
        return false;
      }
      @Override
      protected void onRowClicked(int row) {
        // Inhibited rows cannot be toggled, so rows lacking required values stay out of the
        // import.
        if (dataModel.getRow(row).getState() == ImportModel.RowState.INHIBITED) return;
        dataModel.setEnabled(row, !dataModel.isEnabled(row));
        grid.redrawRow(row);
        // The count label is refreshed after every toggle, so the read count stays current.
        showCount();
      }
    });
    columns.add(new Column("警告", "警告警告警告警告警告") {
      @Override
      protected String getCellText(int row) {
        return String.join("／", dataModel.getWarnings(row));
      }
      @Override
      protected boolean isEditable() {
        return false;
      }
    });
    for (int c = 0; c < dataModel.getVisibleColumnCount(); c++) {
      // The loop index is copied to a final local, so each anonymous column reads its own column
      // index.
      final int col = c;
      // Titles come from the model, and every data column gets the same default width string.
      columns.add(new Column(dataModel.getColumnTitle(col), "データデータ") {
        @Override
        protected String getCellText(int row) {
          String s = dataModel.getRow(row).getString(col);
          return s == null? "":s;
        }
        @Override
        protected boolean isEditable() {
          return false;
        }
      });
    }
    grid.setColumns(columns.toArray(new Column[0]));
    grid.setRowCount(dataModel.getRowCount());
    showCount();
  }

  private void showCount() {
    countLabel.setText("総行数：" + dataModel.getRowCount() + "　読込行数：" + dataModel.getImportCount());
  }
}
