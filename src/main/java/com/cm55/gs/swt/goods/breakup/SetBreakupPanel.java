/*
 * Lets a user pick a depot and a set parent goods, lists that parent's child goods with their
 * quantities and stock, and runs a divide or compose operation through a BreakupOperation model.
 * Choosing a depot or a parent updates the model and then calls reset. reset enables the two
 * action buttons and sizes the child grid only when the model reports itself valid. The grid
 * columns read every cell straight from the model by row index. Divide and compose share one flow:
 * quantity dialog, shortage warning, confirmation, model call, session commit, then running any
 * returned delayed transaction queue and refreshing.
 */
package com.cm55.gs.swt.goods.breakup;

import com.cm55.gs.bl.stock.BreakupOperation;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.Trace;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.swt.depot.selection.DepotSelectedEvent;
import com.cm55.gs.swt.dialog.QuantityInputDialog;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.gs.swt.search.GoodsSearchPopup;
import com.cm55.gs.swt.settings2.DisplayableDepotList;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * セット組み合わせ/分割画面
 *
 */
public class SetBreakupPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(SetBreakupPanel.class);

  private DisplayableDepotList depotPanel;

  @FieldMarker public Button parentButton;

  @FieldMarker public Label2 goodsLabel;

  private GoodsInfoPanel infoButton;

  private GoodsSearchPopup goodsSearch;

  @FieldMarker public GridControl2 childGrid;

  @FieldMarker public Button divideButton;

  @FieldMarker public Button composeButton;

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/inventory/SetBreakup.html");
  }

  public static class Factory extends PanelFactory<SetBreakupPanel> {
    public Factory(Control parentControl) {
      super(parentControl, "セット結合・分割", new SetBreakupPanel());
    }
  }

  public SetBreakupPanel() {
    addChild(depotPanel = new DisplayableDepotList(false, "デポ選択"));
    addChild(infoButton = new GoodsInfoPanel());

    // The third UDButton argument matches the name of an annotated handler method below, so
    // handler names and these strings must change together.
    Item2 parentItem = new TextItem(
      null, "親商品",
      new HorizontalAttachments(
        new UDButton("parentButton", "親商品", "searchGoods"),
        new NamedLabel("goodsLabel", ""),
        new UDButton(null, "情報", "parentInfo")
      )
    );

    Item2 childItem = new TextItem(null, "子商品", new Bind("childGrid", GridControl2.class));

    Item2 controlItem = new HorizontalAttachments(
      infoButton.getItem(),
      null,
      new ItemGroup(
        new UDButton("divideButton", "分割", "divide"),
        new UDButton("composeButton", "結合", "compose")
      )
    );

    // The parent row and depot list share the top line, the child grid takes the middle, and the
    // info and action buttons sit at the bottom.
    panelItem = new ControllerItem(
      this,
      new VerticalAttachments(
        new ItemGroup(parentItem, depotPanel.getItem()),
        childItem,
        controlItem
      )
    );
  }

  @Override
  protected void initView() {

    // デポ選択の変更を受け取る
    depotPanel.addListener(DepotSelectedEvent.class, this, "depotSelection");

    // 子商品グリッドの列設定
    childGrid.setColumns(
      new NumberColumn("ｺｰﾄﾞ", "12345678") {
        @Override
        protected Number getNumber(int row) {
          return breakupModel.getChild(row).getGoods().gds_code;
        }
      },
      new Column("商品", null) {
        @Override
        protected String getCellText(int row) {
          return breakupModel.getChild(row).getGoods().getFullName();
        }
      },
      new RightAlignedColumn("構成数", "0123456789") {
        @Override
        protected String getCellText(int row) {
          return breakupModel.getChild(row).scd_quantity.toString();
        }
      },
      new RightAlignedColumn("実在庫", "0123456789") {
        @Override
        protected String getCellText(int row) {
          // A zero available quantity is shown as an empty cell rather than as a number.
          GsQuantity quantity = breakupModel.getChildAvailable(row);
          if (quantity.isZero()) return "";
          return quantity.toString();
        }
      }
    );
    // Multi-selection is on, but childSelection only looks at the event's single row value.
    childGrid.setMultiSelect(true);

    childGrid.addListener(GridSelectionEvent.class, this, "childSelection");

    // The model is created here, so no handler may run before initView. Both buttons stay disabled
    // until reset finds the model valid.
    breakupModel = new BreakupOperation(session);
    divideButton.setEnabled(false);
    composeButton.setEnabled(false);
  }
  private  BreakupOperation breakupModel;

  @MethodAnnotation
  public void parentInfo(SelectionEvent e) {
    // With no parent chosen there is no goods record to announce, so the click is ignored.
    if (breakupModel.getParent() == null) return;
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    // Fires a changed-record notification for the parent goods on the goods store, then clears the
    // child grid selection.
    goodsStore.fireChangedRecord(this, breakupModel.getParent().getGoods());
    childGrid.setSelection(-1, -1);
  }

  /** デポ選択時のハンドラ */
  @MethodAnnotation
  public void depotSelection(DepotSelectedEvent e) {
    // The event's selection is cast to Depot, so any other selection type throws
    // ClassCastException here.
    breakupModel.setDepot((Depot)e.selection);
    reset();
  }

  @MethodAnnotation
  public void searchGoods(SelectionEvent e) {
    // The search popup is built on first use and reused for later searches.
    if (goodsSearch == null)
      goodsSearch = new GoodsSearchPopup(getShell(), session);
    goodsSearch.show(parentButton, 1024, new PopupSelector.IndexCallback<SetParent>() {
      @Override
      public void selected(SetParent p) {
        // The chosen parent replaces the previous one, and reset then rebuilds the label and grid
        // for it.
        breakupModel.setParent(p);
        reset();
      }
    });
  }

  /**
   * When the model is invalid, both buttons are disabled and the grid is emptied. The label then
   * shows code and name only if a parent exists, and is otherwise left as it was. When valid, the
   * label adds the parent's available stock and the grid gets childCount rows.
   */
  protected void reset() {
    if (log.isTraceEnabled()) log.trace("reset");

    divideButton.setEnabled(breakupModel.isValid());
    composeButton.setEnabled(breakupModel.isValid());
    if (!breakupModel.isValid()) {
      if (breakupModel.getParent() != null) {
        Goods goods = breakupModel.getParent().getGoods();
        goodsLabel.setText(goods.gds_code + "：" + goods.getFullName());
      }
      childGrid.setRowCount(0);
      return;
    }
    Goods goods = breakupModel.getParent().getGoods();
    goodsLabel.setText(goods.gds_code + "：" + goods.getFullName() + " " + "実" + "在庫 " + breakupModel.getParentAvailable());
    childGrid.setRowCount(breakupModel.childCount());
  }

  @MethodAnnotation
  public void childSelection(GridSelectionEvent e) {
    // A negative row means no row is selected, so nothing is fired.
    if (e.row < 0) return;
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    // Notifies by the child's goods id with a null source.
    goodsStore.fireChanged(null, breakupModel.getChild(e.row).scd_goods_id);
  }

  @MethodAnnotation
  public void divide(SelectionEvent e) {
    // Rechecks validity at click time instead of trusting the button state.
    if (!breakupModel.isValid()) {
      SwtUtils.showNotice(getShell(), "処理できません");
      return;
    }

    GsQuantity quantity = new QuantityInputDialog(getShell(), "分割する親商品の数量").open();
    // A cancelled dialog (null) or a zero quantity ends the action with no change.
    if (quantity == null || quantity.isZero()) return;

    if (log.isTraceEnabled()) log.trace("check " + breakupModel.getParentQuantity() + ", " + quantity);

    // Example: a parent quantity of 3 against a request of 5 gives compareTo < 0. The user is
    // warned of an outbound underflow and may still go ahead.
    if (breakupModel.getParentQuantity().compareTo(quantity) < 0) {
      boolean yes = SwtUtils.askRetry(getShell(), "親商品の数量が足りません。\n" +
  "実行すると出庫アンダーフローが発生しますが、よろしいですか？");
      if (!yes) return;
    }

    boolean yes = SwtUtils.askRetry(getShell(), quantity + "個の「" + breakupModel.getParent().getGoods().getFullName() + "」を\n" +
        "分割して子商品を生成します");
    if (!yes) return;

    Trace trace = TerminalTraceFactory.getTerminalTrace(getShell(), session);
    // The model builds its changes and may return a queue of deferred transactions. The session is
    // committed first, and only then is the queue run with retry against the database; null means
    // nothing was deferred.
    DelayedTrxQueue txs = breakupModel.divide(trace, quantity);
    session.commit();
    if (txs != null) txs.executeWithRetry(session.getDatabase());

    // Refreshes the buttons, label stock and grid after the change.
    reset();
  }

  @MethodAnnotation
  public void compose(SelectionEvent e) {
    if (!breakupModel.isValid()) {
      SwtUtils.showNotice(getShell(), "処理できません");
      return;
    }

    GsQuantity quantity = new QuantityInputDialog(getShell(), "結合して作成する親商品の数量").open();
    if (quantity == null || quantity.isZero()) return;

    // Checks the request against the model's getMaxBreakable value. Example: a value of 2 against
    // a request of 3 triggers the underflow warning.
    if (breakupModel.getMaxBreakable().compareTo(quantity) < 0) {
      boolean yes = SwtUtils.askRetry(getShell(), "子商品の数量が足りません。\n" +
  "実行すると出庫アンダーフローが発生しますが、よろしいですか？");
      if (!yes) return;
    }

    boolean yes = SwtUtils.askRetry(getShell(), "子商品を結合して\n" +
        quantity + "個の「" + breakupModel.getParent().getGoods().getFullName() + "」を生成します");
    if (!yes) return;

    Trace trace = TerminalTraceFactory.getTerminalTrace(getShell(), session);
    // Same commit-then-queue order as divide.
    DelayedTrxQueue txs = breakupModel.compose(trace, quantity);
    session.commit();
    if (txs != null) txs.executeWithRetry(session.getDatabase());

    reset();
  }

}
