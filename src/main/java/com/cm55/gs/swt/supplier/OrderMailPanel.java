/*
 * Shows and edits the order-mail settings of a Supplier record: whether order mail is on, the mail
 * address, and whether CSV and XLS files are attached. Both nested panels build on RecordPanel and
 * read the settings from the record's OrderMailFormat. The read-only view writes them into four
 * labels. The editor maps them onto a checkbox, a text input and two more checkboxes, and writes
 * them back into the record in buildResult. Each refreshView first blanks every control, so a null
 * record or a missing format leaves no stale values on screen.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.Supplier.OrderMailFormat;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.TextInput;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

/**
 * Fixes the record type to Supplier. Subclasses choose read-only or edit mode through the flag.
 */
public abstract class OrderMailPanel extends RecordPanel<Supplier> {
  protected OrderMailPanel(boolean editMode) {
    super(Supplier.class, editMode);
  }
  
  public static class OrderMailView extends OrderMailPanel {

    /**
     * These field names repeat the key strings in the constructor's item list, so a rename must
     * change both.
     */
    @FieldMarker
    public Label enabledLabel;
    
    @FieldMarker
    public Label addressLabel;
    
    @FieldMarker
    public Label csvLabel;
    
    @FieldMarker
    public Label xlsLabel;
    
    public OrderMailView() {
      super(false);
      panelItem = new ControllerItem(this, new TextItem(null, "発注書メール", new ItemList(
        new LabelItem("enabledLabel", ""),
        new LabelItem("addressLabel", ""),
        new LabelItem("csvLabel", ""),
        new LabelItem("xlsLabel","")
      )));
    }
    
    @Override
    protected void refreshView() {
      enabledLabel.setText("");
      addressLabel.setText("");
      csvLabel.setText("");
      xlsLabel.setText("");
      // With no record, all four labels stay blank.
      if (record == null) return;
      
      enabledLabel.setText(record.sup_order_mail_enabled ? "有効": "無効");
      
      OrderMailFormat f = record.getOrderMailFormat();
      // A record without a stored format shows only the enabled state; address and attachment
      // labels stay empty.
      if (f == null) return;
      addressLabel.setText(f.mailAddress);
      // An attachment label is filled only when its flag is set, so only chosen attachments
      // appear.
      if (f.attachCSV) csvLabel.setText("CSVファイルを添付する");
      if (f.attachXLS) xlsLabel.setText("XLSファイルを添付する");
    }
  }

  public static class OrderMailEditor extends OrderMailPanel {
    @FieldMarker
    public Button enabledCheck;
    
    @FieldMarker
    public TextInput addressText;
    
    @FieldMarker
    public Button csvCheck;
    
    @FieldMarker
    public Button xlsCheck;
    
    public OrderMailEditor() {
      super(true);
      // Only the enabled checkbox names a command, changeState. The CSV and XLS buttons pass null,
      // so toggling them runs nothing.
      panelItem = new ControllerItem(this, new TextItem(null, "発注書メール", new PairedGroup(
        new NamedLabel(null, "有効・無効："),
        new CommandButton("enabledCheck", "有効にする", "changeState"),
        
        new NamedLabel(null, "メールアドレス："),
        new Bind("addressText", TextInput.class),
        
        new NamedLabel(null, "CSVファイル添付："),
        new CommandButton("csvCheck", "CSVファイルを添付する", null),
        new NamedLabel(null, "XLSファイル添付："),
        new CommandButton("xlsCheck", "XLSファイルを添付する", null)
      )));
    }
    
    @Override
    protected void refreshView() {
      enabledCheck.setSelection(false);
      addressText.setText("");
      csvCheck.setSelection(false);
      xlsCheck.setSelection(false);
      // changeState is called on every exit path so the enabled state of the address and
      // attachment controls always follows the checkbox. For a null record the checkbox has just
      // been cleared, so those controls end up disabled.
      if (record == null) {
        changeState(null);
        return;
      }
      
      enabledCheck.setSelection(record.sup_order_mail_enabled);
      OrderMailFormat f = record.getOrderMailFormat();
      if (f == null) {
        changeState(null);
        return;
      }
      
      addressText.setText(f.mailAddress);
      csvCheck.setSelection(f.attachCSV);
      xlsCheck.setSelection(f.attachXLS);
      changeState(null);
    }
    
    /**
     * Greys out the address and attachment controls while order mail is off. The event is not
     * read, which is why refreshView can pass null.
     */
    @MethodAnnotation
    public void changeState(SelectionEvent event) {
      boolean e = enabledCheck.getSelection();
      addressText.setEnabled(e);
      csvCheck.setEnabled(e);
      xlsCheck.setEnabled(e);
    }
      
    
    /**
     * Writes into the current record, so a record must be loaded before this runs. A fresh
     * OrderMailFormat replaces the old one every time, even when mail is disabled, and the address
     * is stored as typed, possibly empty.
     */
    @Override
    public RecordResult buildResult() {
      record.sup_order_mail_enabled = enabledCheck.getSelection();
      OrderMailFormat f = new OrderMailFormat();
      f.mailAddress = addressText.getText();
      f.attachCSV = csvCheck.getSelection();
      f.attachXLS = xlsCheck.getSelection();
      record.setOrderMailFormat(f);
      return null;
    }
  }
}
