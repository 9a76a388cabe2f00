/*
 * Maps the gs_bank table to a record holding a bank name and a display-order number. Its finder
 * loads every bank row and returns them sorted by that order, smallest first.
 */
package com.cm55.gs.db.bank;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.util.Arrays;
import java.util.Comparator;

@TableMapping(description="金融機関", tableName="gs_bank", sequenceName="bnk", keyClass=Bank.BankFinder.class)
public class Bank extends Record {

	@Column(description="金融機関名", size=50)
	public String  bnk_name;

	@Column(description="表示順序")
	public int	bnk_order;

	public static class BankFinder extends RecordStore<Bank> {

		public BankFinder(Session aS, EntityMapping aSM) {
			super(aS, aSM);
		}

		public Bank[] listSorted() {

			Bank[] recs = getAllRecords(null);

			Arrays.sort(recs, new Comparator<Bank>() {
				@Override public int compare(Bank aO1, Bank aO2) {
					// Negative when aO1 has the smaller bnk_order, so order 1 sorts before order
					// 3. Equal orders keep their loaded order, because Arrays.sort on objects is
					// stable.
					return aO1.bnk_order - aO2.bnk_order;
				}

			});

			return recs;
		}
	}
}
