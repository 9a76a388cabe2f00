/*
 * Supplier picker used on forms. It has an optional "none" toggle button, a select button that
 * opens a PopupSelector, a label with the chosen name, and a show button that opens the supplier
 * in SupplierGroupEditorDialog. selectedSupplier is the single shared state. noneSelection and the
 * selector callback change it and fire a SupplierChangedEvent through changed, while setSupplier
 * updates the same widgets without firing. initPanel must run before any button handler, because
 * it creates the selector and sets the starting "none" state.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.ui.Item2;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.gs.swt.supplier.SupplierGroupEditorBase.SupplierGroupEditorDialog;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 仕入先選択を行う場所のGUI。
 * <li>仕入先を選択しない、という意味の「指定無し」ボタン。
 * <li>選択ボタンを押すと仕入先選択画面が現れる
 * <li>選択された仕入先の名称
 * <li>表示ボタンを押すと仕入先の内容が表示される
 * 
 */
public class SupplierSelectPanel extends BasePanel {
  private static final Log log = LogFactory.getLog(SupplierSelectPanel.class);

  @FieldMarker public Button noneButton;
  @FieldMarker public Button selectButton;
  @FieldMarker public Label2 nameLabel;
  protected PopupSelector<Supplier> supplierSelector;
  @FieldMarker public Button showButton;
  
  protected Supplier selectedSupplier;
  
  public SupplierSelectPanel() {
    // The no-argument form has a none button and no title, through this(true, null).
    this(null);
  }
  
  public SupplierSelectPanel(String title) {
    this(true, title);
  }

  public SupplierSelectPanel(boolean nonOption) {
    this(nonOption, null);
  }
  
  /**
   * コンストラクタ
   * @param nonOption 指定無しボタンを付ける場合true
   * @param title　タイトル。nullの場合は付かない
   */
  public SupplierSelectPanel(boolean nonOption, String title) {
    Item2 noneItem = new CommandButton("noneButton", "指定無し", "noneSelection");
    // When the option is off the none item is dropped from the layout, so noneButton stays null.
    // The code then checks noneButton for null before using it, except in noneSelection, which
    // only that button triggers.
    if (!nonOption) noneItem = null;
    Item2 bodyItem =
          new HorizontalAttachments(
            noneItem, 
            new HorizontalAttachments(
              new UDButton("selectButton", "仕入先選択", "supplierSelection"),
              new NamedLabel("nameLabel", ""),
              new UDButton("showButton", "表示", "showSupplier")
            ),
            null
          );
    // A title wraps the whole row in a labelled TextItem; a null title leaves it bare.
    if (title != null) bodyItem = new TextItem(null, title, bodyItem);
    panelItem = 
       new ControllerItem(
        this,
        bodyItem
      ); 
  }
  
  @Override  
  protected void initPanel() {
    supplierSelector = new PopupSelector<Supplier>(getShell(), session);
    if (noneButton != null) noneButton.setSelection(true);
    // The panel starts in the "none" state, so there is nothing to show yet.
    showButton.setEnabled(false);
  }
  
  
  private final void doNothing() {}
 
  @MethodAnnotation
  public void noneSelection(SelectionEvent e) {
    // Clicking the none button while it is already selected turns it off. It is switched back on
    // and the method returns, so the button cannot end up deselected with no supplier chosen.
    if (!noneButton.getSelection()) {
      noneButton.setSelection(true);
      return;
    }
    nameLabel.setText("");
    showButton.setEnabled(false);
    selectedSupplier = null;
    changed();
  }
 
  @MethodAnnotation
  public void supplierSelection(SelectionEvent e) {
    // SWT.RIGHT is passed to the selector unchanged as a placement/style value.
    supplierSelector.select(selectButton, SWT.RIGHT, new PopupSelector.Callback<Supplier>() {
      @Override public void onSelect(Supplier supp) {
        // A null result means the popup closed without a choice, and the current selection and
        // widgets stay unchanged.
        if (supp == null) return; 
        if (noneButton != null) noneButton.setSelection(false);
        nameLabel.setText(supp.getName());
        showButton.setEnabled(true);
        selectedSupplier = supp;
        changed();
      }
    });
  }

  protected void changed() {
    fireEvent(new SupplierChangedEvent(selectedSupplier));
  }
  
  /**
   * 仕入先を表示する。
   * @param e
   */
  @MethodAnnotation
  public void showSupplier(SelectionEvent e) {
    // The show button is enabled only while a supplier is selected, which keeps this assertion
    // true.
    assert selectedSupplier != null;
    new SupplierGroupEditorDialog(getShell()).showRecord(session, selectedSupplier);
  }
  
  /** 仕入先をセットする */
  public void setSupplier(Supplier supp) {
    // Changes the selection and widgets like the handlers do, but does not call changed, so no
    // SupplierChangedEvent is fired.
    selectedSupplier = supp;
    if (supp == null) {
      nameLabel.setText("");
      showButton.setEnabled(false);
      if (noneButton != null) noneButton.setSelection(true);
    } else {
      if (noneButton != null) noneButton.setSelection(false);
      nameLabel.setText(supp.getName());
      showButton.setEnabled(true);
    }
  }
  
  /** 仕入先を得る。指定無しの場合null */
  public Supplier getSupplier() {
    return selectedSupplier;
  }
  
  /** 仕入先IDを得る。指定無しの場合null */
  public Long getSupplierId() {
    Long result = null;
    if (selectedSupplier != null) {
      result = selectedSupplier.f_id;
    }
    if (log.isTraceEnabled()) log.trace("getSupplierId "+result);
    return result;
  }
  
  /** 仕入先変更イベント */
  public static class SupplierChangedEvent {
    /** 仕入先 */
    public Supplier supplier;

    /** コンストラクタ */
    protected SupplierChangedEvent(Supplier supplier) {
      this.supplier = supplier;
    }
  }

  @Override
  protected void applyEnabled() {
    // Only the none and select buttons follow the enabled flag. The show button's state is set
    // only by whether a supplier is selected.
    if (noneButton != null) noneButton.setEnabled(enabled);
    selectButton.setEnabled(enabled);
  }
  
}
