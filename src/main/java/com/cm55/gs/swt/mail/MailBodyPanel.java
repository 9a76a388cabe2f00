/*
 * Displays one stored mail, with its message text in one area and a table of its attachments in
 * another, weighted equally. MailBodyDialog is how callers open it with a MailBody, and its
 * setInput passes that body straight to showMailBody. The attachment grid copies nothing: its
 * columns read the given mail's attachment list on demand, one row at a time.
 */
package com.cm55.gs.swt.mail;

import com.cm55.gs.db.mail.MailBody;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.SizedBase;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Control;

/**
 * メールの内容を表示する。
 *
 */
public class MailBodyPanel extends BasePanel {

  /**
   * Dialog wrapper whose input is a MailBody, forwarded unchanged to the panel.
   */
  public static class MailBodyDialog extends BasePanel.InputPanel<MailBodyPanel, MailBody> {
    public MailBodyDialog(Control parent) {
      super(parent, "\u30e1\u30fc\u30eb\u5185\u5bb9", new MailBodyPanel());
    }
    @Override
    public void setInput(MailBody mailBody) {
      panel.showMailBody(mailBody);
    }
  }

  @SuppressWarnings("unused")
  private static final Logger log = LogFactory2.getLogger(MailBodyPanel.class);

  /** メール内容 */
  @FieldMarker public SizedBase messageArea;
  
  @FieldMarker public GridControl2 attachGrid;    

  /**
   * コンストラクタ
   */
  public MailBodyPanel() {

    // メッセージ表示領域
    Item2 messageItem = new TextItem(null, "\u30e1\u30c3\u30bb\u30fc\u30b8", new Bind("messageArea", SizedBase.class));
    
    //添付ファイル
    Item2 attachItem = new TextItem(null, "\u6dfb\u4ed8\u30d5\u30a1\u30a4\u30eb", new Bind("attachGrid", GridControl2.class));
    
    // Both sections get weight 50, so they share the space equally.
    panelItem = new ControllerItem(this, new WeightedRowGroup(
      new Item2[] {messageItem, attachItem},
      new int[] {50, 50}
    ));

  }

  /**
   * メール内容を表示する
   */
  public void showMailBody(MailBody mail) {

    // Both mail and its attachment list must be non-null, since both are dereferenced here.
    messageArea.setText(mail.message);

    // The row count is fixed from the list size now, while cells read mail.attachments by row
    // later, so the list has to keep this size while the grid shows it.
    attachGrid.setRowCount(mail.attachments.size());
    attachGrid.setColumns(new Column[] {
      new Column("\u30d5\u30a1\u30a4\u30eb\u540d", null) {
        @Override
        protected String getCellText(int row) {
          return mail.attachments.get(row).fileName;
        }
      },
      new RightAlignedColumn("\u30b5\u30a4\u30ba", "1234567890\u30d0\u30a4\u30c8") {
        @Override
        protected String getCellText(int row) {
          // Shows the byte length of the attachment content plus a unit suffix. For example, a
          // 2048-byte file yields 2048 followed by the suffix.
          return mail.attachments.get(row).fileBytes.length + " \u30d0\u30a4\u30c8";
        }        
      },
      new Column("Mime\u30bf\u30a4\u30d7", null) {
        @Override
        protected String getCellText(int row) {
          return mail.attachments.get(row).mimeType;
        }        
      }
    });
  }
}
