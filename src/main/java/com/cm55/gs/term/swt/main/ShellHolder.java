package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.ObjectTreeNode;
import com.cm55.gs.db.main.MenuAction;

import java.util.Map;

import org.eclipse.swt.widgets.Shell;

/**
 * メインタブの機能が使用する環境。
 * The shell is that of the one main window, shared by every function.
 */
public class ShellHolder {

  /** 機能の画面の親となるシェル */
  public static Shell shell;

  /** タブ・グループ・機能のツリー */
  public ObjectTreeNode rootNode;

  /** 機能名から機能へのマップ */
  public Map<String, MenuAction> mainFuncs;
}
