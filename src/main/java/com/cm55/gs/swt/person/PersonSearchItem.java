package com.cm55.gs.swt.person;

import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * Search button item whose dialog is a PersonSearch pane.
 * <p>
 * The panel is one button; pressing it opens a new (modeless) person search window on the
 * panel's session. Selections made there go through the Person store, so screens following the
 * person selection see them.
 */
public class PersonSearchItem extends BasePanel {

  @FieldMarker public Button searchButton;

  public PersonSearchItem() {
    this("個人検索");
  }

  public PersonSearchItem(String text) {
    panelItem = new ControllerItem<PersonSearchItem>(this, new UDButton("searchButton", text, "search"));
  }

  /**
   * A new dialog factory is created on every call, parented to the given control.
   */
  protected PersonSearch.DialogFactory createDialog(Control parent)  {
    return new PersonSearch.DialogFactory(parent);
  }

  @MethodAnnotation
  public void search(SelectionEvent e) {
    createDialog(searchButton).show(session);
  }

  @Override protected void onEnabledChanged() {
    if (searchButton != null && !searchButton.isDisposed()) searchButton.setEnabled(isEnabled());
  }
}
