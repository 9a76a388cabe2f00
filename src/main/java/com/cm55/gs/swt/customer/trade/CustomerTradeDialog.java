/*
 * Lets the user change the customer and the person in charge of a customer trade without modifying
 * the trade itself. The host dialog hands a CustomerTrade to setTrade, which seeds the working
 * customer and inCharge fields, and later reads them back through getTradeParties as a
 * TradeParties pair. Every change, whether from the initial load, the customer search or the
 * member popup, goes through reset, which rebuilds labels and button states from those two fields.
 * A person in charge only applies to a customer with a group, and a trade with a nonzero close
 * number is shown but its change buttons are disabled.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.db.br.GroupMember;
import com.cm55.gs.db.br.GroupMember.GroupMemberStore;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.customer.CustomerEditPanel;
import com.cm55.gs.swt.customer.CustomerSearch;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 取引の顧客と担当者を変更するためのパネル。
 */
public class CustomerTradeDialog extends BasePanel {
  private static final Logger logger = LogFactory2.getLogger(CustomerTradeDialog.class);

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/common/CustomerChange.html");
  }
  
  /**
   * Connects the panel to an input/output dialog: setInput forwards the trade to setTrade, and
   * getOutput returns a fresh TradeParties snapshot of the current selection.
   */
  public static class CustomerTradeDialogHost extends InputResultDialog<CustomerTradeDialog, CustomerTrade, TradeParties> {

    public CustomerTradeDialogHost(Control parentControl) {
      super(parentControl, "顧客変更", new CustomerTradeDialog());
      this.skipBounds = true;
      setWidth(400);
    }

    @Override
    protected void setInput(CustomerTrade trade) {
      panel.setTrade(trade);
    }

    @Override
    protected TradeParties getOutput() {
      return panel.getTradeParties();
    }

  }

  /**
   * Each widget is named in the constructor's layout items by the same string as its field name.
   */
  public @FieldMarker Label2 customerLabel;
  public @FieldMarker Label2 chargeLabel;
  public @FieldMarker Button customerModButton;
  public @FieldMarker Button chargeModButton;
  public @FieldMarker Button customerInfoButton;
  public @FieldMarker Button chargeInfoButton;
  public @FieldMarker Label statusLabel;

  /**
   * Builds a customer row and an in-charge row, each a label plus change and info buttons whose
   * third argument matches a handler method below, then stacks them over the status label.
   */
  public CustomerTradeDialog() {
    Item2 customerItem = new HorizontalAttachments(null, new NamedLabel("customerLabel", ""),
        new ItemGroup(new Item2[] {
            new UDButton("customerModButton", "変更", "customerMod"),
            new UDButton("customerInfoButton", "情報", "customerInfo")
        }));
    
    Item2 inChargeItem = new HorizontalAttachments(null, new NamedLabel("chargeLabel", ""),
        new ItemGroup(new Item2[] {
            new UDButton("chargeModButton", "変更", "chargeMod"),
            new UDButton("chargeInfoButton", "情報", "chargeInfo")
        }));
    
    
    Item2 bodyItem = new TextItem(null, "顧客", new PairedGroup(new Item2[] {
        new NamedLabel(null, "顧客："), customerItem,
        new LabelItem(null,"担当者："), inChargeItem}));
    
    panelItem = new ControllerItem(this, new VerticalAttachments(
        null, bodyItem, new LabelItem("statusLabel", "")));
  }

  /**
   * customer and inCharge are the working selection: they start from the trade, are replaced by
   * the handlers, and getTradeParties returns them rather than the trade's own values.
   */
  protected CustomerTrade trade;
  private Customer customer;
  private Person inCharge;

  public void setTrade(CustomerTrade trade) {
    this.trade = trade;

    // inCharge is read from the trade only when the customer has a group, the same rule reset uses
    // before enabling the in-charge controls.
    customer = trade.getCustomer();
    if (customer != null) {
      if (customer.getGroup() != null) {
        inCharge = trade.getInCharge();
      }
    }
    reset();
  }

  /**
   * Disables everything except customer change, then enables controls step by step, returning at
   * the first missing piece: no customer, a customer without a group, or no person in charge.
   */
  protected void reset() {
    customerLabel.setText("");
    customerModButton.setEnabled(true);
    customerInfoButton.setEnabled(false);

    chargeLabel.setText("");
    chargeModButton.setEnabled(false);
    chargeInfoButton.setEnabled(false);

    try {
      if (customer == null) return;

      customerLabel.setText(customer.getName());
      customerInfoButton.setEnabled(true);

      if (customer.getGroup() == null) {
        chargeLabel.setText("※グループではありません");
        return;
      }

      chargeModButton.setEnabled(true);
      if (inCharge == null) {
        chargeLabel.setText("※担当者の指定ができます");
        return;
      }

      chargeLabel.setText(inCharge.psn_name);
      chargeInfoButton.setEnabled(true);

    } finally {
      // The finally block also runs after each early return, so a closed trade always ends with
      // both change buttons disabled and the status message shown, whichever branch exited.
      if (trade.ctd_close_number != 0) {
        customerModButton.setEnabled(false);
        chargeModButton.setEnabled(false);
        statusLabel.setText("この取引は締められているので変更できません");
      }
    }

  }

  @MethodAnnotation
  public void customerMod(SelectionEvent e) {

    // A null result means nothing was chosen and the current selection stays. A new customer
    // clears inCharge, because chargeMod picks the person from the customer's group members.
    Customer newCustomer = new CustomerSearch.CustomerSearchTab(getShell()).select(session);
    if (newCustomer == null) return;
    customer = newCustomer;
    inCharge = null;
    reset();
  }

  @MethodAnnotation
  public void customerInfo(SelectionEvent e) {
    // Only reachable while the info button is enabled, which reset allows only when a customer is
    // set.
    assert customer != null;
    new CustomerEditPanel.ViewDialog(getShell()).show(session, customer);
  }

  @MethodAnnotation
  public void chargeMod(SelectionEvent e) {
    assert customer != null;
    assert customer.getGroup() != null;

    // Candidates are the members of the current customer's group; an empty group gets a notice
    // instead of an empty popup.
    GroupMemberStore store = session.getStore(GroupMember.class);
    GroupMember[] members = store.findByGroup(customer.cst_group_id);
    if (members.length == 0) {
      SwtUtils.showNotice(getShell(), "このグループにはメンバー登録がありません");
      return;
    }

    // persons and labels come from the same members array in the same order, so each popup label
    // lines up with its Person.
    Person[] persons = new ArrayConverter<GroupMember, Person>(Person.class) {
      @Override
      public Person convert(GroupMember member) {
        return member.getPerson();
      }
    }.convertToArray(members);
    
    String[] labels = new ArrayConverter<GroupMember, String>(String.class) {
      @Override
      public String convert(GroupMember member) {
        // A member named X with title Y is listed as X（Y）; with an empty title only X is shown.
        if (member.grm_title.length() == 0) return member.getPerson().psn_name;
        return member.getPerson().psn_name + "（" + member.grm_title + "）";
      }
    }.convertToArray(members);
    
    // The popup opens below the change button, and the chosen Person becomes inCharge before reset
    // refreshes labels and buttons.
    new PopupSelector<Person>(getShell(), persons, labels).open(chargeModButton, SWT.BOTTOM, new PopupSelector.IndexCallback<Person>() {

      @Override
      public void onSelect(Person person) {
        inCharge = person;
        reset();
      }
    });
  }

  @MethodAnnotation
  public void chargeInfo(SelectionEvent e) {
    assert inCharge != null;

    // Finds the customer record linked to the person in charge by person id and shows it in the
    // same view dialog customerInfo uses.
    CustomerStore store = session.getStore(Customer.class);
    Customer customer = store.findByPersonId(inCharge.f_id);
    new CustomerEditPanel.ViewDialog(getShell()).show(session, customer);
  }

  /**
   * Output pair built only by getTradeParties; either field may be null, for example inCharge when
   * the customer has no group or nobody was chosen.
   */
  public static class TradeParties {
    public final Customer customer;
    public final Person inCharge;

    private TradeParties(Customer customer, Person inCharge) {
      this.customer = customer;
      this.inCharge = inCharge;
    }
  }

  public TradeParties getTradeParties() {
    return new TradeParties(customer, inCharge);
  }

  @Override
  protected void init() {
  }
  
}
