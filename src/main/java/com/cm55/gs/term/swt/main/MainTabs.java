/*
 * Places the main window's tab folder. The constructor copies the builder's folder definition
 * under the field name tabFolder so that binding fills that field. initialize must run after
 * binding, once tabFolder is set; it loads the custom tabs, then selects and focuses the first
 * tab.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.MultiChoiceDefinition;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

/**
 * メインウインドウのタブ。MainTabFolderBuilderの作るタブ（カスタムタブと各機能タブ）をメインウインドウに置く。
 */
public class MainTabs {

  /** バインド時に作成されるタブフォルダ */
  @FieldMarker
  public TabFolder tabFolder;

  private final MainTabFolderBuilder builder;
  private final Item2 tabItem;

  public MainTabs(Shell shell) {
    builder = new MainTabFolderBuilder(shell);
    MultiChoiceDefinition folder = builder.getTabFolder();
    tabItem = new ControllerItem(this,
        new MultiChoiceDefinition("tabFolder", folder.names, folder.method, folder.items));
  }

  /** タブフォルダの定義を返す */
  public Item2 getTabItem() {
    return tabItem;
  }

  /**
   * バインド後に呼び出され、カスタムタブをロードし、最初のタブを選択する。
   */
  public void initialize() {
    builder.load();
    tabFolder.setSelection(0);
    tabFolder.setFocus();
  }
}
