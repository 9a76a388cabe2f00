/*
 * Builds a two-tab customer record panel, with basic information on one tab and points information
 * on the other, in an editing variant and a read-only variant, and provides static helpers that
 * open the editing dialog. The base constructor calls the abstract create before it builds the tab
 * layout, so each subclass must assign basicPanel and householdPanel there. setRecord passes a
 * record to both sub-panels once the superclass accepts it. editCustomer refuses to open while a
 * lock is reported. The create helpers write a new record inside a savepoint, open the dialog on
 * that record's customer, and commit only when the dialog returns an id.
 */
package com.cm55.gs.swt.customer;

import com.cm55.ui.MultiChoiceDefinition;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.MarginItem;
import com.cm55.ui.SwtUtils;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

/**
 * Common base for the editor and viewer variants; the variant chooses the concrete sub-panels
 * through create.
 */
public abstract class CustomerEditPanel extends RecordPanel<Customer> {

	private static final Logger logger = LogFactory2.getLogger(CustomerEditPanel.class);

	/**
	 * Bound by name: the MultiChoiceDefinition below refers to "tabFolder", which matches this
	 * field.
	 */
	@FieldMarker
	public TabFolder tabFolder;

	/**
	 * First tab's content, assigned by the subclass in create.
	 */
	protected CustomerEditor basicPanel;

	/**
	 * Second tab's content, also assigned in create.
	 */
	protected CustomerRewardsPanel householdPanel;

	@Override protected HelpPage getHelpPage() { return new HelpPage("window/common/CustomerEdit.html"); }

	protected CustomerEditPanel(boolean editorMode, boolean withHousehold) {
		super(Customer.class, editorMode);
		// Must come before building panelItem, because the tab definition calls getItem on both
		// sub-panels and they would still be null otherwise.
		create(withHousehold);
		panelItem = new ControllerItem(this,
			new MultiChoiceDefinition("tabFolder", new String[] { "基本情報", "ﾎﾟｲﾝﾄ情報" },
				"tabChanged",
				new Item2[] {
					new MarginItem(basicPanel.getItem()),
					new MarginItem(householdPanel.getItem()),
				}
			)
		);
	}

	/**
	 * Runs from the base constructor, before the subclass constructor body, and must assign both
	 * basicPanel and householdPanel and register them as sub-panels.
	 */
	protected abstract void create(boolean withHousehold);

	@Override
	protected void init() {
	}

	@Override
	public boolean setRecord(Customer rec) {
		// If the superclass rejects the record, neither sub-panel is touched and false is
		// returned.
		if (!super.setRecord(rec)) return false;
		basicPanel.setRecord(rec);
		householdPanel.setRecord(rec);
		return true;
	}

	@Override
	protected void refreshView() {
	}

	/**
	 * Named as the tab-change callback in the constructor's MultiChoiceDefinition; it has no
	 * effect.
	 */
	@MethodAnnotation
	public void tabChanged(SelectionEvent e) {}

	/**
	 * Editing variant, constructed with editorMode true.
	 */
	public static class EditorPanel extends CustomerEditPanel {

		public EditorPanel(boolean withHousehold) {
			super(true, withHousehold);
			if (logger.isTraceEnabled()) logger.trace("Editor " + withHousehold);
		}

		@Override
		protected void create(boolean withHousehold) {
			// Only the full editor receives withHousehold; the rewards panel is the same in both
			// cases.
			addSubPanel(basicPanel = new CustomerEditor.CustomerFullEditor(withHousehold));
			addSubPanel(householdPanel = new CustomerRewardsPanel.CustomerRewardsEditPanel());
		}

		@Override
		public RecordResult buildResult() {
			basicPanel.buildResult();
			householdPanel.buildResult();
			return new ExistingRecordResult(record.f_id);
		}

	}

	/**
	 * Read-only variant, always constructed with editorMode and withHousehold false.
	 */
	public static class ViewPanel extends CustomerEditPanel {

		public ViewPanel() {
			super(false, false);
		}

		@Override
		protected void create(boolean withHousehold) {
			addSubPanel(basicPanel = new CustomerEditor.CustomerOwnerEditor());
			addSubPanel(householdPanel = new CustomerRewardsPanel.CustomerRewardsViewPanel());
		}

	}

	public static class EditDialog extends RecordEditDialog<EditorPanel> {
		public EditDialog(Control parent, boolean withHousehold) {
			super(parent, "顧客編集", new EditorPanel(withHousehold));
		}
	}

	/**
	 * A non-null value from tryLock is treated as a blocking lock and shown to the user. If the
	 * customer itself is free, the person's household or else the group is checked. For example,
	 * with the customer free but the person's household locked, the notice appears and null is
	 * returned.
	 */
	public static Long editCustomer(Shell shell, Session session, Customer customer, boolean withHousehold) {
		Object lock = customer.tryLock(null);
		if (lock == null) {
			Person person = customer.getPerson();
			Group2 group = customer.getGroup();
			if (person != null) lock = person.getHousehold().tryLock(null);
			else if (group != null) lock = group.tryLock(null);
			else assert(false);
		}
		if (lock != null) {
			SwtUtils.showNotice(shell, "ロックされています。\n" + lock);
			return null;
		}

		// Returns whatever id the dialog yields, which may be null.
		return new EditDialog(shell, withHousehold).showAndGetId(session, customer.f_id);
	}

	/**
	 * Creates a group whose customer is edited in a new dialog.
	 */
	public static Long createGroup(Shell shell, Session session) {
		Group2.GroupStore groupStore = session.getStore(Group2.class);

		Transaction savept = session.savepoint();
		try {
			Group2 group = groupStore.newRecord();
			// The group is written before its customer is looked up, so getCustomer has a stored
			// record to resolve.
			group.write(null);

			Long resultId = new EditDialog(shell, false).showAndGetId(session, group.getCustomer().f_id);
			// On cancel, null is returned without a commit, and the finally block rolls the
			// savepoint back.
			if (resultId == null) return null;
			savept.commit();
			return resultId;
		} finally {
			savept.rollback();
		}
	}

	/**
	 * Creates a person in an existing household given by householdId.
	 */
	public static Long createPerson(Shell shell, Session session, Long householdId) {
		Person.PersonStore personStore = session.getStore(Person.class);

		Transaction savept = session.savepoint();
		try {
			Person person = personStore.newRecord();
			// The household id is set before the write so the stored person belongs to it.
			person.psn_household_id = householdId;
			person.write(null);
			Long resultId = new EditDialog(shell, false).showAndGetId(session, person.getCustomer().f_id);
			if (resultId == null) return null;
			savept.commit();
			return resultId;
		} finally {
			savept.rollback();
		}
	}

	/**
	 * Creates a new household with a location and a first person in it, then edits that person
	 * with household editing enabled.
	 */
	public static Long createPersonInHousehold(Shell shell, Session session) {
		Household.HouseholdStore householdStore = session.getStore(Household.class);
		Person.PersonStore personStore = session.getStore(Person.class);

		Transaction savept = session.savepoint();
		try {
			Household household = householdStore.createWithLocation();
			Person person = personStore.newRecord();
			// The household's f_id is available here because createWithLocation ran first.
			person.psn_household_id = household.f_id;
			person.write(null);
			Long resultId = new EditDialog(shell, true).showAndGetId(session, person.getCustomer().f_id);
			if (resultId == null) return null;
			savept.commit();
			return resultId;
		} finally {
			savept.rollback();
		}
	}

	/**
	 * Read-only dialog wrapping a ViewPanel.
	 */
	public static class ViewDialog extends RecordViewDialog<Customer> {

		public ViewDialog(Control parent) {
			super(parent, "顧客情報", new ViewPanel());
		}
	}
}
