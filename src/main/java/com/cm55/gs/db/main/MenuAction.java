/*
 * Base for actions selectable from the main menu. Each fixes a name, a default title and a
 * required Permission at construction; subclasses supply execute and may override isEnabled.
 */
package com.cm55.gs.db.main;

/**
 * メインメニューから選択可能なアクションの抽象
 *
 */
public abstract class MenuAction {

  /**
   * Levels an action can require, from no permission, through register staff, to supervisor.
   */
  public enum Permission {
    /** 権限不要 */
    NONE,
    /** レジ担当者権限 */
    REGISTER,
    /** 責任者用権限 */
    ROOT;
  }

  /** 動作名 */
  protected final String name;

  /** 標準タイトル */
  protected final String defaultTitle;
  
  /** 必要な権限 */
  protected final Permission permission;
  
  /** コンストラクタ */
  public MenuAction(String name, String defaultTitle, Permission permission) {
    this.name = name;
    this.defaultTitle = defaultTitle;
    this.permission = permission;
  }

  /** 動作名を返す */
  public String getName() {
    return name;
  }

  /** 標準タイトルを返す */
  public String getDefaultTitle() {
    return defaultTitle;
  }

  public Permission getPermission() {
    return permission;
  }
  
  /** 実行する */
  public abstract void execute();
  
  /**
   * 実行可能であるかどうか。
   * @return 実行可能であるかどうか。
   */
  public boolean isEnabled() {
    // Every action is enabled by default; a subclass overrides this to report when it cannot run.
    return true;
  }
  
}
