/*
 * Edits or shows the number of one Phone record on a single line: Editor uses a text field and
 * Viewer uses a label, both on top of RecordPanel. setRecord stores the record in the shared phone
 * field and calls refreshView. The editor's buildResult turns a blank number into a deferred
 * delete of the record instead of a write.
 */
package com.cm55.gs.swt.lock;

import com.cm55.gs.db.br.Phone;
import com.cm55.gs.orm.Record.RecordState;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.LabelControl;
import com.cm55.ui.TextInput;
import com.cm55.util.FieldMarker;
import com.cm55.util.TextUtil;

/**
 * 電話番号レコード（{@link Phone}）を一行で編集・表示するパネル。編集用は空で確定すると記録を削除する。
 */
public abstract class PhoneRecordPanel extends RecordPanel<Phone> {

  /** 現在の電話番号レコード */
  protected Phone phone;

  protected PhoneRecordPanel(boolean editorMode) {
    super(Phone.class, editorMode);
  }

  /** 記録を与える。nullなら新しい記録 */
  @Override
  public boolean setRecord(Phone target) {
    // A null argument is replaced by recordSource.getOrCreate(null), so callers can pass null to
    // start a fresh record. The method always returns true.
    if (target == null) target = recordSource.getOrCreate(null);
    phone = target;
    refreshView();
    return true;
  }

  /** 編集用 */
  public static class Editor extends PhoneRecordPanel {

    @FieldMarker
    public TextInput numberEdit;

    public Editor() {
      super(true);
      panelItem = new ControllerItem(this, new Bind("numberEdit", TextInput.class));
    }

    @Override
    protected void refreshView() {
      // A missing record or a null number both show as empty text.
      numberEdit.setText(phone == null || phone.phn_number == null? "":phone.phn_number);
    }

    @Override
    protected void updateEnabled() {
      numberEdit.setEnabled(enabled);
    }

    /** 空なら、閉じる時に既存の記録を削除し、IDはnull。そうでなければ書き込んでIDを返す */
    @Override
    public RecordResult buildResult() {
      // Blank input becomes null, which selects the delete path below.
      phone.phn_number = TextUtil.nullIfBlank(numberEdit.getText());
      if (phone.phn_number == null) {
        // Captured in a final local so that close acts on this record even if phone is reassigned
        // before closing.
        final Phone target = phone;
        return new ClosingRecordResult() {
          @Override
          public void close() {
            // Only an EXISTING record is deleted; a record that was never written has nothing to
            // remove.
            if (target.getState() == RecordState.EXISTING) target.delete(null);
          }
        };
      }
      // The record is written before its f_id is placed in the result.
      phone.write(null);
      return new ExistingRecordResult(phone.f_id);
    }
  }

  /** 表示用 */
  public static class Viewer extends PhoneRecordPanel {

    @FieldMarker
    public LabelControl numberLabel;

    public Viewer() {
      super(false);
      panelItem = new ControllerItem(this, new Bind("numberLabel", LabelControl.class));
    }

    @Override
    protected void refreshView() {
      numberLabel.setText(phone == null || phone.phn_number == null? "":phone.phn_number);
    }
  }

  /** {@link Editor}の別名 */
  public static class PhoneEditPanel extends Editor {
  }

  /** {@link Viewer}の別名 */
  public static class PhoneLabelPanel extends Viewer {
  }
}
