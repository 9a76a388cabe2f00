package com.cm55.gs.swt.imp;

import com.cm55.gs.db.imp.ImportTemplate;

/**
 * 読込テンプレート供給インタフェース。
 *
 * @param <C> コンテキストの型
 */
public interface TemplateListSource<C> {


  /**
   * テンプレートリストを取得する。
   * @param context テンプレートリストの特定用
   * @return テンプレートリスト
   */
  ImportTemplate.AList getTemplateList(C context);

}
