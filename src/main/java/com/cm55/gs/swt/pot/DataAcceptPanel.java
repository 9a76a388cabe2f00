/*
 * Shows rows read into a DataGridBase source in a titled grid with a status line, and wraps that
 * panel in a modal dialog with accept and cancel buttons beside a goods info panel. The dialog's
 * constructor hands the title and source to the panel, and getResult initializes both panels
 * before returning whatever acceptData stored. Accepting asks for confirmation, runs the source's
 * validate and then its accept, and clears source so later clicks close without asking again.
 * Selecting a row that has goods fires a changed-record event on the Goods store.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Binder;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui2.DialogShell;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class DataAcceptPanel<T> extends BasePanel {
  public DataAcceptPanel() {
    // The names "dataGrid" and "statusLabel" in this layout match the @FieldMarker fields of the
    // same names.
    panelItem = new ControllerItem(this,
      new BorderAttachments.VerticalAttachments(
        null,
       new TextItem("group","読込データ",new Bind("dataGrid",GridControl2.class)),
       new TextItem(null,"",new LabelItem("statusLabel","")))
      );
  }
  protected String title; //タイトル表示用
  /**
   * Set to null once acceptData succeeds, and both acceptData and confirmDiscard treat null as
   * already accepted.
   */
  protected DataGridBase<? extends PotLine, T> source; //ソース表示用

  @FieldMarker public Group group;
  @FieldMarker public GridControl2 dataGrid;
  @FieldMarker public Label statusLabel;
  protected T result; //受理結果

  @Override
  protected void fillView() {
    group.setText(title);
    dataGrid.setHeaderVisible(true);
    dataGrid.setColumns(source.getColumns().toArray(new GridControl.Column[0]));
    // The grid receives only a row count, and each column fetches its cell text from the source's
    // rows by row index.
    dataGrid.setRowCount(source.getRowCount());
    // The handler is named by a string, so renaming dataSelection breaks this link.
    dataGrid.addListener(GridEvents.GridSelectionEvent.class, this,"dataSelection");
    statusLabel.setText(source.getStatusText());
  }

  @MethodAnnotation
  public void dataSelection(GridEvents.GridSelectionEvent e) {
    if (e.row<0) return;
    PotLine dataRow = source.getRow(e.row);
    if (dataRow.goods==null) return;
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    goodsStore.fireChangedRecord(null, dataRow.goods);
  }

  private final void decode() {}

  protected boolean acceptData() {
    if (source == null) return true; //既に受諾済み

    try {
      int rowCount = source.getRowCount();
      int validCount = source.getValidCount();
      if (validCount == 0) {
        SwtUtils.showNotice(getShell(), "有効データがありません");
        return false;
      }
      String warning = "";
      // For 10 rows of which 8 are valid, the prompt begins with a line stating both counts; when
      // every row is valid it only asks whether to accept.
      if (rowCount != validCount) {
        warning = "総行数 "+rowCount+" に対して、有効行数は "+validCount+" です\n\n";
      }
      boolean yes = SwtUtils.askRetry(getShell(), warning+"受け入れますか？");
      if (!yes) return false;

      // A non-null message stops before source.accept runs and leaves source in place.
      String error = source.validate();
      if (error != null) {
        SwtUtils.showNotice(getShell(), error);
        return false;
      }

      result = source.accept();
      // Clearing source stops a second click from accepting the same data twice and lets cancel
      // close without a prompt.
      source = null;
      return true;

    } catch (DbException ex) {
      // After a database error source is kept, so the user can try to accept again or discard the
      // data.
      ex.printStackTrace();
      SwtUtils.showNotice(getShell(), "受入できませんでした："+ex.getMessage());
      return false;
    }
  }

  protected boolean confirmDiscard() {
    if (source == null) return true;
    boolean yes  = SwtUtils.askRetry(getShell(), "読み込みデータの受入を行わずに終了して良いのですか？");
    return yes;
  }

  public static class DataAcceptDialog<T> extends SizedDialog {
    protected DataAcceptPanel<T> panel;
    private GoodsInfoPanel infoButton = new GoodsInfoPanel();

    public DataAcceptDialog(Control parentControl, String title, DataGridBase<? extends PotLine, T> proc) {
      super(parentControl, title, DialogShell.ModalType.PRIMARY_MODAL, true);
      panel = new DataAcceptPanel<>();
      panel.title = title;
      panel.source  = proc;

      Binder binder = new Binder();
      binder.bind(content, this, new MarginItem(
        new BorderAttachments.VerticalAttachments(
          null,
          panel.getPanelItem(),
          new BorderAttachments.HorizontalAttachments(infoButton.getPanelItem(), null,
            new ItemGroup(new Item2[] {
              new UDButton(null,"データ受入","accept"),
              new UDButton(null,"キャンセル","cancel")
              })))
          ));
    }

    /**
     * Both panels are initialized with the session and shell before applyValue, and the returned
     * value stays null unless the accept button succeeded.
     */
    public T getResult(Session session) {
      panel.initialize(session, getShell());
      infoButton.initialize(session, getShell());
      applyValue(session);
      return panel.result;
    }

    @MethodAnnotation
    public void accept(SelectionEvent e) {
      if (panel.acceptData()) close();
    }

    @MethodAnnotation
    public void cancel(SelectionEvent e) {
      if (panel.confirmDiscard()) close();
    }

    @Override
    protected void releaseResources() {
      panel.dispose();
      super.releaseResources();
    }
  }
}
