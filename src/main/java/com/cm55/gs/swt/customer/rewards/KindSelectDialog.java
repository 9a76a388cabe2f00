/*
 * Builds a popup selector listing the rewards operation kinds from the session's store, with each
 * kind labelled by its crk_name. The kinds are read only once, in the constructor, so an instance
 * keeps the list it was built with.
 */
package com.cm55.gs.swt.customer.rewards;

import com.cm55.gs.db.customer.RewardsOpeKind;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.util.ArrayConverter;

import org.eclipse.swt.widgets.Shell;

public class KindSelectDialog extends PopupSelector<RewardsOpeKind> {

	public KindSelectDialog(Shell shell, Session session) {
		super(shell);
		RewardsOpeKind.RewardsOpeKindStore store = session.getStore(RewardsOpeKind.class);
		RewardsOpeKind[] recs = store.getAllRecords(null);
		String[] strings = new ArrayConverter<RewardsOpeKind, String>(String.class) {
			@Override
			public String convert(RewardsOpeKind rec) {
				return rec.crk_name;
			}
		}.convertToArray(recs);
		// The records and their names are handed over together, so a choice in the list can give
		// back the matching RewardsOpeKind record.
		setItems(getListControl(), recs, strings);
	}

}
