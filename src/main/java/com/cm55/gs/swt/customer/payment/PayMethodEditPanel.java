/*
 * Edits one payment method record. refreshView copies the name, description, standard fee and
 * own-account flag from the record into the widgets. buildResult copies them back, writes the
 * record and returns its id. The nested dialog wraps a new panel in a titled edit dialog.
 */
package com.cm55.gs.swt.customer.payment;

import com.cm55.ui.TextItem;
import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.LabelItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 支払方法編集パネル
 *
 */
public class PayMethodEditPanel extends RecordPanel<PayMethod> {

	private static final Logger logger = LogFactory2.getLogger(PayMethodEditPanel.class);

  @FieldMarker public NameTextField nameEdit;
  @FieldMarker public NameTextField descEdit;
  @FieldMarker public EditBase stdTrFeeEdit;
  @FieldMarker public Button needsSourceButton;

  public PayMethodEditPanel() {
    super(PayMethod.class, true);

    // The names given to Bind and CommandButton match the marked fields, which is how the widgets
    // are tied to those fields.
    panelItem = new ControllerItem(this,
        new TextItem(null, "",
            new PairedGroup(
                new LabelItem(null, "名称"),
                new Bind("nameEdit", NameTextField.class),
                new NamedLabel(null, "説明"),
                new Bind("descEdit", NameTextField.class),
                new NamedLabel(null, "標準手数料"),
                new Bind("stdTrFeeEdit", EditBase.class),
                new NamedLabel(null, "自社口座"),
                new CommandButton("needsSourceButton", "支払時に自社口座指定が必要", null)
        )));
  }


  @Override
  protected void refreshView() {

  	if (logger.isTraceEnabled()) logger.trace("stdTrFeeEdit "+stdTrFeeEdit+", record "+record);

    // ビューを更新する。
    nameEdit.setText(record.pmd_name);
    descEdit.setText(record.pmd_desc);
    // The fee is stored as GsMoney, so the editor gets only its raw amount; buildResult wraps the
    // edited int back into a new GsMoney.
    stdTrFeeEdit.setValue(record.pmd_std_tr_fee.getAmount());
    // The button's selection state mirrors pmd_needs_source_bank, which says whether an own bank
    // account must be given when paying.
    needsSourceButton.setSelection(record.pmd_needs_source_bank);
  }

  @Override
  public RecordResult buildResult() {
    record.pmd_name = nameEdit.getText();
    record.pmd_desc = descEdit.getText();
    // The editor's int becomes the stored fee; for example, an entry of 300 is stored as new
    // GsMoney(300).
    record.pmd_std_tr_fee = new GsMoney(stdTrFeeEdit.getInt());
    record.pmd_needs_source_bank = needsSourceButton.getSelection();
    // Fields are copied into record first, then written, and the result reports the existing
    // id.
    record.write(this);
    return new ExistingRecordResult(record.f_id);
  }




  /**
   * Opens the edit dialog titled 支払方法編集 around a fresh PayMethodEditPanel.
   */
  public static class PayMethodEditDialog extends RecordEditDialog<PayMethodEditPanel> {

    public PayMethodEditDialog(Control parentControl) {
      super(parentControl, "支払方法編集", new PayMethodEditPanel());
    }
  }

}
