/*
 * Holds every supplier's ID with its group's reading, kept sorted by that reading so entries can
 * be found by kana row. addSupplier, resortEntry and removeEntry change the list and return the
 * position the caller should select next. Entries fetch their Supplier and group from the session
 * on each call.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.db.br.Gojuon;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 仕入先マスタリスト
 */
public class SupplierList {
	
	/** DBセッション */
	private Session session;
	
	
	/** 仕入先リスト */
	private List<SupplierEntry> entries;
	
	/**
	 * Plain String order by code unit, so entries with an empty reading come first.
	 */
	private static final Comparator<SupplierEntry> yomiComparator = new Comparator<SupplierEntry>() {
		public int compare(SupplierEntry left, SupplierEntry right) {
			return left.yomi.compareTo(right.yomi);
		}
	};
	
	
	public SupplierList(Session session) {
		this.session = session;
		
		entries = new ArrayList();
		
		String sql = "select S.f_id, G.grp_yomi from gs_supplier S " +
				"left outer join br_group G on G.f_id=S.sup_group_id";
		QueryResult result = session.query(sql);
		try {
			while (result.next()) {
				Long id = (Long)result.getObject(0);
				String yomi = result.getString(1);
				// A supplier with no group or no reading gets an empty string, which keeps nulls
				// away from the comparator.
				if (yomi == null)
					yomi = "";
				entries.add(new SupplierEntry(id, yomi));
			}
		} finally {
			result.close();
		}
		Collections.sort(entries, yomiComparator);
	}
	
	
	public int getCount() {
		return entries.size();
	}
	
	public SupplierEntry getEntry(int index) {
		return entries.get(index);
	}
	
	/**
	 * 指定した行インデックスに該当する最初のエントリーを取得する。
	 * @param index
	 * @return 該当するエントリーの位置。無い場合は-1
	 */
	public int indexOfKanaRow(int index) {
		// Relies on the sort: the first entry whose leading character maps to the row is returned.
		// An empty reading is classed by '他'.
		for (int i = 0; i < entries.size(); i++) {
			SupplierEntry slot = entries.get(i);
			char firstKana;
			if (slot.yomi.length()> 0)
				firstKana = slot.yomi.charAt(0);
			else
				firstKana = '他';
			int kanaRow = Gojuon.rowIndexOf(firstKana);
			if (kanaRow == index)
				return i;
		}
		return -1;
	}
	
	/**
	 * 仕入先を追加する。
	 * @param id
	 * @return 追加したエントリーの位置
	 */
	public int addSupplier(Long id) {
		// A missing group or yomi is stored as an empty string, as at load time.
		Supplier supp = (Supplier)session.lookup(id);
		Group2 group = supp.getGroup();
		String yomi = group == null ? null : group.grp_yomi;
		entries.add(new SupplierEntry(id, yomi == null ? "" : yomi));
		Collections.sort(entries, yomiComparator);
		
		for (int i = 0; i < entries.size(); i++) {
			SupplierEntry slot = entries.get(i);
			// Found by ID after sorting, because the sort moves the new entry.
			if (slot.id.equals(id))
				return i;
		}
		assert false;
		return -1;
	}
	
	/**
	 * エントリーのよみがなを再読み込みして、リストのソートを変更する。
	 * @param index
	 * @return ソート後のエントリーの位置
	 */
	public int resortEntry(int index) {
		SupplierEntry slot = entries.get(index);
		slot.reloadYomi();
		Collections.sort(entries, yomiComparator);
		
		for (int i = 0; i < entries.size(); i++) {
			SupplierEntry entry = entries.get(i);
			// Found by identity, because the sort may have moved the entry.
			if (entry == slot)
				return i;
		}
		assert false;
		return -1;
	}
	
	public int removeEntry(int index) {
		entries.remove(index);
		// Returns the index to select next: the same index if an entry moved into it, else the
		// previous one. Removing index 2 of 3 returns 1, and emptying the list returns -1.
		if (index < entries.size())
			return index;
		return index - 1;
	}
	
	public class SupplierEntry {
		
		private SupplierEntry(Long id, String yomi) {
			this.id = id;
			this.yomi = yomi;
		}
		
		public final Long id;
		
		private String yomi;
		
		public String getYomi() {
			return yomi;
		}
		
		private void reloadYomi() {
			Group2 group = getGroup();
			yomi = group == null || group.grp_yomi == null ? "" : group.grp_yomi;
		}
		
		public Supplier getSupplier() {
			return (Supplier)session.lookup(id);
		}
		
		public Group2 getGroup() {
			return (Group2)session.lookup(getSupplier().sup_group_id);
		}
	}
	
}
