/*
 * Builds a modal administrator settings dialog with a pair of admin password fields, a register
 * password field and an auto-release minutes spinner. The FormBuilder bind call in the constructor
 * lays these out and connects them to the public fields. showRootConfig opens the dialog only in
 * root mode and calls loadConfig, which keeps the session's transaction, preference store and
 * RootConfig, fills the widgets and then calls applyValue. ok validates the input, writes it into
 * the RootConfig, saves and commits, and restarts the root timer. Disposal calls rollback on the
 * same transaction.
 */
package com.cm55.gs.swt.staff;

import com.cm55.ui2.DialogShell;
import com.cm55.gs.db.Preference;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.FormBuilder;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.MethodItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextInput;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MessageHasher;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.TextUtil;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class RootConfigDialog extends SizedDialog {
  
  /**
   * Minimum length for a newly entered admin password, checked in ok; with 4, an entry of "abc" is
   * rejected and "abcd" is accepted.
   */
  public static int minPasswordLength = 4;
  
  /**
   * These are filled by the constructor's FormBuilder bind call from the Bind and MethodItem
   * entries with matching names, so they can only be used after that call.
   */
  public @FieldMarker TextInput newPassword1;
  public @FieldMarker TextInput newPassword2;
  public @FieldMarker TextInput regiPassword;
  public @FieldMarker Spinner releaseSpinner;
  
  public RootConfigDialog(Control parent) {
    
    super(parent,"管理者設定", DialogShell.ModalType.PRIMARY_MODAL,true);

    // ok treats both fields left empty as no change, so the stored password hash stays as it is.
    Item2 passPanel = new TextItem(null, "管理者パスワード（空白時は変更なし）",
      (Item2)new PairedGroup(
        new LabelItem(null, "新パスワード"),
        new Bind("newPassword1", TextInput.class),
        new LabelItem(null, "新パスワード(再入力)"),
        new Bind("newPassword2", TextInput.class)
      )
    );
    
    // ok passes this entry through nullIfBlank, so a blank entry is stored as null.
    Item2 regiPanel = new TextItem(null, "レジスターパスワード（空白時はパスワードなし）",
      (Item2)new PairedGroup(
        new LabelItem(null, "パスワード"),
        new Bind("regiPassword", TextInput.class)
      )
    );
    
    // loadConfig limits the spinner to the range 0 to 10.
    Item2 limitPanel = new TextItem(null,"自動解除分数",
      (Item2)new PairedGroup(
        new MethodItem("releaseSpinner",null),
        new LabelItem(null, "分を過ぎたら自動解除（0は自動解除しない）")
      )
    );
    
    // The strings "help", "ok" and "cancel" name the @MethodAnnotation methods below that the
    // buttons call. Help sits on the left, and OK and Cancel are grouped on the right.
    new FormBuilder().bind(content, this,
      new MarginItem(
        new BorderAttachments.VerticalAttachments(
          null,
          new ItemList(
            passPanel,
            regiPanel,
            limitPanel
          ),
          new BorderAttachments.HorizontalAttachments(
            new UDButton(null, "ヘルプ", "help"),
            null,
            new ItemGroup(
              new UDButton(null,"ＯＫ", "ok"),
              new UDButton(null,"キャンセル", "cancel")
            )
          )
        )
      )
    );
    
    // The shell is packed after binding so its size fits the controls that were just created.
    getShell().pack();
  }

  @MethodAnnotation public void help(SelectionEvent e) {
    new HelpPage("window/setting/RootConfig.html").show();
  }
  
  /**
   * The following three fields are set only by loadConfig and are read by ok and onDisposed, so
   * loadConfig must run before the dialog can be used.
   */
  private Transaction transaction;
  private Preference.PreferenceStore configStore;
  private Preference.RootConfig rootConfig;
  
  public void loadConfig(Session session) {
    
    this.transaction = session.getTransaction();
    this.configStore = (Preference.PreferenceStore)session.getStore(Preference.class);
    this.rootConfig = configStore.getOrCreateInstance(Preference.RootConfig.class, true);
    
    newPassword1.setEchoChar('*');
    newPassword2.setEchoChar('*');
    
    regiPassword.setEchoChar('*');
    regiPassword.setText(rootConfig.registerPassword);
    
    releaseSpinner.setMinimum(0);
    releaseSpinner.setMaximum(10);
    releaseSpinner.setSelection(rootConfig.releaseMinutes);

    // applyValue is called last, so every widget already holds its stored value when it runs.
    super.applyValue(session);
  }
  
  @MethodAnnotation public void ok(SelectionEvent ee) {
    
    // If rootConfig is null, ok starts from a fresh RootConfig rather than failing.
    if (rootConfig == null) rootConfig = new Preference.RootConfig();

    String newPass1 = newPassword1.getText();
    String newPass2 = newPassword2.getText();
    // Validation runs only if either field has text. For example, "abcd" and "abce" fail the match
    // check, show a notice and return; the dialog stays open and nothing is saved.
    if (newPass1.length() != 0 || newPass2.length() != 0) {
      if (!newPass1.equals(newPass2)) {
        SwtUtils.showNotice(getShell(),"新パスワードが一致していません");
        return;
      }
      // Only newPass1 is checked for length because the two entries are already known to be equal.
      if (newPass1.length() < minPasswordLength) {
        SwtUtils.showNotice(getShell(),"パスワードの文字数は "+minPasswordLength+" 字以上にしてください");
        return;
      }
      // Only the digest is kept. enterRootMode checks a login by digesting the typed text the same
      // way and comparing the bytes.
      rootConfig.hashedPassword = new MessageHasher().digest(newPass1);
    }
    
    String regiPass = TextUtil.nullIfBlank(regiPassword.getText());
    rootConfig.registerPassword = regiPass;
    rootConfig.releaseMinutes = releaseSpinner.getSelection();
    
    // The preference is saved first, and commit then makes the change permanent.
    configStore.savePreference(Preference.RootConfig.class, rootConfig);
    transaction.commit();

    // The stored value is in minutes and the timer receives minutes times 60; for example, 5
    // minutes gives 300.
    StaffManager.getRootTimer().start(rootConfig.releaseMinutes*60);
    
    close();
  }
  
  @MethodAnnotation public void cancel(SelectionEvent ee) {
    close();
  }
  
  @Override protected void onDisposed() {
    // Runs when the dialog is disposed after OK or Cancel.
    transaction.rollback();
  }

  public static void showRootConfig(Control parent, Session session) { 
    // Outside root mode this returns without showing anything.
    if (!StaffManager.isRootMode()) return;
    new RootConfigDialog(parent).loadConfig(session);
  }
  
}
