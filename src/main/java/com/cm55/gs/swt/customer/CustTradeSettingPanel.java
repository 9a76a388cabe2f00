/*
 * Edits the customer sales settings for consumption-tax rounding and discount rounding, which are
 * stored as a GsCustTradeSetting preference. Two TaxTypePage children provide the selectors. load
 * fetches or creates the preference and shows its values. The window's save calls write, which
 * copies the selections back and saves the preference. load must run before write, because load
 * assigns store and setting.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.Preference.PreferenceStore;
import com.cm55.gs.db.customer.GsCustTradeSetting;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.tax.TaxTypePage;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.TextItem;

import org.eclipse.swt.widgets.Control;

public class CustTradeSettingPanel extends BasePanel {

  private PreferenceStore store;
  private GsCustTradeSetting setting;
  private TaxTypePage taxRounding;
  private TaxTypePage discountRounding;

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/sales/CustTradeSetting.html");
  }

  public CustTradeSettingPanel() {

    // Both pages are added as children, and their panel items are placed beside labels in a paired
    // group.
    addChild(taxRounding = new TaxTypePage());
    addChild(discountRounding = new TaxTypePage());

    Item2 items = new PairedGroup(
      new LabelItem(null, "消費税丸め"), taxRounding.getPanelItem(),
      new LabelItem(null, "割引丸め"), discountRounding.getPanelItem());

    panelItem = new ControllerItem(this, new VerticalAttachments(null,

      new TextItem(null, "設定", items),

      null
    ));
  }

  @Override
  protected void load() {

    store =  (PreferenceStore)services.getService(Preference.class);

    setting = store.getOrCreateInstance(GsCustTradeSetting.class, true);

    taxRounding.setSelectedType(setting.getTaxRound());
    discountRounding.setSelectedType(setting.getDiscountRateRound());
  }

  protected void write() {

    // Copies the selections into the same setting object that load obtained, then saves it under
    // the GsCustTradeSetting key.
    setting.setTaxRound(taxRounding.getSelectedType());
    setting.setDiscountRateRound(discountRounding.getSelectedType());

    try {
      store.savePreference(GsCustTradeSetting.class, setting);
    }catch (Exception e) {
      
    }
  }

  public static class TradeSettingWindow extends PanelFactory<CustTradeSettingPanel> {

    public TradeSettingWindow(Control parentControl) {
      super(parentControl, "顧客販売時設定", new CustTradeSettingPanel());
      this.skipBounds = true;
      // The shell is packed so the window fits its content.
      getShell().pack();
    }

    @Override
    protected void save() {
      panel.write();
    }
  }

  private final void placeholder() {}

}
