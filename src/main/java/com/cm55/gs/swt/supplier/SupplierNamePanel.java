/*
 * Shows a supplier's name next to a button that opens that supplier in a group editor dialog.
 * setSupplier is the only place that changes the name, the button state and the stored supplier
 * together. The button stays disabled until a non-null supplier is set.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 仕入先名表示パネル
 */
public class SupplierNamePanel extends BasePanel {

  @FieldMarker
  public Label2 nameLabel;

  @FieldMarker
  public Button showButton;

  /** 仕入先 */
  protected Supplier supplier;

  public SupplierNamePanel() {
    Item2 item =
      new BorderAttachments.HorizontalAttachments(
        null,
        new NamedLabel("nameLabel", ""),
        new UDButton("showButton", "表示", "showSupplier"));
    panelItem = new ControllerItem(this, item);
  }

  @Override
  protected void initControls() {
    // Starts disabled because no supplier is held yet.
    showButton.setEnabled(false);
  }

  private final void updateView() {}

  @MethodAnnotation
  public void showSupplier(SelectionEvent e) {
    // Relies on the button being disabled whenever no supplier is held.
    assert(supplier != null);
    new SupplierGroupEditorBase.SupplierGroupEditorDialog(getShell()).showRecord(session, supplier);
  }

  /** 仕入先を設定する */
  public void setSupplier(Supplier supp) {
    if (supp == null) {
      nameLabel.setText("");
      showButton.setEnabled(false);
    } else {
      nameLabel.setText(supp.getName());
      showButton.setEnabled(true);
    }
    // The label and button are updated before the reference is stored; null clears both.
    supplier = supp;
  }

  /** 仕入先を取得する */
  public Supplier getSupplier() {
    return supplier;
  }
}
