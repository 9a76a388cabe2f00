/*
 * Edits the customer rewards settings: the yen amount that earns one point, whether only
 * registered card holders earn points, and a point lifetime counted in months or years. init loads
 * a CustomerReward.Setting and copies each value into its control. RewardsSettingDialog takes its
 * output from confirmSave, which asks for confirmation, copies the controls back into the same
 * Setting object and saves it. The result is true after a save and null when the user declines or
 * the write fails.
 */
package com.cm55.gs.swt.customer.rewards;

import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class RewardsSettingPanel extends BasePanel {
	
  private static final Logger logger = LogFactory2.getLogger(RewardsSettingPanel.class);

  public static class RewardsSettingDialog extends BasePanel.DialogBase<RewardsSettingPanel, Boolean> {

    public RewardsSettingDialog(Control control) {
      super(control, "ポイント設定", new RewardsSettingPanel());
      skipBounds = true;
      getShell().pack();
    }

    @Override
    protected void setInput(Boolean input) {
    }

    @Override
    protected Boolean getOutput() {
      // null means nothing was saved; true means the new settings were written.
      return panel.confirmSave();
    }
  }

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/setting/RewardsSetting.html");
  }

  @FieldMarker
  public EditBase rateEdit;

  @FieldMarker
  public RowPanel typeRadios;

  @FieldMarker
  public EditBase lifetimeEdit;

  @FieldMarker
  public Button registerOnlyCheck;
  
  @FieldMarker
  public Label2 monthOrYearLabel;

  private CustomerReward.Setting setting;
  
  public RewardsSettingPanel() {

    Item2 rateItem = new TextItem(null, "ポイント設定",
      new ItemList(
        new BorderAttachments.HorizontalAttachments(
          new Bind("rateEdit", EditBase.class),
          new NamedLabel(null, "円毎に１ポイント付加（０は付加無し）"),
          null
        ),
        new CommandButton("registerOnlyCheck", "ポイントカード登録者のみにポイント付加", null)
      )
    );

    Item2 lifetimeItem = new TextItem(null, "有効期間",
      new ItemList(
       new RadioItem("typeRadios", new String[] {"月単位", "年単位"}, "typeChanged"),
       new BorderAttachments.HorizontalAttachments(
         new Bind("lifetimeEdit", EditBase.class),
         new NamedLabel("monthOrYearLabel", "月間　（０は無期限）"),
         null
       )
      )
    );

    Item2 warning = new LabelItem(null,  "※これらの設定はむやみに変更しないでください");

    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(rateItem, lifetimeItem, warning));
  }

  @Override
  protected void init() {
    setting = CustomerReward.Setting.load(session);
    rateEdit.setInt(setting.perAmount);
    registerOnlyCheck.setSelection(setting.registerOnly);
    // setting.type is used directly as the radio index.
    typeRadios.select(setting.type);
    lifetimeEdit.setInt(setting.lifetime);
    // Called directly so that the unit label matches the loaded type before any click.
    typeChanged(null);
  }
  
  @MethodAnnotation
  public void typeChanged(SelectionEvent e) {
    int type = typeRadios.getSelectionIndex();
    // Any index other than 0 shows the yearly text.
    if (type == 0) {
      monthOrYearLabel.setText("月間　（０は無制限）");
    } else {
      monthOrYearLabel.setText("年間　（０は無制限）");
    }
  }

  protected Boolean confirmSave() {

    boolean yes = SwtUtils.askRetry(getShell(), "設定を変更しますか？\n"
    + "※この設定はむやみに変更すべきではありません");
    // Declining returns before any field of the setting is changed.
    if (!yes) return null;

    try {
      // The controls are copied into the loaded setting object, and that object is what gets
      // saved.
      setting.perAmount = rateEdit.getInt();
      setting.registerOnly = registerOnlyCheck.getSelection();
      setting.type = typeRadios.getSelectionIndex();
      setting.lifetime = lifetimeEdit.getInt();
      CustomerReward.Setting.save(session, setting);
    } catch (DbException e) {
      // A failed write shows a notice and returns null, the same result as declining.
      SwtUtils.showNotice(getShell(), "書込みできません");
      return null;
    }

    return true;
  }



}
