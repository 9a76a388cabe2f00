/*
 * Lists the bargains held by a BargainListModel, filtered by the validity radio buttons. Each row
 * wraps a Bargain with derived values such as whether it is current or used. Buttons act on the
 * selected row, and updateButtons enables them from the selection and the used flag. Edit,
 * validity toggle and delete first ask the model for an in-use message and stop with it when there
 * is one. New bargains come from the store, pass through the edit dialog and are added to the
 * model. "特売実績" opens the summary window for the selected bargain.
 */
package com.cm55.gs.swt.bargain;

import com.cm55.gs.bl.bargain.BargainListModel;
import com.cm55.gs.bl.bargain.BargainListModel.BargainRow;
import com.cm55.gs.bl.bargain.BargainListModel.ValidityFilter;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.bargain.BargainEditPanel.BargainEditDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.sum.BargainSummaryPanel.BargainSummaryInput;
import com.cm55.gs.swt.sum.BargainSummaryPanel.BargainSummaryWindow;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RightAligned;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 特売の一覧。有効のみ・すべての切り替え、新規作成と編集、有効・無効の切り替え、削除、実績の表示を行う。
 * 取引に使われた特売は削除できない。
 */
public class BargainListPanel extends BasePanel {

  /** 有効・すべての選択 */
  @FieldMarker public RowPanel filterRadios;

  @FieldMarker public GridControl2 bargainGrid;

  @FieldMarker public Button editButton;
  @FieldMarker public Button validButton;
  @FieldMarker public Button deleteButton;
  @FieldMarker public Button achieveButton;

  /**
   * Created in initialize from the session; every grid cell callback reads through it by row.
   */
  private BargainListModel model;

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/sales/BargainList.html");
  }

  public BargainListPanel() {
    panelItem = new ControllerItem(this,
      new VerticalAttachments(
        new TextItem(null, "表示", new RadioItem("filterRadios", ValidityFilter.descriptions, "filterChange")),
        new Bind("bargainGrid", GridControl2.class),
        new HorizontalAttachments(
          new ItemGroup(
            new UDButton(null, "新規", "newBargain"),
            new UDButton("editButton", "編集", "editBargain"),
            new UDButton("validButton", "有効/無効", "toggleValid"),
            new UDButton("deleteButton", "削除", "deleteBargain")
          ),
          new LabelItem(null, ""),
          new RightAligned(new UDButton("achieveButton", "特売実績", "showAchieve"))
        )
      ));
  }

  @Override
  protected void initialize() {
    model = new BargainListModel(session);
    // The radio index is the ValidityFilter ordinal, as descriptions follow the declaration order.
    filterRadios.select(model.getFilter().ordinal());

    bargainGrid.setColumns(new Column[] {
      new NumberColumn("ID", "12345678") {
        @Override
        protected Number getNumber(int row) {
          return model.getRow(row).bargain.f_id;
        }
      },
      new Column("題名", "＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊") {
        @Override
        protected String getCellText(int row) {
          return model.getRow(row).bargain.bgn_title;
        }
      },
      new TextColumn("有効", "有効*") {
        @Override
        protected String getCellText(int row) {
          return model.getRow(row).bargain.bgn_valid ? "○" : "";
        }
      },
      new TextColumn("期間内", "期間内*") {
        @Override
        protected String getCellText(int row) {
          return model.getRow(row).isCurrent() ? "○" : "";
        }
      },
      new NumberColumn("ポイント倍率", "ポイント倍率*") {
        @Override
        protected Number getNumber(int row) {
          return model.getRow(row).getRewardsSale();
        }
      },
      new TextColumn("使用", "使用*") {
        @Override
        protected String getCellText(int row) {
          return model.getRow(row).isUsed() ? "済" : "";
        }
      },
      new Column("適用日時", null) {
        @Override
        protected String getCellText(int row) {
          return model.getRow(row).getDateTimeText();
        }
      }
    });
    bargainGrid.addListener(GridSelectionEvent.class, this, "bargainSelection");
    bargainGrid.setRowCount(model.getRowCount());
    // Sets the initial button states from the current selection.
    updateButtons();
  }

  @Override
  protected void updateButtons() {
    int row = selectedRow();
    editButton.setEnabled(row >= 0);
    validButton.setEnabled(row >= 0);
    // A bargain referred to by a trade stays, so its trades keep their bargain.
    deleteButton.setEnabled(row >= 0 && !model.getRow(row).isUsed());
    achieveButton.setEnabled(row >= 0);
  }

  @Override
  protected void refreshView() {
    bargainGrid.setRowCount(model.getRowCount());
    bargainGrid.redraw();
    updateButtons();
  }

  /** 選択行。行が無ければ-1 */
  private int selectedRow() {
    int row = bargainGrid.getSelectedRow();
    // A selection index at or past the row count, as can happen after rows shrink, counts as no
    // selection; a negative index passes through unchanged.
    return row < model.getRowCount() ? row : -1;
  }

  @MethodAnnotation
  public void bargainSelection(GridSelectionEvent e) {
    updateButtons();
  }

  @MethodAnnotation
  public void filterChange(SelectionEvent e) {
    model.setFilter(ValidityFilter.values()[filterRadios.getSelectionIndex()]);
    // The filter changes which bargains the rows hold, so the old selection is cleared before the
    // redraw.
    bargainGrid.setSelection(-1, -1);
    refreshView();
  }

  /** 新しい特売を編集して作る */
  @MethodAnnotation
  public void newBargain(SelectionEvent e) {
    Bargain.BargainStore store = session.getStore(Bargain.class);
    // Edits an unsaved record from the store; null from the dialog means cancel or invalid input,
    // and nothing is added.
    Bargain bargain = new BargainEditDialog(getShell()).showDialog(session, store.newRecord());
    if (bargain == null) return;
    // addRow returns the new bargain's row, which is then selected.
    int row = model.addRow(bargain);
    bargainGrid.setRowCount(model.getRowCount());
    bargainGrid.setSelection(row, 0);
    updateButtons();
  }

  /** 選択した特売の題名・ポイント・適用日・対象商品と割引を編集する */
  @MethodAnnotation
  public void editBargain(SelectionEvent e) {
    int row = selectedRow();
    if (row < 0) return;
    String message = model.getInUseMessage(row);
    // A non-null in-use message blocks editing and is shown as it is.
    if (message != null) {
      SwtUtils.showNotice(getShell(), message);
      return;
    }
    if (new BargainEditDialog(getShell()).showDialog(session, model.getRow(row).bargain) == null) return;
    // On success the row is reset before only that row is redrawn; a null result leaves the row as
    // it was.
    model.getRow(row).reset();
    bargainGrid.redrawRow(row);
  }

  @MethodAnnotation
  public void toggleValid(SelectionEvent e) {
    int row = selectedRow();
    if (row < 0) return;
    String message = model.getInUseMessage(row);
    if (message != null) {
      SwtUtils.showNotice(getShell(), message);
      return;
    }
    BargainRow bargainRow = model.getRow(row);
    // Flips the flag and writes the record at once, then redraws just this row.
    bargainRow.bargain.bgn_valid = !bargainRow.bargain.bgn_valid;
    bargainRow.bargain.write(null);
    bargainGrid.redrawRow(row);
    updateButtons();
  }

  @MethodAnnotation
  public void deleteBargain(SelectionEvent e) {
    int row = selectedRow();
    // Used bargains are skipped here as well as by the disabled button.
    if (row < 0 || model.getRow(row).isUsed()) return;
    String message = model.getInUseMessage(row);
    if (message != null) {
      SwtUtils.showNotice(getShell(), message);
      return;
    }
    // Nothing is deleted unless the user confirms.
    if (!SwtUtils.askRetry(getShell(), "特売「" + model.getRow(row).bargain.bgn_title + "」を削除しますか？")) return;
    model.delete(row);
    // Deleting shrinks the row count and clears the selection, so the buttons go back to disabled.
    bargainGrid.setRowCount(model.getRowCount());
    bargainGrid.setSelection(-1, -1);
    updateButtons();
  }

  /** 選択した特売の実績 */
  @MethodAnnotation
  public void showAchieve(SelectionEvent e) {
    int row = selectedRow();
    if (row < 0) return;
    // Opens the summary window for the selected bargain, with null as the second input value.
    new BargainSummaryWindow(getShell()).open(session, new BargainSummaryInput(model.getRow(row).bargain, null));
  }

  /**
   * Factory that opens the list as the window titled "特売設定".
   */
  public static class BargainListWindow extends PanelFactory<BargainListPanel> {
    public BargainListWindow(Control parent) {
      super(parent, "特売設定", new BargainListPanel());
    }
  }
}
