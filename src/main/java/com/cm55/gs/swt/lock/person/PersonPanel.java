/*
 * Groups the person-record panel with three editor panels that differ only by name; each passes
 * editorMode down to the person editor from PersonEditorBase.
 */
package com.cm55.gs.swt.lock.person;

import com.cm55.gs.db.br.Person;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.person.PersonEditorBase;

/**
 * 個人パネル。スタッフ編集と顧客編集の個人ページが使う名前で、中身は{@link PersonEditorBase}の編集パネル。
 * 引数はeditorModeで、falseなら開くときに個人のロックを確かめない（顧客を世帯ごと編集するときは、editCustomerが
 * 先に顧客と世帯のロックを確かめている）。
 */
public abstract class PersonPanel extends RecordPanel<Person> {

  /**
   * Passes the record class and the editor mode straight to RecordPanel and adds no state of its
   * own.
   */
  protected PersonPanel(Class<Person> recordClass, boolean editorMode) {
    super(recordClass, editorMode);
  }

  /** 個人の編集パネル */
  public static class EditPanel extends PersonEditorBase.PersonEditor {
    public EditPanel(boolean editorMode) {
      // Sets the editorMode field inherited from the person editor, so the subclasses only need to
      // forward the flag.
      this.editorMode = editorMode;
    }
  }

  /** 顧客の個人ページ */
  public static class PersonEditPanel extends EditPanel {
    public PersonEditPanel(boolean editorMode) {
      super(editorMode);
    }
  }

  /** 世帯ごと編集する顧客の個人ページ */
  public static class PersonViewPanel extends EditPanel {
    public PersonViewPanel(boolean editorMode) {
      super(editorMode);
    }
  }
}
