/*
 * Search panel for households. createSearcher supplies a HouseholdSearcher over the panel's
 * session. getColumns defines five grid columns whose text is read, row by row, from the
 * searcher's record and its location. The last search phrase is kept in a static field, so it is
 * shared by every instance and outlives any one dialog.
 */
package com.cm55.gs.swt.household;

import com.cm55.gs.bl.search.HouseholdSearcher;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.search.SearchPanel;
import com.cm55.ui.GridControl.Column;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Control;

public class HouseholdSearch extends SearchPanel<Household> {
	@Override
	protected HelpPage getHelp() {
		return new HelpPage("window/common/HouseholdSearch.html");
	}

	public HouseholdSearch() {
		super(Household.class);
	}

	@Override
	protected HouseholdSearcher createSearcher() {
		return new HouseholdSearcher(session);
	}

	@Override
	protected List<Column> getColumns() {
		// Wrapping Arrays.asList in an ArrayList gives a resizable list, so callers can add or
		// remove columns.
		return new ArrayList<Column>(Arrays.asList(new Column("構成員", null) {
			@Override
			protected String getCellText(int row) {
				return (HouseholdSearch.this.searcher.getRecord(row)).getMemberNames();
			}
		}, new Column("世帯電話", "1111-11-1111  ") {
			@Override
			protected String getCellText(int row) {
				// The phone, fax and both address columns read through the record's location
				// rather than the household itself.
				return (HouseholdSearch.this.searcher.getRecord(row)).getLocation().getPhoneNumber();
			}
		}, new Column("世帯FAX", "1111-11-1111  ") {
			@Override
			protected String getCellText(int row) {
				return (HouseholdSearch.this.searcher.getRecord(row)).getLocation().getFaxNumber();
			}
		}, new Column("住所1", null) {
			@Override
			protected String getCellText(int row) {
				return (HouseholdSearch.this.searcher.getRecord(row)).getLocation().getAddress1();
			}
		}, new Column("住所2", "＊＊＊＊＊＊＊") {
			@Override
			protected String getCellText(int row) {
				return (HouseholdSearch.this.searcher.getRecord(row)).getLocation().getAddress2();
			}
		}));
	}

	/**
	 * Static, so every HouseholdSearch instance sees the same phrase.
	 */
	static private String lastSearchText;

	@Override
	protected String getLastPhrase() {
		return lastSearchText;
	}

	@Override
	protected void search(String text) {
		// Only records the phrase for getLastPhrase; no query is run in this method.
		lastSearchText = text;
	}

	static public class HouseholdSearchDialog extends SearchDialog<Household> {

		public HouseholdSearchDialog(Control parent) {
			super(parent, "世帯検索", new HouseholdSearch());
		}
	}

}
