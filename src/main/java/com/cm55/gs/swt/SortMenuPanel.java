/*
 * A sort button that drops down a menu of sorter names and posts a SortResult holding a fresh
 * comparator from the chosen sorter.
 */
package com.cm55.gs.swt;

import com.cm55.gs.db.util.SortComparator;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.ContextMenu;
import com.cm55.gs.swt.menu.Menus;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class SortMenuPanel<T> extends BasePanel {

  private Sorter<T>[] sorters;
  
  @FieldMarker
  public Button button;
  
  private ContextMenu menu;
  
  public SortMenuPanel() {
    panelItem = new ControllerItem(this, new UDButton(
        "button", "ソート", "buttonPressed"
    ));
  }
  
  @Override
  protected void init() {}

  public static class SortResult<T> {
    public SortComparator<T> comparator;
  }
  
  public void setSorters(Sorter<T>[] sorters) {
    this.sorters = sorters;
    // Each sorter gets the panel's session as it is at the time of this call.
    for (Sorter<T> sorter: sorters) sorter.owner = session;
  }
  
  @MethodAnnotation
  public void buttonPressed(SelectionEvent se) {
    
    // The menu is built once, on the first press, from the sorters set by then, so setSorters must
    // be called before any press.
    if (menu == null) {
      String[] names = new String[sorters.length];
      for (int i = 0; i < names.length; i++) names[i] = sorters[i].getName();
      menu = new ContextMenu(getShell(), names);
    }
    
    menu.show(button, SWT.DOWN, new Menus.IndexCallback() {
      
      @Override
      public void onSelect(Integer index) {
        SortResult<T> e = new SortResult<T>();
        // A new comparator is made for every selection, so each posted SortResult has its own.
        e.comparator = sorters[index].createComparator();
        SortMenuPanel.this.post(e);
      }
    });
    
  }
  
    public static abstract class Sorter<T> {
    /**
     * Set only by setSorters.
     */
    protected Session owner;
    protected abstract String getName();
    protected abstract SortComparator<T> createComparator();
  }
}
