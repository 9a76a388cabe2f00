/*
 * Edits one SqlRegistry record's name, description and SQL text, and can run the SQL as a query,
 * showing the rows in a result window. SqlRegistryEditFactory wraps the page in a dialog. setInput
 * copies the record into the fields through setRegistry, and getOutput writes the fields back into
 * that same record through getRegistry, so setRegistry must run before getRegistry. Running takes
 * a savepoint and rolls back to it whatever happens.
 */
package com.cm55.gs.swt.query;

import com.cm55.gs.db.SqlRegistry;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.BaseControl;
import com.cm55.ui.BaseControl.ModifiedListener;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.DefaultSizeItem;
import com.cm55.ui.Item2;
import com.cm55.ui.SizedBase;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.TextUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class SqlRegistryEditPage extends BasePanel {

  public static class SqlRegistryEditFactory extends DialogBase<SqlRegistryEditPage, SqlRegistry> {
    public SqlRegistryEditFactory(Control control) {
      super(control, "簡易SQL編集・実行", new SqlRegistryEditPage());
      getShell().setSize(500, 450);
    }
    @Override
    protected void setInput(SqlRegistry in) {
      panel.setRegistry(in);
    }

    @Override
    protected SqlRegistry getOutput() {
      return panel.getRegistry();
    }

  }

  private static final Log log = LogFactory.getLog(SqlRegistryEditPage.class);

  protected SqlRegistry registry;

  @FieldMarker
  public NameTextField nameEdit;
  @FieldMarker
  public DefaultSizeItem descEdit;
  @FieldMarker
  public SqlTextEdit sqlEdit;

  public class SqlTextEdit extends SizedBase {
    public SqlTextEdit() {
      fieldFlags = 0;
    }
  }

  public SqlRegistryEditPage() {
    Item2 descItem = new TextItem(null, "説明",
      new Bind("descEdit", DefaultSizeItem.class));
    Item2 sqlItem = new TextItem(null, "SQL", 
      new Bind("sqlEdit", SqlTextEdit.class));
    // The Bind names match the fields nameEdit, descEdit and sqlEdit, and "execute" matches the
    // execute method, so renaming one means changing the string. The description and SQL rows are
    // weighted 30 and 70.
    panelItem = new ControllerItem<SqlRegistryEditPage>(this,
      new VerticalAttachments(
        new TextItem(null, "名称",
          new Bind("nameEdit", NameTextField.class)),
        new WeightedRowGroup(new Item2[] {descItem, sqlItem}, new int[] {30, 70}),
        new TextItem(null, "実行", 
          new RightAligned(new UDButton(null, "実行する", "execute")))));
  }

  @Override
  protected void onInit()  {
    sqlEdit.addModifiedListener(new ModifiedListener() {
      @Override
      public void onModified(BaseControl control) {
        SqlRegistryEditPage.this.onSqlModified();
      }
    });
  }

  private final void reset() {  }

  public void setRegistry(SqlRegistry in) {
    registry = in;
    nameEdit.setText(in.sqr_name);
    descEdit.setText(in.sqr_desc);
    sqlEdit.setText(in.sqr_sql);
  }

  protected void onSqlModified() {
    if (log.isTraceEnabled()) log.trace("sqlModified");
  }

  @MethodAnnotation
  public void execute(SelectionEvent e) {
    // 実行結果は必ずロールバックする
    Transaction m = appContext.savepoint();

    try {
      // Line breaks are replaced by spaces, so a query typed over several lines is sent as a
      // single line.
      String sql = TextUtil.replaceLineBreaks(sqlEdit.getText(), " ");
      if (log.isTraceEnabled()) log.trace("sql:" + sql);
      QueryResult qr = appContext.executeQuery(sql);
      // The inner finally closes the result even if showing the window throws, before the outer
      // finally rolls back.
      try {
        new ResultPanel.ResultWindow(getShell()).apply(appContext, qr);
      } finally {
        qr.close();
      }
    } catch (DbException ex) {
      // Only DbException is caught and shown, and the rollback in finally still runs after this
      // early return.
      SwtUtils.showNotice(getShell(), "SQLエラー：" + buildErrorMessage(ex));
      return;
    } finally {
      m.rollback();
    }
  }

  protected String buildErrorMessage(Throwable ex) {
    // Walks the cause chain, for example a DbException wrapping an SQLException, and returns the
    // first 10 lines of the first SQLException's stack trace. With no SQLException in the chain, a
    // fixed placeholder is returned.
    for (; ex != null; ex = ex.getCause()) {
      if (ex instanceof SQLException) {
        StringWriter strings = new StringWriter();
        ex.printStackTrace(new PrintWriter(strings));
        return TextUtil.firstLines(strings.toString(), 10);
      }
    }
    return "(不明)";
  }

  public SqlRegistry getRegistry() {
    // Writes into the record given to setRegistry, so the caller's object holds the edited values
    // once this returns.
    registry.sqr_name = nameEdit.getText();
    registry.sqr_desc = descEdit.getText();
    registry.sqr_sql = sqlEdit.getText();
    return registry;
  }

}
