/*
 * Shows the rows of a checked goods import with their warnings, lets the user switch rows on or
 * off, and registers the enabled rows. The Checker dialog passes the model to setModel, which
 * copies every row into a GoodsImportRows wrapper and presets the skip option from the template.
 * On OK, register asks for confirmation and runs the import under a progress dialog. The grid, the
 * summary label and the skip option all read or write the single rowsModel, so setModel must run
 * before the grid is drawn or clicked.
 */
package com.cm55.gs.swt.goods.discontinued;

import com.cm55.gs.db.goods.imp.GoodsColumnFunc;
import com.cm55.gs.db.goods.imp.GoodsImportModel;
import com.cm55.gs.db.goods.imp.GoodsImportRows;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.Task;
import com.cm55.util.FieldMarker;
import com.cm55.util.ProgressTracker;

import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品インポートのチェック結果。読み込んだ行と警告を一覧し、登録する行を選んで登録する。
 * 「登録」列をクリックすると行の登録の有無が切り替わる。
 */
public class GoodsImportCheck extends BasePanel {

  /** チェック結果を表示し、ＯＫで登録する */
  public static class Checker extends BasePanel.InputResultDialog<GoodsImportCheck, GoodsImportModel, Boolean> {

    public Checker(Control parent) {
      super(parent, "商品インポートチェック", new GoodsImportCheck());
      getShell().setSize(800, 500);
    }

    @Override
    protected void setInput(GoodsImportModel dataModel) {
      panel.setModel(dataModel);
    }

    @Override
    protected Boolean getOutput() {
      // The result is null when no row is enabled or when the user answers no to the confirmation;
      // it is true after registration has run.
      return panel.register();
    }
  }

  @FieldMarker
  public GridControl2 grid;

  @FieldMarker
  public Label2 summaryLabel;

  /** 重複コードの行を後回しにするか */
  @FieldMarker
  public Button skipButton;

  /**
   * Null until setModel runs; every column and the summary read from it.
   */
  protected GoodsImportRows rowsModel;

  public GoodsImportCheck() {
    panelItem = new ControllerItem(this, new BorderAttachments.Vertical(
      new NamedLabel("summaryLabel", ""),
      new Bind("grid", GridControl2.class),
      new CommandButton("skipButton", "商品コード列のコードで登録する（重複・使用済のコードの行は後で、新しいコードで登録する）", null)));
  }

  @Override
  protected void setUp() {
    grid.setColumns(new Column[] {
      new Column("登録", "登録") {
        @Override
        protected String getCellText(int row) {
          return rowsModel.isEnabled(row)? "○":"";
        }
        @Override
        protected boolean isEditable() {
          return false;
        }
        @Override
        protected void onRowClicked(int row) {
          // Flips the row's enabled flag, redraws only that row, then refreshes the summary, so
          // the totals follow each click.
          rowsModel.setEnabled(row, !rowsModel.isEnabled(row));
          grid.redrawRow(row);
          showSummary();
        }
      },
      new Column("行", "12345") {
        @Override
        protected String getCellText(int row) {
          // One-based line number for display: row 0 shows 1.
          return "" + (row + 1);
        }
        @Override
        protected boolean isEditable() {
          return false;
        }
      },
      new Column("商品名", "商品名商品名商品名商品名") {
        @Override
        protected String getCellText(int row) {
          String name = rowsModel.getRow(row).getString(GoodsColumnFunc.Name.class);
          // Rows with no name value show an empty cell.
          return name == null? "":name;
        }
        @Override
        protected boolean isEditable() {
          return false;
        }
      },
      new Column("警告", null) {
        @Override
        protected String getCellText(int row) {
          List<String> warnings = rowsModel.getWarnings(row);
          // Warnings are joined with a full-width slash; an empty list gives an empty cell.
          return String.join("／", warnings);
        }
        @Override
        protected boolean isEditable() {
          return false;
        }
      }
    });
  }

  /** チェック済のデータを設定する */
  public void setModel(GoodsImportModel dataModel) {
    GoodsImportModel.Row[] rows = new GoodsImportModel.Row[dataModel.getRowCount()];
    // Rows are copied in model order, so grid row i is model row i.
    for (int i = 0; i < rows.length; i++) rows[i] = dataModel.getRow(i);
    rowsModel = new GoodsImportRows(dataModel, rows);
    // 読込設定が商品コード列を割り当てていれば、そのコードで登録する
    skipButton.setSelection(dataModel.getTemplate().hasFunc(GoodsColumnFunc.Code.class));
    // The model's skip flag starts out matching the checkbox.
    rowsModel.setSkipDuplicates(skipButton.getSelection());
    grid.setRowCount(rows.length);
    showSummary();
  }

  private void showSummary() {
    summaryLabel.setText(rowsModel.createSummary().toString());
  }

  /** 登録する。登録する行が無ければnull */
  public Boolean register() {
    if (rowsModel.getEnabledCount() == 0) {
      SwtUtils.showNotice(getShell(), "登録する行がありません");
      return null;
    }
    if (!SwtUtils.askYesNo(getShell(), rowsModel.getEnabledCount() + "件の商品を登録します")) return null;
    // The checkbox is read again just before running, so a change the user made after loading
    // takes effect.
    rowsModel.setSkipDuplicates(skipButton.getSelection());
    // The import runs as a Task under the progress dialog; register returns true once run returns.
    new ProgressDialog(getShell(), "商品登録中").run(new Task<Object>() {
      @Override
      public Object execute(ProgressTracker progress) {
        rowsModel.execute(progress);
        return null;
      }
    });
    return true;
  }
}
