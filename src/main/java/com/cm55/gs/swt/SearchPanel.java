/*
 * Opens a dialog from a search button and keeps at most one such dialog open at a time. search
 * builds the dialog through the subclass's createDialog, keeps it in targetPanel and registers
 * closing for its closed event; closing clears targetPanel so the button can open a new dialog.
 */
package com.cm55.gs.swt;

import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.DialogBase;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 検索ボタンでダイアログを開くパネル
 *
 */
public abstract class SearchPanel<T extends BasePanel.BasePanelWindow> extends BasePanel {

  @FieldMarker
  public Button button;

  protected T targetPanel;

  public SearchPanel() {
    this(null);
  }

  public SearchPanel(String title) {
    // A null title, including the one passed by the no-argument constructor, gives the default
    // button caption.
    if (title == null) title = "検索";

    panelItem = new ControllerItem<SearchPanel<T>>(this, 
      new UDButton("button", title, "search")
    ); 
  }

  @Override
  protected void onInit() {}

  private final void reset() {}


  protected abstract T createDialog(Control parent);

  @MethodAnnotation
  public void search(SelectionEvent e) {
    // ダイアログは同時に一つだけ開く
    if (targetPanel != null) return;
    targetPanel = createDialog(button);
    targetPanel.addEventHandler(DialogBase.ClosedEvent.class, this, "closing");
    targetPanel.show(appContext);
  }

  @MethodAnnotation
  public void closing() {
    targetPanel = null;
  }
}
