/*
 * Panel listing all persons in a virtual table. A column-settings panel chooses which person
 * columns are shown, and a side area holds the action buttons, a search button and customer
 * details. Row text is computed lazily per visible row from the person model's ids. Selecting a
 * row, from the table or through a unique selection on the Person store, enables the buttons and
 * announces the person's customer through the Customer store. New, delete and group-conversion
 * actions update the model and then resize or reset the table. initialize must run before any
 * event handler, because it creates the model and registers the listeners.
 */
package com.cm55.gs.swt.person;

import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.person.PersonGroupBuilder;
import com.cm55.gs.gui.varcol.PersonVarColProvider;
import com.cm55.gs.gui.varcol.PersonVarColumn;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColProvider;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.RecordSelectionEvent;
import com.cm55.gs.swt.customer.CustomerEditPanel;
import com.cm55.gs.swt.customer.CustomerInfoGroup;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.tree.VarColSettingPanel;
import com.cm55.gs.swt.widget.table.DataSelectionEvent;
import com.cm55.gs.swt.widget.table.FillItemEvent;
import com.cm55.gs.swt.widget.table.VirtualTable;
import com.cm55.ui.Attachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WaitCursor;
import com.cm55.ui.CenterAligned;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 個人の一覧を表示する。
 */
public class PersonList extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(PersonList.class);

  /*
   * 列設定パネル
   */
  private VarColSettingPanel columnPanel;
  
  /*
   * 個人一覧プログレッシブリスト表示
   */
  @FieldMarker public VirtualTable personTable;
  
  /*
   * ボタン
   */
  @FieldMarker public Button editButton;
  @FieldMarker public Button delButton;
  @FieldMarker public Button toGroupButton;
  
  /*
   * 個人一覧モデル
   */
  private com.cm55.gs.bl.person.PersonList personModel;
  
  
  /*
   * 詳細パネル
   */
  private CustomerInfoGroup customerPanel;
  private PersonSearchItem searchItem;
  
  @Override protected HelpPage getHelp() {return new HelpPage("window/customer/PersonList.html");}
  
  public PersonList() {
    
    addChild(columnPanel = new VarColSettingPanel());
    addChild(customerPanel = new CustomerInfoGroup());
    addChild(searchItem = new PersonSearchItem());
    
    Item2 buttonsItem = new ItemList(
      new UDButton(null, "新規", "newPerson"),
      new UDButton("editButton", "編集", "editPerson"),
      new UDButton("delButton", "削除", "delPerson")
    );

    Item2 centerItem = new CenterAligned(new ItemList(
      new UDButton("toGroupButton", "ｸﾞﾙｰﾌﾟ変換", "toGroup"),
      searchItem.getItem()
    ));

    Item2 infoItem = new ItemList(customerPanel.getItem());
    
    panelItem = new ControllerItem(this,
      new Attachments.HorizontalAttachments(null,
        new TextItem(null, "", 
          new Attachments.VerticalAttachments(
              columnPanel.getItem(), 
              new Bind("personTable", VirtualTable.class), 
              null
          )
        ),
        new Attachments.VerticalAttachments(buttonsItem,new CenterAligned(centerItem),infoItem)
        
      )
    );
  }
  
  
  /*
   * 列クラスリスト。
   * 設定パネルに、これらのクラスインスタンス一覧が提供されるとともに、それらの中から選択されたものを
   * 使用して、実際の表示が行われる。
   */
  
  @SuppressWarnings("unchecked")
  static final private Class<VarColumn<?,?>>[] columnClasses =
    new Class[] {
      PersonVarColumn.Name.class,
      PersonVarColumn.Phone.class,
      PersonVarColumn.ZipCode.class,
      PersonVarColumn.Address1.class,
      PersonVarColumn.Address2.class
    }
  ;
  
  
  /**
   * Column-setting handler for the settings panel. It offers columnClasses and persists the chosen
   * setting id under a per-terminal key.
   */
  private VarColProvider columnSettings = new PersonVarColProvider() {
 
    @Override public Class<VarColumn<?, ?>>[] getColumnClasses() { return columnClasses; }

    // Evaluates to "com.cm55.gs.swt.person.PersonListvarColArray", with no separator between the
    // class name and the suffix.
    private String settingKey = PersonList.class.getName() + "varColArray";

    @Override public Long getDefaultId() {
      Object value = TerminalPreference.getByKey(session, settingKey);
      // Any stored value that is not a Long, including none at all, yields null.
      if (value instanceof Long) return (Long) value;
      return null;
    }

    @Override public void setDefaultId(Long settingId) {
      TerminalPreference.setByKey(session, settingKey, settingId);
    }
    
    // Sorts as a side effect rather than only answering. It reorders a copy of the model's ids by
    // the given columns and always returns true. The UI update is posted with invokeLater, so the
    // model and table change on the UI thread.
    @Override
    public boolean isSortable(ProgressTracker progRoot, VarColumn<?, ?>[] columnArray) {
      // A throwaway tracker is substituted when the caller supplies none.
      if (progRoot == null) progRoot = new ProgressTracker();
      final Long[] idArray = personModel.getPersonIds();
      sortIdsByColumns(progRoot, columnArray, idArray);
      SwtUtils.invokeLater(new Runnable() { @Override public void run() {
        personModel.setPersonIds(idArray);
        personTable.redraw();
      }});
      progRoot.done();
      return true;
    }
    
  };

  
  private VarColArray columnArray;
  
  /*
   * 選択された列設定
   */
  @MethodAnnotation
  public void columnArraySelection(VarColSettingPanel.SelectionChange selectionChange) {
    if (log.isTraceEnabled()) log.trace("columnArraySelection");
    
    personTable.removeAllColumns();
    personTable.setHeaderVisible(true);
    
    columnArray = selectionChange.selection;
    columnArray.setSession(session);
    
    /*
     * 選択された列設定にそってtableのcolumnを設定する。
     */
    for (int cx = 0; cx < columnArray.size(); cx++) {
      
      VarColumn<?,?> column = columnArray.get(cx);
      
      personTable.addColumn(column.getTitle(), column.getWidth(), 
          column.getAlignment().ordinal());
    }
    personTable.redraw();
  }
  
  /*
   * 表示行の内容設定
   */
  @MethodAnnotation
  public void fillTable(FillItemEvent filler) {
    columnArray.setSession(session);
    String[] strings = columnArray.getRowStrings(personModel.getSlot(filler.index).personId);
    filler.item.setText(strings);
  }

  /**
   * Creates the model before listening, because the handlers all read personModel. It subscribes
   * to Person store selections, the column panel, and table fill and selection events, then calls
   * reset to size the table.
   */
  @Override protected void initialize() {
    
    /*
     * モデル作成
     */
    personModel = new com.cm55.gs.bl.person.PersonList(session);
   
    Person.PersonStore store = session.getStore(Person.class);
    store.addListener(RecordSelectionEvent.class, this, "personRecordSelection");

    personTable.removeAllColumns();
    
    /*
     * 列設定パネル
     */
    columnPanel.addListener(VarColSettingPanel.SelectionChange.class, this, "columnArraySelection");
    columnSettings.setSession(session);
    columnPanel.setHandler(columnSettings);
    
    /*
     * テーブル
     */
    personTable.addListener(FillItemEvent.class, this, "fillTable");
    
    /*
     * テーブル選択イベント
     */
    personTable.addListener(DataSelectionEvent.class, this, "selectionChanged");
    
    reset();
  }
  
  
  /**
   * Reloads the model and sizes the table to it. All three buttons are disabled because no row is
   * selected after a reload.
   */
  private void reset() {
    personModel.reset();
    personTable.setItemCount(personModel.size());
    personTable.redraw();
    editButton.setEnabled(false);
    delButton.setEnabled(false);
    toGroupButton.setEnabled(false);
  }
  
  /*
   * テーブルの選択状態変化
   */
  @MethodAnnotation
  public void selectionChanged(DataSelectionEvent selection) {
    
    // A negative index means no selection. It disables the buttons and skips the customer
    // announcement.
    int index = personTable.getSelectionIndex();
    editButton.setEnabled(index >= 0);
    delButton.setEnabled(index >= 0);
    toGroupButton.setEnabled(index >= 0);
    if (index < 0) return;
    
    Customer.CustomerStore store = session.getStore(Customer.class);
    Customer customer = personModel.getSlot(index).getCustomer();
    store.fireChangedRecord(this, customer);
    
  }
  

  @MethodAnnotation
  public void newPerson(SelectionEvent e) {
    // A null id means no person was created, and nothing changes.
    Long customerId = CustomerEditPanel.createPersonInHousehold(getShell(), session);
    if (customerId == null) return;
    Customer customer = session.load(customerId);
    Person newPerson = customer.getPerson();
    
    // The table's item count is raised first and then the row at the index returned by addPerson
    // is selected.
    int targetIndex = personModel.addPerson(newPerson.f_id);
    personTable.setItemCount(personModel.size());
    personTable.setSelection(targetIndex);
    
  }
  
  @MethodAnnotation
  public void editPerson(SelectionEvent e) {
    int index = personTable.getSelectionIndex();
    if (index < 0) return;
    
    Person person = personModel.getSlot(index).getPerson();
    Customer customer = person.getCustomer();
    if (customer == null) return;
    CustomerEditPanel.editCustomer(getShell(), session, customer, true);
    personTable.redraw();
  }
  
  @MethodAnnotation
  public void delPerson(SelectionEvent e) {
    int index = personTable.getSelectionIndex();
    if (index < 0) return;
    
    Person person = personModel.getSlot(index).getPerson();
    boolean yes = SwtUtils.askRetry(this.getShell(), person.psn_name + " さんを削除して良いのですか？\n"
      + "※既に使用されている場合は削除できません。");
    if (!yes) return;
    
    // The model refuses removal of a person already in use, and the table is then left unchanged.
    if (!personModel.removePerson(index)) {
      SwtUtils.showNotice(this.getShell(), "削除できませんでした");
      return;
    }
    
    personTable.setItemCount(personModel.size());
    personTable.redraw();
    // Keeps the selection on the row that moved into place, or on the new last row. For example,
    // with five rows, deleting index 4 leaves four rows, so index 3 is selected.
    if (index >= personModel.size()) index--;
    personTable.setSelection(index);
    
  }
  
  @MethodAnnotation
  public void toGroup(SelectionEvent e) {
    
    int index = personTable.getSelectionIndex();
    if (index < 0) return;
    if (log.isTraceEnabled()) log.trace("toGroup " + index);
    Person person = personModel.getSlot(index).getPerson();
    Household household = person.getHousehold();
    
    // A null builder from the conversion dialog means the user abandoned it.
    PersonGroupBuilder ptg = 
      new PersonGroupConverter.PersonGroupConvertDialog(getShell()).open(session, household);
    if (ptg == null) return;
    
    boolean confirmed = SwtUtils.askRetry(getShell(), ptg.buildGroupMessage());
    if (!confirmed) return;
    WaitCursor cursor = new WaitCursor(getShell());
    // The wait cursor is disposed in finally, so it is removed even if createGroup throws.
    try {
      ptg.createGroup();
    } finally {
      cursor.dispose();
    }
    // Reloads the list after conversion, since group creation can change which persons exist.
    reset();
  }
  
  @MethodAnnotation
  public void personRecordSelection(RecordSelectionEvent<Person> e) {
    if (!e.isUnique()) return;
    if (log.isTraceEnabled()) log.trace("personRecordSelection " + e);
    int index = personModel.indexOfPerson(e.getRecord().f_id);
    if (index < 0) return;
    personTable.setSelection(index);
    personTable.setTopIndex(index);
    com.cm55.gs.bl.person.PersonList.PersonSlot slot = personModel.getSlot(index);
    Person person = session.load(slot.personId);
    Customer customer = person.getCustomer();
    Customer.CustomerStore customerStore = session.getStore(Customer.class);
    customerStore.fireChangedRecord(this, customer);
    
    editButton.setEnabled(true);
    delButton.setEnabled(true);
    toGroupButton.setEnabled(true);
  }
  
  /**
   * Opens the list as a panel titled "個人一覧".
   */
  public static class Factory extends BasePanel.PanelFactory<PersonList> {
    public Factory(Control parent) {
      super(parent, "個人一覧", new PersonList());
    }
  }

}
