package com.cm55.gs.term.swt.main;

import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.MultiChoiceDefinition;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.widgets.TabFolder;

/**
 * メインウインドウのタブ。各メニューが一つのタブページになる。
 */
public class MainTabs {

  /** バインド時に作成されるタブフォルダ */
  @FieldMarker
  public TabFolder tabFolder;

  private final Item2 tabItem;

  /**
   * @param names タブ名称
   * @param pages タブページ、名称と同じ並び
   */
  public MainTabs(String[] names, Item2[] pages) {
    tabItem = new ControllerItem(this, new MultiChoiceDefinition("tabFolder", names, null, pages));
  }

  /** タブフォルダの定義を返す */
  public Item2 getTabItem() {
    return tabItem;
  }

  /**
   * バインド後に呼び出され、最初のタブを選択してフォーカスを置く。
   */
  public void initialize() {
    if (tabFolder.getItemCount() == 0) return;
    tabFolder.setSelection(0);
    tabFolder.setFocus();
  }
}
