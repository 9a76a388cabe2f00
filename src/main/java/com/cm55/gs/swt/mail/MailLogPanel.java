/*
 * Lists mail log entries filtered by a state chosen with radio buttons, and opens the selected
 * entry's body in a MailBodyDialog. The table is filled lazily: initTable sets only the row count
 * from MailLogModel and registers fillItem. The table calls fillItem for each row it needs, and
 * fillItem fetches that entry and supplies its five cells. The model is created in initTable from
 * the session, so stateChanged, fillItem and showMail depend on initTable having run first.
 */
package com.cm55.gs.swt.mail;

import com.cm55.gs.bl.mail.MailLogModel;
import com.cm55.gs.db.mail.MailBody;
import com.cm55.gs.db.mail.MailLog;
import com.cm55.gs.db.mail.MailLog.MailState;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.widget.table.FillItemEvent;
import com.cm55.gs.swt.widget.table.ItemTable;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.RightAligned;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class MailLogPanel extends BasePanel {

  public static class MailLogDialog extends PanelDialog<MailLogPanel> {
    public MailLogDialog(Control parent) {
      super(parent, "\u9001\u4fe1\u30e1\u30fc\u30eb\u30ed\u30b0", new MailLogPanel());
    }
  }

  @SuppressWarnings("unused")
  private static final Logger log = LogFactory2.getLogger(MailLogPanel.class);

  /** 状態ラジオ */
  @FieldMarker public RowPanel stateRadios;

  /** テーブル */
  @FieldMarker public ItemTable table;

  /** メールログモデル */
  private MailLogModel mailLogModel;

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/server/MailLog.html");
  }

  public MailLogPanel() {

    // Radio labels come from MailState.descriptions. Their positions are matched to MailState
    // ordinals in initTable and stateChanged.
    Item2 stateItem = new HorizontalAttachments(
      new NamedLabel(null, "\u72b6\u614b\u9078\u629e\uff1a"),
      new RadioItem("stateRadios", MailState.descriptions, "stateChanged"),
      null);
  
    panelItem = new ControllerItem(this, new TextItem(null, "\u9001\u4fe1\u30e1\u30fc\u30eb\u30ed\u30b0", new VerticalAttachments(
      stateItem,
      new Bind("table", ItemTable.class),
      new RightAligned(new UDButton(null, "\u8868\u793a", "showMail"))
    )));
    
  }

  /**
   * テーブルを初期化する。
   */
  @Override
  protected void initTable() {

    // Builds the model from the session here rather than in the constructor. Then it selects the
    // radio at the state's ordinal and sets the row count to the model's entry count.
    mailLogModel = new MailLogModel(session);

    // 状態選択
    stateRadios.select(mailLogModel.getState().ordinal());

    // テーブル
    table.setItemCount(mailLogModel.getEntryCount());
    table.setHeaderVisible(true);
    // The table calls fillItem, found by this name, with a FillItemEvent for each row it needs.
    table.setFillHandler(FillItemEvent.class, this, "fillItem");
    // These five columns must stay in the same order as the strings fillItem supplies.
    table.addColumn("\u72b6\u614b", 80, SWT.NONE);
    table.addColumn("\u9001\u4fe1\u5148", 100, SWT.NONE);
    table.addColumn("\u65e5\u6642", 150, SWT.NONE);
    table.addColumn("\u5b9b\u5148", 100, SWT.NONE);
    table.addColumn("\u4ef6\u540d", 200, SWT.NONE);

  }

  /**
   * 状態選択が変更された
   *
   * @param e
   *          イベント
   */
  @MethodAnnotation
  public void stateChanged(SelectionEvent e) {
    // Radio positions map one-to-one onto MailState values; for example, the second radio selects
    // MailState.values()[1].
    mailLogModel.setState(MailState.values()[stateRadios.getSelectionIndex()]);
    // Resetting the count makes the table show the number of entries under the new state filter.
    table.setItemCount(mailLogModel.getEntryCount());
  }

  @MethodAnnotation
  public void fillItem(FillItemEvent e) {
    // e.index is the table row. The entry's date and time are joined with a space for the third
    // column.
    MailLogModel.MailLogEntry slot = mailLogModel.getEntry(e.index);
    MailLog mailLog = slot.getLog();
    
    e.item.setText(new String[] {
      slot.state.desc, slot.getName(), 
      slot.date + " " + slot.time,
      mailLog.mll_recipient,
      mailLog.mll_subject,
    });    
  }

  /**
   * メールを見る
   *
   * @param e イベント
   */
  @MethodAnnotation
  public void showMail(SelectionEvent e) {

    // The index -1 means no row is selected, and then nothing opens.
    int row = table.getSelectionIndex();
    if (row < 0)
      return;

    // The row index maps directly to a model entry under the current state filter.
    MailBody mail = mailLogModel.getEntry(row).getLog().getMailBody();
    new MailBodyPanel.MailBodyDialog(getShell()).open(session, mail);
  }
}
