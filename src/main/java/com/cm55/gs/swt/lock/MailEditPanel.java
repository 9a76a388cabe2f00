/*
 * Record panels for one mail record (BrMail): setRecord keeps the record in mail and redraws, and
 * the two subclasses either edit the address or show it as a label. The editing variant turns its
 * text into a RecordResult that the hosting dialog closes and commits later. A blank address
 * yields a result whose close deletes an already stored record; any other address is written and
 * its id returned.
 */
package com.cm55.gs.swt.lock;

import com.cm55.gs.db.br.BrMail;
import com.cm55.gs.orm.Record.RecordState;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.LabelControl;
import com.cm55.util.FieldMarker;
import com.cm55.util.TextUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * メールユーザーレコード編集系
 */
public abstract class MailEditPanel extends RecordPanel<BrMail>
{
  private static final Log log = LogFactory.getLog(MailEditPanel.class);

  /**
   * 現在のメールレコード
   */
  protected BrMail mail;

  protected MailEditPanel(boolean editorMode)
  {
    super(BrMail.class, editorMode);
  }

  /**
   * Overrides the base setRecord, so this panel skips the base's unlock check for existing records
   * in editor mode; null is refused only through the assert.
   */
  @Override
  public boolean setRecord(BrMail target)
  {
    if (log.isTraceEnabled())
      log.trace("setTarget " + target);

    assert target != null;
    mail = target;
    refreshView();

    return true;
  }

  public static class AddressEditPanel extends MailEditPanel
  {

    @FieldMarker
    public AddressTextField addressEdit;

    public AddressEditPanel() {
      super(true);
      panelItem = new ControllerItem(this, new Bind("addressEdit", AddressTextField.class));
    }

    @Override
    protected void refreshView()
    {
      addressEdit.setText(mail.mal_address);
    }

    @Override
    protected void updateEnabled()
    {
      addressEdit.setEnabled(enabled);
    }

    @Override
    public RecordResult buildResult()
    {
      // Text that nullIfBlank maps to null selects the delete path below instead of a write.
      mail.mal_address = TextUtil.nullIfBlank(addressEdit.getText());
      if (mail.mal_address == null) {
        /* 空で閉じた場合は削除 */
        return new ClosingRecordResult() {
          @Override
          public void close()
          {
            // Only a stored record needs deleting; a record that was never written is simply
            // dropped.
            if (mail.getState() == RecordState.EXISTING)
              mail.delete(null);
          }
        };
      }

      /* 新規ならIDを取得する */
      mail.write(null);
      // The id is read after write, so a newly created record reports the id it was just given.
      return new ExistingRecordResult(mail.f_id);
    }
  }

  public static class MailLabelPanel extends MailEditPanel
  {
    @FieldMarker
    public LabelControl mailLabel;

    public MailLabelPanel() {
      super(false);
      panelItem = new ControllerItem(this, new Bind("mailLabel", LabelControl.class));
    }

    @Override
    protected void refreshView()
    {
      mailLabel.setText(mail.mal_address);
    }

  }
}
