/*
 * Displays and edits a supplier's summary notification mail settings. These are an enabled flag
 * stored directly on the record, plus a NotifyMailFormat holding the address, CSV and XLS
 * attachment flags, and a rate. The viewer turns these into label texts. The editor maps them onto
 * check buttons, a text input and a radio group indexed by PayCycle ordinal. In the editor,
 * changeState greys out the detail controls whenever the enable check is off, and buildResult
 * always stores a freshly built format object on the record.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.ui.Item2;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextInput;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

/**
 * 集計通知メールの表示・編集。
 */
public abstract class NotifyMailPanel extends RecordPanel<Supplier> {
  
  protected NotifyMailPanel(boolean editMode) {
    super(Supplier.class, editMode);
  }

  public static class NotifyMailViewer extends NotifyMailPanel {
    /**
     * The label fields are bound by name to the LabelItems created in the constructor.
     */
    @FieldMarker public Label enabledLabel; 
    @FieldMarker public Label addressLabel; 
    @FieldMarker public Label csvLabel;
    @FieldMarker public Label xlsLabel;
    @FieldMarker public Label rateLabel;
    
    public NotifyMailViewer() {
      super(false);
      panelItem = new ControllerItem(this, new TextItem(null, "集計通知メール",
        new ItemList(new Item2[] {
          new LabelItem("enabledLabel", ""),
          new LabelItem("addressLabel", ""),
          new LabelItem("csvLabel", ""),
          new LabelItem("xlsLabel", ""),
          new LabelItem("rateLabel", "")
          })));
    }
    
    @Override
    protected void refreshView() {
      // All labels are cleared first, so a null record or a missing format never leaves the
      // previous supplier's text behind.
      enabledLabel.setText("");
      addressLabel.setText("");
      csvLabel.setText("");
      xlsLabel.setText("");
      rateLabel.setText("");
      
      if (record == null) return;
      
      enabledLabel.setText(record.sup_notify_mail_enabled?"有効":"無効");
      
      Supplier.NotifyMailFormat f = record.getNotifyMailFormat();
      // Without a format, only the enabled or disabled state is shown.
      if (f == null) {
        return;
      }
      
      addressLabel.setText(f.mailAddress);
      // Each attachment label stays blank unless its flag is set.
      if (f.attachCSV) csvLabel.setText("CSVファイルを添付する");
      if (f.attachXLS) xlsLabel.setText("XLSファイルを添付する");
      rateLabel.setText(f.getRate().desc);
    }
  }
  
  /**
   *  集計通知メールの編集
   */
  public static class NotifyMailEditor extends NotifyMailPanel {
    @FieldMarker public Button enabledCheck;
    @FieldMarker public TextInput addressText;
    @FieldMarker public Button csvCheck;
    @FieldMarker public Button xlsCheck;
    /**
     * Its options come from PayCycle.descriptions. refreshView selects by ordinal() and
     * buildResult maps back with values()[index], so option i must correspond to
     * PayCycle.values()[i].
     */
    @FieldMarker public RowPanel rateRadios;
    
    public NotifyMailEditor() {
      super(true);
      panelItem = new ControllerItem(this, new TextItem(null, "集計通知メール",
        new PairedGroup(new Item2[] {
          new LabelItem(null, "有効・無効："), new CommandButton("enabledCheck", "有効にする", "changeState"),
          new LabelItem(null, "メールアドレス："), new Bind("addressText", TextInput.class),
          new LabelItem(null, "CSVファイル添付："), new CommandButton("csvCheck", "CSVファイルを添付する", null),
          new LabelItem(null, "XLSファイル添付："), new CommandButton("xlsCheck", "XLSファイルを添付する", null),
          new LabelItem(null, "通知レート"), new RadioItem("rateRadios", Supplier.PayCycle.descriptions, null)
      })));
    }
    
    @Override
    protected void refreshView() {
      // Defaults are set first, with every box unchecked, an empty address and the first rate
      // option, so the missing-record and missing-format paths show these values.
      enabledCheck.setSelection(false);
      addressText.setText("");
      csvCheck.setSelection(false);
      xlsCheck.setSelection(false);
      rateRadios.select(0);
      
      if (record == null) {
        // changeState is called on every exit path so that the detail controls' enabled state
        // always matches the enable check.
        changeState(null);
        return;
      }
      
      enabledCheck.setSelection(record.sup_notify_mail_enabled);
      
      Supplier.NotifyMailFormat f = record.getNotifyMailFormat();
      if (f == null) {
        changeState(null);
        return;
      }
      
      addressText.setText(f.mailAddress);
      csvCheck.setSelection(f.attachCSV);
      xlsCheck.setSelection(f.attachXLS);
      rateRadios.select(f.getRate().ordinal());
      changeState(null);
    }
    
    @MethodAnnotation
    public void changeState(SelectionEvent e) {
      // When mail is off, the address, attachment checks and rate radios are disabled together.
      boolean mailEnabled = enabledCheck.getSelection();
      addressText.setEnabled(mailEnabled);
      csvCheck.setEnabled(mailEnabled);
      xlsCheck.setEnabled(mailEnabled);
      rateRadios.setEnabled(mailEnabled);
    }

    @Override
    public RecordResult buildResult() {
      record.sup_notify_mail_enabled = enabledCheck.getSelection();
      
      // A new format is built from the controls even when mail is disabled, so the address and
      // options entered are still stored while notification is off.
      Supplier.NotifyMailFormat f = new Supplier.NotifyMailFormat();
      f.mailAddress = addressText.getText();
      f.attachCSV = csvCheck.getSelection();
      f.attachXLS = xlsCheck.getSelection();
      // Converts the selected radio index back to a PayCycle; index 0 gives values()[0].
      f.setRate(Supplier.PayCycle.values()[rateRadios.getSelectionIndex()]);
      record.setNotifyMailFormat(f);
      return null;
    }
  }
}
