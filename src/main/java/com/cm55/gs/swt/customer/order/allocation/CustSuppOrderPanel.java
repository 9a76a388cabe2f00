/*
 * Panel with an order-kind combo above an OrderGoodsPanel. initialize loads every OrderKind into
 * the combo, selects the first, listens for changes and calls reload. reload builds a new
 * AssumedOrderBuilder and passes it, with the chosen kind, to the goods panel. A kind change
 * reuses the current builder, while a completed order rebuilds it. The goods panel's initControls
 * swaps its toggle and quantity columns for read-only ones.
 */
package com.cm55.gs.swt.customer.order.allocation;

import com.cm55.gs.bl.billing.AssumedOrderBuilder;
import com.cm55.gs.db.supplier.OrderKind;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.supplier.order.OrderGoodsPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ComboField;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl.CellEditor;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

/**
 * 客注振分。仮注文状態の顧客取引品を、それぞれの主仕入先への発注として発注書にする。
 */
public class CustSuppOrderPanel extends BasePanel {

  @FieldMarker public ComboField kindCombo;

  /**
   * Holds the same order as the combo items, so a combo index is also an index here.
   */
  private OrderKind[] kinds = new OrderKind[0];

  private AssumedOrderBuilder orderModel;

  /** 発注書の作成後は、残った仮注文で作り直す */
  private OrderGoodsPanel goodsPanel = new OrderGoodsPanel() {
    @Override
    protected void onOrderCompleted() {
      reload();
    }

    /** 仮注文の行（CustomerRow）は常に発注し、数量は顧客の注文数のまま。発注・数量の欄は変えられない */
    @Override
    protected void initControls() {
      super.initControls();
      GridControl.ColumnSet columns = ((GridControl) goodsGrid.getControl()).getColumns();
      // The new array keeps every column at its position. Only the two column types below are
      // replaced, and the rest are reused as they are.
      GridControl.Column[] fixed = new GridControl.Column[columns.getCount()];
      for (int i = 0; i < fixed.length; i++) {
        GridControl.Column column = columns.getColumn(i);
        // The replacement has no editable cells and ignores clicks, so a row's order flag cannot
        // be switched off.
        if (column instanceof OrderToggleColumn) column = new OrderToggleColumn() {
          @Override protected boolean isEditableCell(int row) { return false; }
          @Override protected void onRowClicked(int row) { }
        };
        // Returning no editor as well as blocking edits means the customer's ordered quantity
        // cannot be typed over.
        if (column instanceof QuantityColumn) column = new QuantityColumn() {
          @Override protected boolean isEditableCell(int row) { return false; }
          @Override protected CellEditor createEditor(int row) { return null; }
        };
        fixed[i] = column;
      }
      goodsGrid.setColumns(fixed);
    }
  };

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/buying/CustSuppOrder.html");
  }

  public CustSuppOrderPanel() {
    addChild(goodsPanel);
    panelItem = new ControllerItem(this, new VerticalAttachments(
      new TextItem(null, "発注種類", new Bind("kindCombo", ComboField.class)),
      goodsPanel.getItem(), null));
  }

  @Override
  protected void initialize() {
    OrderKind.OrderKindStore store = session.getStore(OrderKind.class);
    kinds = store.getAllRecords(null);
    String[] names = new String[kinds.length];
    for (int i = 0; i < kinds.length; i++) names[i] = kinds[i].sok_name;
    kindCombo.setItems(names);
    // With no kinds nothing is selected. selectedKind then gives null, and that null is passed to
    // the goods panel.
    if (kinds.length > 0) kindCombo.select(0);
    kindCombo.addNamedListener(ComboField.ComboSelectEvent.class, this, "kindSelection");
    reload();
  }

  private OrderKind selectedKind() {
    int index = kindCombo.getSelectionIndex();
    // A combo index of -1, meaning no selection, maps to null instead of indexing the array.
    return index < 0 ? null : kinds[index];
  }

  /** 仮注文を読み直す */
  protected void reload() {
    // A new builder each time re-reads the assumed orders from the session, so orders already
    // placed drop out.
    orderModel = new AssumedOrderBuilder(session);
    goodsPanel.setOrderModel(orderModel, selectedKind());
  }

  @MethodAnnotation
  public void kindSelection(ComboField.ComboSelectEvent e) {
    // Only the kind changes here. The builder and the assumed orders it has read stay the same.
    goodsPanel.setOrderModel(orderModel, selectedKind());
  }
}
