package com.cm55.gs.swt.person;

import com.cm55.gs.swt.SearchButtonItem;

import org.eclipse.swt.widgets.Control;

/**
 * Search button item whose dialog is a PersonSearch pane.
 */
public class PersonSearchItem extends SearchButtonItem<PersonSearch.DialogFactory> {

  public PersonSearchItem() {}

  public PersonSearchItem(String text) {
    super(text);
  }
  
  /**
   * A new dialog factory is created on every call, parented to the given control.
   */
  @Override protected PersonSearch.DialogFactory createDialog(Control parent)  {
    return new PersonSearch.DialogFactory(parent);
  }
  
}
