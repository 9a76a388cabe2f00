/*
 * Panels that show or edit a Customer record together with the person or group it belongs to. Each
 * subclass stacks a CustomerPanel above the pgNote notebook, whose pages are, in order, an empty
 * label, a person panel and a group panel. refreshView picks the page: no record gives page 0, a
 * record with a person gives page 1, and any other record gives page 2. CustomerOwnerEditor is
 * built read-only, while CustomerFullEditor is built for editing, adds rank and closing-day
 * changes, and in buildResult saves the person or group panel before the base panel.
 */
package com.cm55.gs.swt.customer;

import com.cm55.ui.Notebook;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.customer.rank.RankSelector;
import com.cm55.gs.swt.dialog.IntInputDialog;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.group.GroupPanel;
import com.cm55.gs.swt.person.PersonEditorBase;
import com.cm55.gs.swt.lock.person.PersonPanel;
import com.cm55.gs.swt.popup.PopupSelector.IndexCallback;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.Label2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.ListGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class CustomerEditor extends RecordPanel<Customer> {

  private static final Logger log = LogFactory2.getLogger(CustomerEditor.class);

  /**
   * Top customer panel, created and assigned by each subclass constructor.
   */
  protected CustomerPanel baseEditor;
  /**
   * Bound to the ListGroup named pgNote; page numbers follow the order of the items given to that
   * ListGroup.
   */
  @FieldMarker
  public Notebook pgNote;

  public CustomerEditor(boolean edit) {
    super(Customer.class, edit);
  }

  @Override
  protected void initialize() {

  }

  @Override
  protected void refreshView() {

  }

  // 主として顧客の基本情報タブ
  public static class CustomerOwnerEditor extends CustomerEditor {
    protected PersonPanel personEditor;
    protected GroupPanel groupEditor;

    public CustomerOwnerEditor() {
      super(false);
      addChild(this.baseEditor = new CustomerPanel.CustomerViewPanel());
      addChild(this.personEditor = new PersonPanel.PersonEditPanel(true));
      addChild(this.groupEditor = new GroupPanel.GroupEditPanel());

      Item2 baseItem = new TextItem(null, "顧客情報", baseEditor.getPanelItem());
      Item2 noteItem = new ListGroup("pgNote", new Item2[] { new LabelItem(null, ""), //
          personEditor.getPanelItem(), groupEditor.getPanelItem() //
      });

      this.panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(baseItem, noteItem, null));
    }

    @Override
    protected void refreshView() {
      baseEditor.setRecord(record);

      // 顧客が登録されていないのなら空
      if (record == null) {
        pgNote.select(0);
        return;
      }

      // 個人
      Person person = record.getPerson();
      // A customer with a person is shown as that person even if a group is also set; the group
      // page is reached only when getPerson returns null.
      if (person != null) {
        pgNote.select(1);
        personEditor.setRecord(person);
        return;
      }

      // グループ
      Group2 group = record.getGroup();
      pgNote.select(2);
      groupEditor.setRecord(group);
    }

  }

  public static class CustomerFullEditor extends CustomerEditor {
    @FieldMarker
    public Label2 codeLabel;

    @FieldMarker
    public Button rankButton;
    @FieldMarker
    public Button closingButton;
    
    private RankSelector rankDialog;

    private RecordPanel<Person> householdEditor;
    private GroupPanel groupEditor;

    public CustomerFullEditor(boolean withHousehold) {
      super(true);

      if (log.isTraceEnabled()) log.trace("Editor " + withHousehold);

      addChild(this.baseEditor = new CustomerPanel.CustomerEditPanel());
      // Both edit the person; with a household its lock, checked by editCustomer, covers the person.
      if (withHousehold) {
        addChild(this.householdEditor = new PersonPanel.PersonViewPanel(false));
      } else {
        addChild(this.householdEditor = new PersonEditorBase.PersonEditor());
      }
      addChild(this.groupEditor = new GroupPanel.GroupSelectPanel());

      // 項目の結合、グループ化
      Item2 baseItem = new TextItem(null, "顧客情報", baseEditor.getPanelItem());
      Item2 noteItem = new ListGroup("pgNote", new Item2[] { new LabelItem(null, ""), //
          householdEditor.getPanelItem(), groupEditor.getPanelItem()//
      });

      this.panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(baseItem, noteItem, null));

      setSuppressEvents(true);
    }
    
    @Override
    protected void initialize() {
      super.initialize();
      // Created here rather than in the constructor because it needs the shell and session;
      // changeRank relies on this having run.
      rankDialog = new RankSelector(getShell(), session);
    }

    @Override
    protected void refreshView() {
      baseEditor.setRecord(record);

      // 顧客が登録されていないのなら空
      if (record == null) {
        pgNote.select(0);
        return;
      }

      // 個人
      Person person = record.getPerson();
      if (person != null) {
        pgNote.select(1);
        householdEditor.setRecord(person);
        return;
      }

      // グループ
      Group2 group = record.getGroup();
      pgNote.select(2);
      groupEditor.setRecord(group);
    }

    public void changeRank(SelectionEvent event) {
      // On a choice, only the button label and the in-memory rank id change; the record is not
      // written here.
      rankDialog.show(rankButton, 1024, new IndexCallback<CustomerRank>() {
        @Override
        public void accept(CustomerRank rank) {
          rankButton.setText(rank.crn_name);
          record.cst_rank_id = rank.f_id;
        }
      });
    }

    public void changeClosing(SelectionEvent event) {
      Integer value = new IntInputDialog(getShell(), "締日").open();
      // A cancelled dialog (null) and negative values leave the closing day unchanged without any
      // notice.
      if (value == null) return;
      
      if (value < 0) return;
      // Accepted values are 0 to 28, with 0 meaning month end as the notice says: 15 is stored as
      // 15, while 29 or 31 only show the notice.
      if (value >= 29) {
        SwtUtils.showNotice(getShell(), "29日以降は指定できません。末日の指定は０です");
        return;
      }
      
      record.cst_closing_day = value;
      
      closingButton.setText(record.getClosingDayLabel());

    }
    
    @Override
    public RecordResult buildResult() {
      // The person or group is saved through whichever panel refreshView showed, then the customer
      // through the base panel; the result always names the existing record id.
      if (record.getPerson() != null) {
        householdEditor.buildResult();
      } else {
        groupEditor.buildResult();
        if (log.isTraceEnabled()) log.trace("" + session.queryValue("select count(*) from br_group where f_id=" + record.cst_group_id));
      }
      baseEditor.buildResult();
      return new ExistingRecordResult(record.f_id);
    }   

  }

  public static class CustomerInfoTab extends CustomerChooser implements SizedDialog.ValueConsumer {
    public CustomerInfoTab(Control parentControl) {
      super(parentControl, "基本情報", new CustomerOwnerEditor());
    }
  }


}
