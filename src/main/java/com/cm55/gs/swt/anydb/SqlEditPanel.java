/*
 * Edits one SQL's title and text. The Dialog's setInput copies the given Sql's title and text into
 * the two fields, showing null as empty. getOutput writes the field texts back into that same Sql
 * object and returns TRUE. The caller's object is thus changed in place on OK and untouched on
 * cancel.
 */
package com.cm55.gs.swt.anydb;

import com.cm55.gs.anydb.AnyDatabase;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.SizedBase;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.widgets.Control;

/**
 * 一つのSQL（タイトルとSQL文）の編集。{@link SqlEditorPanel}の新規作成と編集から開かれる。
 */
public class SqlEditPanel extends BasePanel {

  /**
   * SQLを与えて開く。ＯＫでは与えたSQLにタイトルとSQL文を書き戻してTRUEを、キャンセルではnullを返す。
   */
  public static class Dialog extends InputResultDialog<SqlEditPanel, AnyDatabase.Sql, Boolean> {

    /**
     * The Sql passed to setInput, kept so getOutput can write into it; setInput must therefore run
     * before getOutput.
     */
    protected AnyDatabase.Sql sql;

    public Dialog(Control parent) {
      super(parent, "SQL編集", new SqlEditPanel());
    }

    @Override
    protected void setInput(AnyDatabase.Sql input) {
      sql = input;
      // A null title or text is shown as an empty field; saving it back then stores an empty
      // string, not null.
      panel.titleEdit.setText(input.getTitle() == null ? "" : input.getTitle());
      panel.sqlEdit.setText(input.getSqlText() == null ? "" : input.getSqlText());
    }

    @Override
    protected Boolean getOutput() {
      sql.setTitle(panel.titleEdit.getText());
      sql.setSqlText(panel.sqlEdit.getText());
      return Boolean.TRUE;
    }
  }

  @FieldMarker public NameTextField titleEdit;

  @FieldMarker public SizedBase sqlEdit;

  public SqlEditPanel() {
    panelItem = new ControllerItem(this, new VerticalAttachments(
      new TextItem(null, "タイトル", new Bind("titleEdit", NameTextField.class)),
      new TextItem(null, "SQL", new Bind("sqlEdit", SizedBase.class)),
      null));
  }
}
