/*
 * Wraps an SWT TabFolder whose tabs all share one content control, rebuilding the tab items only
 * when the list of names changes. A user selection marks the control modified and calls
 * onTabSelected, while setItems and select raise updateDepth so selection events they trigger are
 * ignored, and clear the modified flag afterwards.
 */
package com.cm55.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class TabbedControl extends BaseControl {

  protected int style = 0;

  protected TabFolder tab;

  private String[] tabNames = new String[0];

  protected Control tabControl;

  @Override
  protected Control createControl(Composite parent) { 
    tab = new TabFolder(parent, style);
    tab.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Events that fire while setItems or select run are dropped, so programmatic changes never
        // notify listeners.
        if (updateDepth == 0) {
          notifyModified();
          onTabSelected(tab.getSelectionIndex());
        }
      }
    });
    return tab;
  }
  
  /** プログラムからの更新中は0より大きく、選択イベントを無視する */
  protected int updateDepth = 0;
  
  /**
   * タブ名を更新する。それ以外のものは一切更新しない。
   * タブ名が同じ場合には更新しない。
   */
  public void setItems(String[] names) {
    
    updateDepth++;
    try {
      // 項目数が同じである場合、すべての名前が一致すれば何もしない。
      if (tabNames.length == names.length) {
        // Compares from the last name back; for old {"A","B"} and new {"A","B"}, cindex runs 1, 0,
        // -1 and the method returns unchanged. names must be non-null.
        int cindex = names.length-1;
        for (; cindex >= 0; cindex--) {
          String lastName = tabNames[cindex];
          String newName = names[cindex];
          if (lastName.equals(newName) == false) break;
        }
        // Returning inside try still runs finally, so updateDepth is restored.
        if (cindex < 0) return;
      }      
      tabNames = new String[names.length];
      System.arraycopy(names, 0, tabNames, 0, names.length);
      
      // 古いタブを破棄
      TabItem[] delItems = tab.getItems();
      // Old items are disposed before new ones are made, so the folder ends with exactly
      // names.length tabs.
      for (int i = 0; i < delItems.length; i++) delItems[i].dispose();

      // 新しいタブを作成
      TabItem[] newItems = new TabItem[tabNames.length];
      for (int i = 0; i < tabNames.length; i++) {
        TabItem ti = new TabItem(tab, 0);
        ti.setText(tabNames[i]);
        newItems[i] = ti;
      }
      
      // すべてのタブアイテムにtabControlを割り当てる
      for (int i = tabNames.length-1; i >= 0; i--) {
        // Every tab shows the single tabControl, so it has to be set before setItems; later
        // changes to tabControl do not reach existing tabs.
        newItems[i].setControl(tabControl);
      }
      // A programmatic rebuild is not counted as a user modification.
      clearModified();
    } finally {
      updateDepth--;
    }
  }
  
  protected void onTabSelected(int index) {}
  
  /** 選択する */
  public void select(int index) {
    updateDepth++;
    try {
      tab.setSelection(index);
      clearModified();
    } finally {
      updateDepth--;
    }
  }
  
  /** インデクスを得る */
  public int getSelectionIndex() {
    return tab.getSelectionIndex();
  }
  
}
