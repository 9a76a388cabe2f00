/*
 * Shows a Customer record either read-only or editable. CustomerPanel passes the record class and
 * the edit flag to RecordPanel and leaves both hooks empty. CustomerViewPanel fills labels with
 * the code, rank name, closing-day label and two flags. CustomerEditPanel shows the same values on
 * buttons that edit the record in place, and buildResult saves it. CustomerInfoPage places a view
 * panel inside a CustomerChooser tab.
 */
package com.cm55.gs.swt.customer;

import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.CommandButton;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.swt.customer.rank.RankSelector;
import com.cm55.gs.swt.dialog.IntInputDialog;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.popup.PopupSelector.IndexCallback;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class CustomerPanel extends RecordPanel<Customer> {
  
  private static final Log log = LogFactory.getLog(CustomerPanel.class);
  
  /** 指定された編集/閲覧状態で生成する */
  public CustomerPanel(boolean edit) {
    super(Customer.class, edit);
  }
  
  @Override
  protected void refreshView() {}

  @Override
  protected void initControls() {}

  public static class CustomerViewPanel extends CustomerPanel {
    
    @FieldMarker
    public Label2 codeLabel;
    
    @FieldMarker
    public Label2 rankLabel;
    
    @FieldMarker
    public Label2 closingLabel;
    
    @FieldMarker
    public Label2 rewardsRegisterLabel;
    
    @FieldMarker
    public Label2 inhibitDMLabel;
    
    public CustomerViewPanel() {
      super(false);
      // Each row is a caption plus a NamedLabel whose name matches one of the @FieldMarker fields
      // above. The empty LabelItem at the top of item2 pads that column by one row.
      Item2 item1 = new ItemGroup(
        new HorizontalAttachments(
          new NamedLabel(null, "顧客コード："), new NamedLabel("codeLabel", ""), null
        ),
        new HorizontalAttachments(
          new NamedLabel(null, "顧客ランク："), new NamedLabel("rankLabel", ""), null
        ),
        new HorizontalAttachments(
          new NamedLabel(null, "締日："), new NamedLabel("closingLabel", ""), null
        )
      );
      Item2 item2 = new ItemGroup(
        new LabelItem(null, ""),
        new HorizontalAttachments(
          new NamedLabel(null, "ポイントカード登録："), new NamedLabel("rewardsRegisterLabel", ""), null
        ),
        new HorizontalAttachments(
          new NamedLabel(null, "DM不可："), new NamedLabel("inhibitDMLabel", ""), null
        )
      );
      panelItem = new ControllerItem(this, new ItemList(
        item1, item2
      ));
    }
    
    @Override 
    protected void refreshView() {
      // With no record loaded, every label is blanked, so a stale customer never stays on screen.
      if (record == null) {
        codeLabel.setText("");
        rankLabel.setText("");
        closingLabel.setText("");
        rewardsRegisterLabel.setText("");
        inhibitDMLabel.setText("");
        return;
      }
      codeLabel.setText(record.cst_code + "");
      rankLabel.setText(record.getRank().crn_name);
      closingLabel.setText(record.getClosingDayLabel());
      // The two boolean flags are shown as fixed marked texts rather than as true or false.
      rewardsRegisterLabel.setText(record.cst_rewards_register?"○登録済":"×未登録");
      inhibitDMLabel.setText(record.cst_inhibit_dm?"×ＤＭ不可":"○通常");
    }
    
  }

  public static class CustomerInfoPage extends CustomerChooser {
    public CustomerInfoPage(Control parent) {
      super(parent, "顧客情報", new CustomerViewPanel());
    }
  }
  
  public static class CustomerEditPanel extends CustomerPanel {
    
    @FieldMarker
    public Label2 codeLabel;
    @FieldMarker
    public Button rankButton;
    @FieldMarker
    public Button closingButton;
    @FieldMarker
    public Button rewardsRegisterButton;
    @FieldMarker
    public Button inhibitDMButton;
    
	/**
	 * This stays null until initControls runs, and changeRank depends on it.
	 */
	protected RankSelector rankDialog;
    
    public CustomerEditPanel() {
      super(true);
      Item2 item1 = new ItemGroup(
        new HorizontalAttachments(
          new NamedLabel(null, "顧客コード："), new NamedLabel("codeLabel", ""), null
        ),
        new HorizontalAttachments(
          new NamedLabel(null, "顧客ランク："), new UDButton("rankButton", "", "changeRank"), null
        ),
        new HorizontalAttachments(
          new NamedLabel(null, "締日："), new UDButton("closingButton", "","changeClosing"), null
        )
      );
      Item2 item2 = new ItemGroup(
        new LabelItem(null, ""),
        new HorizontalAttachments(
          new NamedLabel(null, "ポイントカード登録："), new CommandButton("rewardsRegisterButton", "ポイントカード登録済", null), null
        ),
        new HorizontalAttachments(
          new NamedLabel(null, "ＤＭ不可："), new CommandButton("inhibitDMButton", "ＤＭ不可", null), null
        )
      );
      panelItem = new ControllerItem(this, new ItemList(
        item1, item2
      ));
    }
  
    /** ランク選択ダイアログの作成 */
    @Override protected void initControls() {
  	  super.initControls();
      rankDialog = new RankSelector(getShell(), session);
    }
    
    @Override
    protected void refreshView() {
      // The rank and closing buttons are disabled without a record because their handlers write
      // into record. The flag buttons are reset but stay enabled.
      boolean correct = (record != null);
      rankButton.setEnabled(correct);
      closingButton.setEnabled(correct);
      if (record == null) {
        codeLabel.setText("");
        rankButton.setText("");
        closingButton.setText("");
        rewardsRegisterButton.setSelection(false);
        inhibitDMButton.setSelection(false);
        return;
      }
      
      codeLabel.setText(record.cst_code + "");
      rankButton.setText(record.getRank().crn_name);
      closingButton.setText(record.getClosingDayLabel());
      rewardsRegisterButton.setSelection(record.cst_rewards_register);
      inhibitDMButton.setSelection(record.cst_inhibit_dm);
    }
    
    @MethodAnnotation
    public void changeRank(SelectionEvent e) {
      // The callback changes only the button text and the in-memory cst_rank_id. Nothing reaches
      // storage until buildResult calls write.
      rankDialog.show(rankButton, 1024, new IndexCallback<CustomerRank>() {
  		@Override
  		public void accept(CustomerRank cr) {
  			rankButton.setText(cr.crn_name);
  			record.cst_rank_id = cr.f_id;
  		}
      });
    }

    @MethodAnnotation
    public void changeClosing(SelectionEvent e) {
      Integer i = new IntInputDialog(getShell(), "締日").open();
      // A null result means the dialog was cancelled.
      if (i == null) return;
      if (i < 0) return;
      // Only 0 to 28 is accepted, and negative values return silently. For example, 15 is stored
      // as is, 0 is accepted (the notice calls it the last day), and 29 is refused with a notice.
      if (i >= 29) {
        SwtUtils.showNotice(getShell(), "29日以降は指定できません。末日の指定は０です");
        return;
      }
      record.cst_closing_day = i;
      closingButton.setText(record.getClosingDayLabel());
    }
    
    @Override
    public RecordResult buildResult() {
      // This count query runs only when trace logging is on, so it has no effect in normal use.
      if (log.isTraceEnabled()) {
        log.trace(session.queryCount("select count(*) from br_group where f_id=" +record.cst_group_id) + "");
      }
      // The flag buttons are copied into the record only here, so toggling them has no effect
      // until the result is built.
      record.cst_rewards_register = rewardsRegisterButton.getSelection();
      record.cst_inhibit_dm = inhibitDMButton.getSelection();
      record.write(this);
      // The result carries the written record's f_id.
      return new ExistingRecordResult(record.f_id);
    }  
    
  }
}
