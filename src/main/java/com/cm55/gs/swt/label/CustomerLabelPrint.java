/*
 * Prints barcode labels for customers. The constructor takes the customer in-store JAN setting
 * from the inherited janCodeGenerator, and printInfos refuses the whole job with a message when
 * that setting is not valid. Each id passed to loadInfo becomes a CustomerLabelInfo, which
 * resolves the customer's contact location, phone and generated JAN code when it is created.
 * drawLabel then lays out one label from that info: the customer code, an optional name and phone,
 * the barcode and the text under it.
 */
package com.cm55.gs.swt.label;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.label.LabelOutput;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.label.labeleditor.CustomerLabelSource;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.List;

/**
 * 顧客用ラベル印刷を担当する。
 */
public class CustomerLabelPrint extends LabelPrinter<CustomerLabelPrint.CustomerLabelInfo> {

  private static final Logger LOG = LogFactory2.getLogger(CustomerLabelPrint.class);

  private InstoreJan.Setting instoreJanSetting;

  public CustomerLabelPrint(Session session) {
    super(session, LabelOutput.Customer.class);
    // The setting is read once per printer instance, so a change made to it afterwards is not seen
    // by this instance.
    instoreJanSetting = janCodeGenerator.getCustomerInstoreJan();
    labelSource = new CustomerLabelSource(session);
  }

  @Override
  public String printInfos(List<CustomerLabelInfo> infos) {
    // When the setting is invalid, no label is printed and this fixed message is returned for the
    // caller to show.
    if (!instoreJanSetting.isValid()) return "顧客用インストアJAN設定がありません";
    return super.printInfos(infos);
  }

  @Override
  protected String getJobName() { return "顧客"; }

  @Override
  public CustomerLabelInfo loadInfo(Long id) {
    return new CustomerLabelInfo(id);
  }

  /**
   * lineとして、
   * <ol>
   *   <li>顧客情報
   *     <ul>
   *       <li>顧客名</li>
   *       <li>電話番号</li>
   *     </ul>
   *   </li>
   *   <li>JANコード</li>
   * </ol>
   * とする。
   */
  @Override
  protected void drawLabel(CustomerLabelInfo info) {

    String name = null;
    String phone = null;
    // With showCustomerInfo off, name and phone stay null and the name and phone rows below are
    // skipped, so the label carries only the code and the barcode.
    if (janCodeGenerator.showCustomerInfo) {
      name = info.getName();
      phone = info.getPhone();
    }
    int cstCode = info.customer.cst_code;
    String janCode = info.janCode;

    float labelWidth = 33;

    setFont("ＭＳ ゴシック", 2.5f);
    // Rows are stacked by y offset: the code at 0 (height 2.7), the name at 3, the phone at 7, the
    // barcode at 11 (height 8.5) and its text at 20. The barcode keeps its place even when the
    // name rows are skipped.
    drawWrappedText(""+cstCode, 0, 0, labelWidth, 2.7f);

    if (name != null && name.length() > 0) {
      setFont("ＭＳ ゴシック", 3.1f);
      drawWrappedText(name + "様", 0, 3, labelWidth, 4);

      // An empty name hides the phone row too, while a missing phone prints as an empty line.
      if (phone == null) phone = "";
      drawWrappedText(phone, 0, 7, labelWidth, 4);
    }

    String janWarning = drawBarcode(janCode, 0, 11, labelWidth, 8.5f);
    // When drawBarcode returns null, the fixed invalid-JAN text is printed in the caption row
    // instead.
    if (janWarning == null) janWarning = "JANコード不正";
    setFont("ＭＳ ゴシック", 2.4f);
    drawWrappedText(janWarning, 0, 20, labelWidth, 2.5f);
  }

  public class CustomerLabelInfo extends LabelItem {

    private Customer customer;
    private Person personal;
    private Group2 corporation;
    private Location fallback;
    private Phone phone;
    private String janCode;

    /**
     * Loads everything at construction. The contact location is the person's branch when a person
     * is attached, otherwise the group's location, and that location's phone feeds getPhone. The
     * JAN code is generated from cst_code with the outer printer's setting, so each info depends
     * on the printer instance that created it.
     */
    private CustomerLabelInfo(Long id) {
      super(id);
      Customer.CustomerStore customerStore = session.getStore(Customer.class);
      customer = customerStore.findRecord(id);
      personal = customer.getPerson();
      corporation = customer.getGroup();
      if (personal != null) {
        fallback = personal.getBranch();
      } else {
        fallback = corporation.getLocation();
      }

      phone = fallback.getPhone();
      janCode = instoreJanSetting.generate(customer.cst_code);
    }

    public String getName() {
      return customer.getName();
    }

    public String getPhone() {
      if (phone == null) return "";
      return this.phone.phn_number;
    }

    @Override public String[] getExtraLines() {
      return new String[] {
          customer.getName(),
          fallback.describe(),
          getPhone(),
          janCode
      };
    }

  }

}
