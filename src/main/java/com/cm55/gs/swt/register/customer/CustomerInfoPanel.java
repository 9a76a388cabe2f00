/*
 * Shows the chosen customer in three labels: a name line with markers and point balance, the rank
 * name coloured by its warning flag, and a description text. setCustomerId drives all of it. It
 * reads the customer record through the session, builds a RewardsModel and fills the labels. The
 * RewardsModel is kept so that getCustomerState can hand it to other code. The labels are used
 * directly, so they must be bound before setCustomerId runs.
 */
package com.cm55.gs.swt.register.customer;

import com.cm55.gs.bl.billing.RewardsModel;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;

public class CustomerInfoPanel extends com.cm55.gs.swt.lock.BasePanel {
  
  private static final Logger log=LogFactory2.getLogger(CustomerInfoPanel.class);
  
  @FieldMarker
  public Label nameLabel;
  
  @FieldMarker
  public Label rankLabel;
  
  @FieldMarker
  public Label infoLabel;
  
  private Long customerId;
  private RewardsModel customerState;
       
  public CustomerInfoPanel() {
    // Each LabelItem key matches the name of one Label field of this class.
    panelItem = new ControllerItem(this, new ItemList(
      new ItemGroup(
        new LabelItem("nameLabel", ""),
        new LabelItem("rankLabel", "")
      ),
      new LabelItem("infoLabel", "")
    ));
  }

  @Override
  protected void setupControls() {
  }
  
  public void setCustomerId(Long customerId) {
    if (log.isTraceEnabled()) log.trace("setCustomerId "+customerId);
    this.customerId=customerId;
    // A null id clears every label and drops the rewards state, so getCustomerState returns null
    // afterwards.
    if (customerId == null) {
      nameLabel.setText("顧客未指定");
      rankLabel.setText("");
      infoLabel.setText("");
      customerState = null;
      return;
    }
    
    Customer customer = session.getRecord(customerId);
    customerState = new RewardsModel(customer);    
    
    // The point balance is the RewardsModel's valid total, not a raw customer field.
    GsMoney customerPoints = customerState.getValidTotal();

    StringBuilder buf = new StringBuilder();    
    // Markers come before the name: ☆ for a rewards-registered customer, then ★ when a deleted
    // date is set. Both can appear, as "☆★".
    if (customer.cst_rewards_register) {
      buf.append("☆");
    }
    if (customer.getDeletedDate()!=null) buf.append("★");
    // 顧客基本状況;
    buf.append(customer.getName() + "様　　");
    // ポイント
    if (customerPoints.isZero()) {
      buf.append("ポイントなし　　");
    } else {
      buf.append(customerPoints + " ポイント");
    }
    nameLabel.setText(buf.toString());
    
    // ランク
    rankLabel.setAlignment(SWT.RIGHT);
    CustomerRank rank = customer.getRank();
    rankLabel.setText(rank.crn_name);
    // Both branches set the colour, so a warning colour from an earlier customer does not carry
    // over.
    if (rank.isWarning()) {
      rankLabel.setForeground(ColorDefs.WARNING_FG);
    } else {
      rankLabel.setForeground(ColorDefs.NORMAL_FG);
    }
    
    // The description is looked up separately by the customer's f_id.
    CustomerInfo info = CustomerInfo.find(session, customer.f_id);
    infoLabel.setText(info.getDescription());
  }
  
  /**
   * Null before any customer is set and after setCustomerId(null).
   */
  public RewardsModel getCustomerState() {
    return customerState;
  }

}
