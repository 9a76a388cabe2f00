/*
 * Wraps a single-selection SWT List made by createControl; the item methods forward to it, so the
 * control must exist before they are called. A user selection calls notifyModified, then the
 * onItemSelected hook, then fires a SelectionInfo with the new index. select changes the selection
 * without running that listener.
 */
package com.cm55.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;

public class SelectList extends BaseControl {

  protected int style;
  protected List list;

  public SelectList() {
    style = SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL;
  }

  @Override
  protected Control createControl(Composite parent) {
    list = new List(parent, style);
    list.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        notifyModified();
        int index = list.getSelectionIndex();
        onItemSelected(index);
        fireEvent(new SelectionInfo(index));
      }
    });
    return list;
  }

  public void setItems(String[] names) {
    list.setItems(names);
  }

  public void setItem(int index, String name) {
    list.setItem(index, name);
  }

  public void addItem(String name) {
    list.add(name);
  }

  public void insertItem(int index, String name) {
    list.add(name, index);
  }

  public void moveItemUp(int pos) {
    // The item moves by removal and then re-adding one slot up: [a,b,c] with pos 2 becomes
    // [a,c,b]. Position 0 is outside the asserted range.
    assert (0 < pos && pos < count());
    String item = list.getItem(pos);
    list.remove(pos);
    list.add(item, pos - 1);
  }

  public void moveItemDown(int pos) {
    // [a,b,c] with pos 0 becomes [b,a,c]; the last index is outside the asserted range.
    assert (0 <= pos && pos < count() - 1);
    String item = list.getItem(pos);
    list.remove(pos);
    list.add(item, pos + 1);
  }

  public String getItem(int index) {
    return list.getItem(index);
  }

  public void clearItems() {
    list.setItems(new String[] {});
  }

  public void removeItem(int index) {
    list.remove(index);
  }

  public int count() {
    return list.getItemCount();
  }

  public String[] getItems() {
    // Builds a new array, so changing the array does not change the list.
    String[] newItems = new String[list.getItemCount()];
    for (int i = 0; i < newItems.length; i++) {
      newItems[i] = list.getItem(i);
    }
    return newItems;
  }

  /**
   * 項目が選択されたときに呼ばれる。サブクラスでオーバーライドする。
   */
  protected void onItemSelected(int index) {}

  public void select(int index) {
    // Any negative index clears the selection.
    if (index < 0) list.deselectAll();
    else
      list.select(index);
  }

  public int getSelectionIndex() {
    return list.getSelectionIndex();
  }

  @Override
  public void setEnabled(boolean enabled) {
    if (isEnabled() == enabled) return;
    super.setEnabled(enabled);    
  }
  
  /**
   * The payload fired after a user selection; index is the list's selection index at that moment.
   */
  public static class SelectionInfo {
    public int index;

    protected SelectionInfo(int index) {
      this.index = index;
    }
  }
}
