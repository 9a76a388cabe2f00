/*
 * A settings panel and dialog for the company's name, phone, fax, address and logo image. loadData
 * loads CompanyData for the session, and loadCompany copies its fields into the text inputs and
 * the image panel while keeping a reference to that same object. collectCompanyData writes the
 * inputs back into that object and saves it, so loadCompany must run first. The dialog calls
 * collectCompanyData when OK is pressed, before the base OK handling.
 */
package com.cm55.gs.swt.settings;

import com.cm55.gs.db.misc.CompanyData;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.image.ImagePanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Bind;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.TextInput;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Control;

public class CompanyInfoPanel extends BasePanel {

  private static final Logger LOG = LogFactory2.getLogger(CompanyInfoPanel.class);

  @Override
  protected HelpPage getHelp() { return new HelpPage("window/setting/CompanyData.html"); }

  private CompanyData companyData;

  @FieldMarker public TextInput nameText;
  @FieldMarker public TextInput phoneText;
  @FieldMarker public TextInput faxText;
  @FieldMarker public TextInput addressText;

  private ImagePanel logoPanel;

  public CompanyInfoPanel() {

    add(logoPanel = new ImagePanel(true));

    Item2 basicItem = new TextItem(null, "基本情報",
      new PairedGroup(new Item2[] {
        new LabelItem(null, "名称："), new Bind("nameText", TextInput.class),
        new LabelItem(null, "電話番号："), new Bind("phoneText", TextInput.class),
        new LabelItem(null, "FAX番号："), new Bind("faxText", TextInput.class),
        new LabelItem(null, "住所："), new Bind("addressText", TextInput.class),
    }));

    Item2 logoItem = new TextItem(null, "ロゴ（比率の目安：横２×縦１）",
      logoPanel.getItem()
    );


    // The weights 40 and 60 split the width between the basic info group and the logo group.
    panelItem = new ControllerItem(this,
      new WeightedColumnGroup(new Item2[] {
        basicItem,
        logoItem
      },
      new int[] {40, 60})
    );
  }

  @Override
  protected void loadData() {
    loadCompany(CompanyData.load(session));
  }

  private final void initLocal() {
  }

  public void loadCompany(CompanyData data) {
    // The loaded object is kept so that collectCompanyData can update and save this same instance.
    companyData = data;

    nameText.setText(data.name);
    phoneText.setText(data.phone);
    faxText.setText(data.fax);
    addressText.setText(data.address);

    logoPanel.setImageBytes(data.logoImage);
  }

  public CompanyData collectCompanyData() {
    companyData.name = nameText.getText();
    companyData.phone = phoneText.getText();
    companyData.fax = faxText.getText();
    companyData.address = addressText.getText();

    // The logo bytes are taken from the image panel as they are, together with the text fields.
    companyData.logoImage = logoPanel.getImageBytes();

    CompanyData.save(session, companyData);
    return companyData;
  }

  public static class CompanyInfoDialog extends PanelFactory<CompanyInfoPanel> {
    public CompanyInfoDialog(Control parentControl) {
      super(parentControl, "会社情報", new CompanyInfoPanel());
    }
    @Override
    protected void onOk() {
      // The data is saved before the base OK handling closes the dialog.
      panel.collectCompanyData();
      super.onOk();
    }
  }
}
