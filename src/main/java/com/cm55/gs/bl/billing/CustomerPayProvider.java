/*
 * Builds a ClassTree.Obtainer for Customer records whose obtain step returns the trees from one
 * shared static TableTreeObtainer built over the region category table. The result is copied
 * through a list, so it holds the same trees in the same order as that obtainer returns.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.TableRegistry;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.TableRef;

import java.util.ArrayList;
import java.util.Arrays;

public class CustomerPayProvider {

	/** デフォルトで入れる付属情報：地域顧客分類と、利用者が作った顧客分類 */
	private static final ClassTree.TableTreeObtainer obtainerSpec = new ClassTree.TableTreeObtainer(
			new TableRef[] { TableRegistry.regionCategory }, Customer.class);

	/**
	 * 顧客の付属情報を取得するObtainerを作成する
	 */
	public static ClassTree.Obtainer createObtainer() {
		ClassTree.Obtainer obtainer = new ClassTree.Obtainer() {
			@Override
			public ClassTree[] obtain(Session session) {
				ArrayList<ClassTree> temp = new ArrayList<ClassTree>();
				temp.addAll(Arrays.asList(obtainerSpec.obtain(session)));
				return temp.toArray(new ClassTree[0]);
			}
			@Override
			public Class<? extends Record> getRecordClass() {
				// Always reports Customer, the same record class the shared TableTreeObtainer was
				// built for.
				return Customer.class;
			}
		};
		return obtainer;
	}


}
