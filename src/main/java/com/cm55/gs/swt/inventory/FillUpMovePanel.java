/*
 * Shows the replenishment moves for one date, the goods in the selected move, and lets the user
 * enter a new move. FillUpMoveModel holds the current date and its moves, and the moves grid reads
 * its rows from the model. The goods grid reads from the goods array, which is refilled on each
 * selection. Date changes and new moves all end in showDate, which resets the moves grid and then
 * reloads the goods for the selection. The model is created in initPanel, so every button handler
 * depends on initPanel having run first.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.stock.FillUpMoveModel;
import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.inventory.FillUpMoveGoods;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 補充移動の履歴と入力。日付ごとの補充移動と、選択した移動の商品を表示する。
 */
public class FillUpMovePanel extends BasePanel {

  /**
   * Opens the panel in a dialog titled with the replenishment-move caption.
   */
  public static class FillUpMoveDialog extends BasePanel.PanelFactory<FillUpMovePanel> {
    public FillUpMoveDialog(Control parent) {
      super(parent, "補充移動", new FillUpMovePanel());
    }
  }

  @FieldMarker public Label2 dateLabel;
  @FieldMarker public GridControl2 moveGrid;
  @FieldMarker public GridControl2 goodsGrid;

  private FillUpMoveModel model;

  /**
   * Starts empty so the goods grid can be drawn before any move is selected; moveSelection
   * replaces the whole array rather than editing it.
   */
  private FillUpMoveGoods[] goods = new FillUpMoveGoods[0];

  public FillUpMovePanel() {
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
        new BorderAttachments.HorizontalAttachments(
            new ItemGroup(new Item2[] {
                new UDButton(null, "前日", "previousDay"),
                new NamedLabel("dateLabel", "2000/00/00"),
                new UDButton(null, "翌日", "nextDay") }),
            null,
            new UDButton(null, "移動入力(&N)", "newMove")),
        new BorderAttachments.HorizontalAttachments(
            new TextItem(null, "補充移動", new Bind("moveGrid", GridControl2.class)),
            new TextItem(null, "移動商品", new Bind("goodsGrid", GridControl2.class)),
            null),
        null));
  }

  @Override
  protected void initPanel() {
    // The model needs the session, which is available here and not in the constructor.
    model = new FillUpMoveModel(session);
    moveGrid.setColumns(new GridControl.Column[] {
        new GridControl.TextColumn("日時", "2000/00/00 00:00:00") {
          // Rows index straight into the model, so the row count set in showDate must match
          // model.getMoveCount().
          @Override protected String getCellText(int row) { return model.getMove(row).getTrace().formatDateTime(); }
        }
    });
    goodsGrid.setColumns(new GridControl.Column[] {
        new GridControl.RightAlignedColumn("商品コード", "0000000") {
          @Override protected String getCellText(int row) { return String.valueOf(goods[row].getGoods().gds_code); }
        },
        new GridControl.TextColumn("商品名", "あいうえおかきくけこさしすせそ") {
          @Override protected String getCellText(int row) { return goods[row].getGoods().gds_name; }
        },
        new GridControl.RightAlignedColumn("数量", "000000") {
          @Override protected String getCellText(int row) { return String.valueOf(goods[row].fmg_quantity); }
        },
        new GridControl.TextColumn("移動元", "あいうえおか") {
          @Override protected String getCellText(int row) { return goods[row].getSrcDepot().dpt_name; }
        },
        new GridControl.TextColumn("移動先", "あいうえおか") {
          @Override protected String getCellText(int row) { return goods[row].getDstDepot().dpt_name; }
        }
    });
    // Selection changes are routed by name to moveSelection, which must stay public and annotated.
    moveGrid.addListener(GridSelectionEvent.class, this, "moveSelection");
    // Fills the date label and both grids for the model's starting date.
    showDate();
  }

  @MethodAnnotation
  public void previousDay(SelectionEvent e) {
    // Steps the model one day back; showDate then reloads the grids for the new date.
    model.setDate(model.getDate().addDays(-1));
    showDate();
  }

  @MethodAnnotation
  public void nextDay(SelectionEvent e) {
    model.setDate(model.getDate().addDays(1));
    showDate();
  }

  /** 補充移動を入力し、確定した移動を実行する */
  @MethodAnnotation
  public void newMove(SelectionEvent e) {
    // A null queue means the dialog ended without a confirmed move, so nothing is committed.
    DelayedTrxQueue transactions = new FillMoveEntry.FillMoveEntryDialog(getShell()).showDialog(session);
    if (transactions == null) return;
    // The session is committed first; only then does the queued work run against the server
    // database with retries.
    session.commit();
    transactions.executeWithRetry(AppConfig.server.getDatabase());
    // Resets the model and redraws the current date so the moves grid reads the model again after
    // the move.
    model.reset();
    showDate();
  }

  @MethodAnnotation
  public void moveSelection() {
    int row = moveGrid.getSelectedRow();
    // A negative row means nothing is selected; the goods grid then shows zero rows instead of
    // failing on getMove.
    goods = row < 0 ? new FillUpMoveGoods[0] : model.getMove(row).findGoods();
    goodsGrid.setRowCount(goods.length);
    goodsGrid.redraw();
  }

  private void showDate() {
    dateLabel.setText(model.getDate().toString());
    moveGrid.setRowCount(model.getMoveCount());
    moveGrid.redraw();
    // Called last so the goods grid follows the moves just loaded rather than a move from the
    // previous date.
    moveSelection();
  }
}
