/*
 * Edits one customer payment method: its name, its reading and four yes/no options. refreshView
 * copies the record's fields into the bound widgets, and buildResult checks them, copies them
 * back, writes the record and returns its id. CustomerPaymentItem wraps the editor in a record
 * edit dialog.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.swt.input.MultiLineTextInput;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 顧客支払方法の編集
 */
public class CustomerPaymentEditor extends RecordPanel<CustomerPayMethod> {

  private static final Logger log = LogFactory2.getLogger(CustomerPaymentEditor.class);

  /**
   * Field names match the ids given to Bind and CommandButton in the constructor.
   */
  @FieldMarker
  public NameTextField nameEdit;
  @FieldMarker
  public MultiLineTextInput yomiEdit;
  @FieldMarker
  public Button addPointsCheck;
  @FieldMarker
  public Button transferFeeCheck;
  @FieldMarker
  public Button availOnCounterCheck;
  @FieldMarker
  public Button changeAbleCheck;

  public CustomerPaymentEditor() {
    super(CustomerPayMethod.class, true);

    Item2 nameItem = new PairedGroup(new Item2[] {
      new LabelItem(null, "名称"), new Bind("nameEdit", NameTextField.class),
      new LabelItem(null, "よみ"), new Bind("yomiEdit",MultiLineTextInput.class)
    });
    
    Item2 checkItem = new ItemList(new Item2[] {
      new CommandButton("addPointsCheck", "入金時にポイントを付加する", null),
      new CommandButton("transferFeeCheck", "支払手数料を差し引かれる可能性あり", null),
      new CommandButton("availOnCounterCheck", "レジでの対面販売で使用可能", null),
      new CommandButton("changeAbleCheck", "お釣りが可能（レジ対面販売のみ）", null)
    });

    // All items sit in one untitled TextItem: the name and reading pairs first, then the four
    // check options.
    panelItem = new ControllerItem(this, new TextItem(null, "", new ItemList(new Item2[] {
      nameItem, checkItem
    })));

  }

  @Override
  protected void refreshView() {
    nameEdit.setText(record.cpm_name);
    yomiEdit.setText(record.cpm_yomi);
    addPointsCheck.setSelection(record.cpm_add_points);
    transferFeeCheck.setSelection(record.cpm_transfer_fee);
    availOnCounterCheck.setSelection(record.cpm_avail_on_counter);
    changeAbleCheck.setSelection(record.cpm_change_able);
  }

  @Override
  public RecordResult buildResult() {
    // ポイントについては特例的チェック
    if (record.matchesSystem(CustomerPayMethod.PayMethodSystem.POINTS)
      && addPointsCheck.getSelection()) {
      SwtUtils.showNotice(getShell(), "ポイントでの支払いにポイントは付加できません");
      return null;
    }

    record.cpm_name = nameEdit.getText();
    record.cpm_yomi = yomiEdit.getText();
    record.cpm_add_points = addPointsCheck.getSelection();
    record.cpm_transfer_fee = transferFeeCheck.getSelection();
    record.cpm_avail_on_counter = availOnCounterCheck.getSelection();
    record.cpm_change_able = changeAbleCheck.getSelection();
    // The id is read only after write returns.
    record.write(this);
    return new RecordResult(record.f_id);
  }

  
  public static class CustomerPaymentItem extends RecordEditDialog<CustomerPaymentEditor> {
    public CustomerPaymentItem(Control parentControl) {
      super(parentControl, "顧客支払方法", new CustomerPaymentEditor());
    }
  }

}
