package com.cm55.gs.swt.register;

import org.eclipse.swt.graphics.Font;

/**
 * レジスター画面のタブページ。
 * タブを選ぶとonEnterTab、別のタブに移る前にcanLeaveとonLeaveTabが呼ばれる。
 */
public interface RegisterTab {

  /** このタブが選択された */
  void onEnterTab();

  /** このタブを離れる。離れてよければtrue */
  boolean onLeaveTab();

  /**
   * このタブを離れてよいか。
   * @param active このタブが表示中であればtrue
   */
  boolean canLeave(boolean active);

  /** 表示に使うフォント */
  void setFont(Font font);

  /** 入力欄にフォーカスを置く */
  void setFocus();
}
