/*
 * Button-and-label panel for picking one maker. initialize builds the popup from the panel's shell
 * and session. The button opens that popup below itself, and a chosen maker goes through setMaker,
 * which stores the selection and updates the label.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * メーカー選択を行う場所のGUI。
 * 選択ボタンでメーカー選択ポップアップが現れ、選択されたメーカー名を表示する。
 */
public class MakerSelector extends BasePanel {

  @FieldMarker public Button selectButton;
  @FieldMarker public Label2 nameLabel;

  protected MakerPopup makerPopup;

  protected Maker selectedMaker;

  public MakerSelector() {
    panelItem = new ControllerItem(this,
      new HorizontalAttachments(
        new UDButton("selectButton", "メーカー選択", "makerSelection"),
        new NamedLabel("nameLabel", ""),
        null
      ));
  }

  @Override
  protected void initialize() {
    // The popup reads the makers once, here, so makers added later are not listed until it is
    // built again.
    makerPopup = new MakerPopup(getShell(), session);
  }

  @MethodAnnotation
  public void makerSelection(SelectionEvent e) {
    // makerSelection is bound by name from the UDButton in the constructor; the popup opens under
    // selectButton.
    makerPopup.show(selectButton, SWT.BOTTOM, new PopupSelector.IndexCallback<Maker>() {
      @Override
      public void selected(Maker maker) {
        // Closing the popup without a choice keeps the current maker.
        if (maker == null) return;
        setMaker(maker);
      }
    });
  }

  /** メーカーをセットする。nullは指定無し */
  public void setMaker(Maker maker) {
    selectedMaker = maker;
    // A null maker clears the label to empty text.
    nameLabel.setText(maker == null ? "" : maker.getName());
  }

  /** メーカーを得る。指定無しの場合null */
  public Maker getMaker() {
    return selectedMaker;
  }

  /** メーカーIDを得る。指定無しの場合null */
  public Long getMakerId() {
    // Reads the maker's f_id field directly; null means no maker is set.
    return selectedMaker == null ? null : selectedMaker.f_id;
  }

  @Override
  protected void applyEnabled() {
    // Only the button follows the enabled flag; the label is left as it is.
    selectButton.setEnabled(enabled);
  }
}
