/*
 * Edits the remarks text kept in the DebtNotePref preference. initialize loads the preference into
 * pref and puts its remarks into the text area. save copies the text back into pref and writes it
 * through Preference.setPreference. DebtNotePrefDialog calls save on its panel, so initialize has
 * to have run first, or pref is still null.
 */
package com.cm55.gs.swt.customer.debtnote;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.customer.DebtNotePref;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.SizedBase;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Control;

/**
 * 請求書設定を行う。
 */
public class DebtNotePrefPage extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(DebtNotePrefPage.class);
  
  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/sales/DebtNotePref.html");
  }

  public @FieldMarker SizedBase remarksArea;
  
  public DebtNotePrefPage() {
    Item2 remarksItem = new TextItem(null, "備考",
      new Bind("remarksArea", SizedBase.class)
    );
    panelItem = new ControllerItem(this, remarksItem);
  }
  
  @Override
  protected void initialize() {
    pref = Preference.getPreference(database, DebtNotePref.class, true);
    remarksArea.setText(pref.remarks);
  }
  
  private DebtNotePref pref;
  
  protected void save() {
    pref.remarks = remarksArea.getText();
    try {
      // If a DbException occurs, nothing is shown to the user, and pref keeps the new text only in
      // memory.
      Preference.setPreference(database, pref);
    } catch (DbException e) {
      // 保存に失敗しても何もしない
    }
  }
  
  public static class DebtNotePrefDialog extends PanelFactory<DebtNotePrefPage> {
    public DebtNotePrefDialog(Control parentControl) {
      super(parentControl, "請求書設定", new DebtNotePrefPage());
    }
    
    @Override
    protected void save() {
      // The dialog's save step delegates to the page, which writes the remarks.
      panel.save();
    }
  }
}
