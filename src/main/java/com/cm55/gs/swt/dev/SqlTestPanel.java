/*
 * A developer panel that runs whatever SQL is typed, inside a savepoint, and shows the result in a
 * separate result window. It then rolls back to the savepoint, so nothing the statement changes is
 * kept. A database error is reported as a notice carrying the underlying cause's message.
 */
package com.cm55.gs.swt.dev;

import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.query.ResultPanel;
import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.SizedBase;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.TextUtil;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 開発用のSQLテスト。入力したSQLを実行し、結果を表示する。実行結果は必ずロールバックする。
 */
public class SqlTestPanel extends BasePanel {

  /**
   * Opens the panel in its own dialog with a fixed 600 by 400 size.
   */
  public static class Dialog extends PanelFactory<SqlTestPanel> {
    public Dialog(Control control) {
      super(control, "SQLテスト", new SqlTestPanel());
      getShell().setSize(600, 400);
    }
  }

  /** SQLの入力欄。IMEは使わない */
  public static class SqlText extends SizedBase {
    public SqlText() {
      fieldFlags = 0;
    }
  }

  @FieldMarker public SqlText sqlEdit;

  public SqlTestPanel() {
    panelItem = new ControllerItem<SqlTestPanel>(this,
      new VerticalAttachments(null,
        new TextItem(null, "SQL", new Bind("sqlEdit", SqlText.class)),
        new RightAligned(new UDButton(null, "実行する", "execute"))));
  }

  @MethodAnnotation
  public void execute(SelectionEvent e) {
    Transaction savePt = session.savepoint();
    try {
      // Line breaks become spaces so a multi-line statement is sent as one line.
      String sql = TextUtil.replaceLineBreaks(sqlEdit.getText(), " ");
      QueryResult qr = session.executeQuery(sql);
      try {
        new ResultPanel.ResultWindow(getShell()).apply(session, qr);
      } finally {
        qr.close();
      }
    } catch (DbException ex) {
      // The cause usually carries the database's own message; without one, the exception itself is
      // reported.
      Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
      SwtUtils.showNotice(getShell(), "SQLエラー：" + cause.getMessage());
    } finally {
      // Runs on success and on error alike, returning the session to its state before execution.
      savePt.rollback();
    }
  }
}
