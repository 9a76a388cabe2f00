/*
 * Dialog listing every person in reading, name and id order, with columns for deleted date, name,
 * reading, age, and the address and phone of the branchRef location. setSession must be called
 * before any action: it stores the session in value, loads the rows through reset, subscribes to
 * person selection events and shows the table. The new, edit, delete and group-conversion actions
 * each open a dialog or run a transaction, then reload or redraw. A single search dialog at a time
 * can drive the grid selection through personSelected.
 */
package com.cm55.gs.swt.person;

import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.person.PersonGroupBuilder;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.RecordSelectionEvent;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.table.TableColumn;
import com.cm55.gs.orm.table.TableModel;
import com.cm55.gs.swt.list.TableDataDialog;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.DialogBase;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.WaitCursor;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 個人のリスト。
 */
public class PersonListPanel extends TableDataDialog {

	private static Log log = LogFactory.getLog(PersonListPanel.class);
	
	/**
	 * パネルを初期化します。
	 * @param parentControl
	 */
	public PersonListPanel(Control parentControl) {
		super(parentControl, "個人リスト");
		// Stays disabled until updateButtonStates reports a selected row.
		personToGroupButton.setEnabled(false);
		
		getShell().setSize(300, 200);
	}

	public void setSession(Session session) {
	  // Every later action uses this session through value.
	  value = session;
		personTableModel = new Person.PersonMapping(session);
		reset();
		
		tableDataGrid.setFocusOnEnter(true);
		
		Person.PersonStore personDao = session.getStore(Person.class);
		// The listener is bound by the method name "personSelected", so that name must stay in
		// step with the method below.
		personDao.addListener(RecordSelectionEvent.class, this, "personSelected");
		
		TableModel tableModel = new TableModel(personTableModel, new TableColumn[] {
		    new TableColumn.DateColumn("抹消日", personTableModel.recordTableRef, "psn_deleted_date"),
			  new TableColumn.TextColumn("名前", personTableModel.recordTableRef, "psn_name"),
				new TableColumn.TextColumn("よみ", personTableModel.recordTableRef, "psn_yomi"),
				new TableColumn("年齢", personTableModel.recordTableRef, 2) {
					@Override
					public String getText(int row) {
						Person person = (Person)getRecordAt(row);
						// A missing birthday gives a blank cell; otherwise the age is computed
						// against today's date each time the cell is drawn.
						if (person.psn_birth_day == null) return "";
						return person.psn_birth_day.ageAt(new EDate()) + "";
					}
				},
				new TableColumn.TextColumn("住所１", personTableModel.branchRef, "loc_address1"),
				new TableColumn.TextColumn("住所２", personTableModel.branchRef, "loc_address2"),
				new TableColumn("電話", personTableModel.branchRef) {
					@Override
					public String getText(int row) {
						// This column is bound to branchRef, so the row's record is a Location. A
						// location without a phone shows blank.
						Location loc = (Location)getRecordAt(row);
						Phone phone = loc.getPhone();
						if (phone != null) return phone.phn_number;
						return "";
					}
				}
		});
		
		// Seven sample strings, one for each of the seven columns in order.
		super.show(tableModel, new String[] {"1111/11/11**", "名前名前名前名前名前", "名前名前名前名前名前", "******", null, null, "123-4567-5645**"});
	}
	
	protected Person.PersonMapping personTableModel; 
	protected void reset() {
		// Ordering by f_id last keeps rows with the same reading and name in a stable order.
		personTableModel.setSql("select f_id" + " from br_person order by psn_yomi,psn_name,f_id");
	}
	
	/** 新しい個人。*/
	@Override
	@MethodAnnotation
	public void newRecord(SelectionEvent e) {
		new PersonEditorBase.PersonEditDialog(getShell()).showPerson(value, null);
		// Reloads so a newly added person appears; the dialog's return value is not used.
		reset();
	}

	/** 個人情報の編集。 */
	@Override
	@MethodAnnotation
	public void editRecord(SelectionEvent e) {
		int row = tableDataGrid.getSelectedRow();
		// A negative row means nothing is selected.
		if (row < 0) return;
		Person person = personTableModel.recordTableRef.getRecord(row);
		new PersonEditorBase.PersonEditDialog(getShell()).showPerson(value, person.f_id);
		// Only redraws; reset is not called, so the SQL is not rerun.
		tableDataGrid.redraw();
	}

	@Override
  public Item2 createButtons() {
	  return new ControllerItem(this, new AlignedItem.CenterAligned(new ItemList(new Item2[] {
	      new UDButton("personToGroupButton", "ｸﾞﾙｰﾌﾟ変換(&A)", "personToGroup"),
	      new UDButton("searchButton", "検索(&S)", "search")
	      })));
  }
	
	/** 個人情報の削除 */
	@Override
	@MethodAnnotation
	public void deleteRecord(SelectionEvent e) {
		if (log.isTraceEnabled()) log.trace("deleteRecord");
		int row = tableDataGrid.getSelectedRow();
		if (row < 0) return;
		Person person = personTableModel.recordTableRef.getRecord(row);
		boolean yes = SwtUtils.askRetry(getShell(), person.psn_name + " さんを削除して良いのですか？\n" +
										"※既に使用されている場合は削除できません。");
		if (!yes) return;
		
		// The person's customer rows are deleted before the person, in one transaction. A
		// DbException rolls both back and shows a notice, and the list is reloaded only after a
		// commit.
		Transaction savept = value.beginTransaction();
		try {
			Customer.CustomerStore customerDao = value.getStore(Customer.class);
			customerDao.deleteForPerson(person.f_id);
			person.deleteRecord(null);
			savept.commit();
			
			reset();
		} catch (DbException ex) {
			savept.rollback();
			SwtUtils.showNotice(getShell(), "削除できませんでした");
			return;
		}
	}
	
	/**
	 * Kept because personToGroup receives no row. updateButtonStates enables the button only when
	 * this is at least 0.
	 */
	protected int selectedRow;
	@Override
	protected void updateButtonStates(int row) {
		this.selectedRow = row;
		super.updateButtonStates(row);
		personToGroupButton.setEnabled(row >= 0);
	}
	@FieldMarker
	public Button personToGroupButton;
	
	@MethodAnnotation
	public void personToGroup(SelectionEvent e) {
	  Person person = personTableModel.recordTableRef.getRecord(selectedRow);
	  Household household = person.getHousehold();
	  
	  PersonGroupBuilder ptg = new PersonGroupConverter.PersonGroupConvertDialog(getShell()).showDialog(value, household);
	  // A null builder from the dialog ends the action without changes.
	  if (ptg == null) return;
	  
	  boolean yes = SwtUtils.askRetry(getShell(), ptg.buildGroupMessage());
	  if (!yes) {
	    return;
	  }
	  
		// The wait cursor is disposed in finally, so it is restored even when createGroup throws.
		WaitCursor cursor = new WaitCursor(getShell());
		try {
		  ptg.createGroup();
		} finally {
			cursor.dispose();
		}

    reset();
	}
	
	/**
	 * 個人検索ダイアログ。
	 */
	@FieldMarker
	public Button searchButton;
	
	protected PersonSearch.DialogFactory searchDialog;	
	@MethodAnnotation
	public void search(SelectionEvent e) {
		// Allows only one search dialog. searchDialogClosed clears the field on ClosedEvent, so
		// the button can open a new one.
		if (searchDialog != null) return;
		searchDialog = new PersonSearch.DialogFactory(searchButton);
		searchDialog.addListener(DialogBase.ClosedEvent.class, this, "searchDialogClosed");
		searchDialog.open(value);
	}
	
	@MethodAnnotation
	protected void searchDialogClosed() {
		this.searchDialog= null;
	}
	
	@MethodAnnotation
	protected void personSelected(RecordSelectionEvent<Person> personS) {
		// A selection that is not unique clears the grid selection instead of picking a row.
		if (!personS.isUnique()) {
			tableDataGrid.setSelection(-1, -1);
			getShell().setFocus();
			return;
		}
		// Scans the loaded ids linearly. If the person is not in the list, the current selection
		// is left as it is.
		Long ids[] = personTableModel.getIds();
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].equals(personS.getRecord().getRecordId())) {
				tableDataGrid.setSelection(i, 0);
				getShell().setFocus();
				return;
			}
		}
	}
}
