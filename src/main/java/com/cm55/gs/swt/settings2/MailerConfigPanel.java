/*
 * Edits the mailer settings. initControls loads the MailerConfig preference from the session into
 * three text fields: SMTP server, sender address and sender name. The dialog's getOutput calls
 * saveConfig, which copies the field text back into the same object and stores it with
 * Preference.setPreference. mailerConfig is assigned only in initControls, so saving depends on
 * that having run first.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.server.MailerConfig;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.TextInput;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Control;

public class MailerConfigPanel extends BasePanel {
  /**
   * A resizable dialog with its width set to 400. The input is ignored, and the output is true
   * once the save returns.
   */
  public static class Dialog extends DialogBase<MailerConfigPanel, Boolean> {
    public Dialog(Control control) {
      super(control, "メーラ設定", new MailerConfigPanel());
      resizable = true;
      setWidth(400);
    }

    @Override
    protected void setInput(Boolean v) {
    }

    @Override
    protected Boolean getOutput() {
      return panel.saveConfig();
    }
  }

  private static final Logger log = LogFactory2.getLogger(MailerConfigPanel.class);

  // UI
   @FieldMarker
   public TextInput smtpServerEdit;
 
   @FieldMarker
   public TextInput senderAddressEdit;

   @FieldMarker
   public TextInput senderNameEdit;

   // Model
   private MailerConfig mailerConfig;
  
  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/server/MailerConfig.html");
  }

  public MailerConfigPanel() {
    // Each Bind name matches one of the TextInput fields, so each label is paired with its input.
    panelItem = new ControllerItem(
      this,
      new TextItem(null, "メーラ設定", new PairedGroup(
        new NamedLabel(null, "SMTPサーバ"), new Bind("smtpServerEdit", TextInput.class),
        new NamedLabel(null, "送信者メールアドレス"), new Bind("senderAddressEdit", TextInput.class),
        new NamedLabel(null, "送信者名"), new Bind("senderNameEdit", TextInput.class)
      ))
    );
  }
  
  @Override
  protected void initControls() {
    // The returned object is kept and reused by saveConfig, so edits are written into the same
    // instance that was read.
    mailerConfig = Preference.getPreference(session, MailerConfig.class, true);
    smtpServerEdit.setText(mailerConfig.smtpServer);
    senderAddressEdit.setText(mailerConfig.senderAddress);
    senderNameEdit.setText(mailerConfig.senderName);
  }

  /**
   * Text is stored exactly as the fields return it, with no trimming or checking.
   */
  public Boolean saveConfig() {
    
    mailerConfig.smtpServer = smtpServerEdit.getText();
    mailerConfig.senderAddress = senderAddressEdit.getText();
    mailerConfig.senderName = senderNameEdit.getText();
    
    Preference.setPreference(session, mailerConfig);
    return true;
  }  
}
