/*
 * Creates or finds a supplier through a new-group dialog and returns the supplier's id, or null if
 * the user cancels. The dialog either picks an existing group or supplies a name and reading for a
 * new one. An existing group that already has a supplier is refused and the dialog reopens. The id
 * lookup or the group creation then runs inside a session transaction.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Group2.GroupStore;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.Supplier.SupplierStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.lock.group.GroupEdit;
import com.cm55.ui.SwtUtils;

import org.eclipse.swt.widgets.Control;

public class SupplierCreator {

  /** SupplierGroupの追加 */
  public static Long createSupplier(Control parent, Session session) {
    SupplierStore supplierStore = session.getStore(Supplier.class);
    GroupEdit.Result result = null;
    // The loop ends on cancel (null result), on a new group (null groupId), or on an existing
    // group that has no supplier yet.
    while (true) {
      result = new GroupEdit.NewGroupDialog(parent, "新規仕入先作成").open(session);
      if (result == null) return null;
      if (result.groupId == null) break;
      Supplier supplier = supplierStore.findOne("sup_group_id=" + result.groupId);
      if (supplier == null) break;
      SwtUtils.showNotice(parent, "その仕入先は既に作成されています。");
    }

    Transaction savePt = session.beginTransaction();
    try {
      Long resultId = null;
      // For an existing group, only the supplier is made for it. Otherwise the group is written
      // first and then given a supplier.
      if (result.groupId != null) {
        resultId = getSupplierIdByGroup(session, result.groupId);
      } else {
        resultId = createGroup(session, result.name, result.yomi);
      }
      savePt.commit();
      return resultId;
    } finally {
      savePt.rollback();
    }

  }

  /** グループに対応するSupplierIdを取得する */
  protected static Long getSupplierIdByGroup(Session session, Long groupId) {
    SupplierStore supplierStore = session.getStore(Supplier.class);
    Supplier supplier = supplierStore.createForGroup(groupId);
    return supplier.f_id;
  }

  /** グループ登録 */
  protected static Long createGroup(Session session, String name, String yomi) {
    GroupStore groupStore = session.getStore(Group2.class);
    Group2       group = groupStore.newRecord();
    group.grp_name = name;
    group.setYomi(yomi);

    // 書き込む
    group.write(null);

    // SupplierIDを取得する
    return getSupplierIdByGroup(session, group.f_id);
  }


}
