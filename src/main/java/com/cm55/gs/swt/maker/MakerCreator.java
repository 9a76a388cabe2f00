/*
 * Creates a maker after asking the user for a group, either a new group or an existing one. The
 * dialog is shown again and again until the user cancels, enters a new group, or picks an existing
 * group that has no maker yet. The record is then written inside a transaction, and the new
 * maker's id is returned, or null on cancel.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.lock.group.GroupEdit;
import com.cm55.ui.SwtUtils;

import org.eclipse.swt.widgets.Control;

/**
 * メーカー作成
 */
public class MakerCreator {

  /**
   * Returns the new maker's id, or null when the group dialog is cancelled.
   */
  public static Long createMaker(Control parentControl, Session session) {
    
    Maker.MakerStore makerStore = session.getStore(Maker.class);
    
    // グループ生成
    GroupEdit.Result result;
    for (;;) {
      
      // 新規メーカーのグループ編集
      result = new GroupEdit.NewGroupDialog(parentControl, "新規メーカー作成").open(session);
      // A null result from the dialog is a cancel, which ends the whole operation with null.
      if (result == null) return null; // キャンセルされた
      
      // グループが新規
      if (result.groupId == null) break;
      
      // 既存グループに対するメーカーが既に存在するかどうか
      Maker existingMaker = makerStore.findOne("mkr_group_id=" + result.groupId);
      // An existing group is accepted only when no maker refers to it through mkr_group_id.
      if (existingMaker == null) break; // 存在しないならOK
      
      // After the notice the loop shows the group dialog again.
      SwtUtils.showNotice(parentControl, "そのメーカーは既に作成されています。");
    }
    
    // トランザクション開始
    Transaction savePt = session.startTransaction();
    try {

      // グループに対応づけられたメーカーのidを取得
      Long makerId;
      // A null groupId means the user entered a new group, so the group must be created along with
      // its maker.
      if (result.groupId != null) makerId = findMakerIdByGroup(session, result.groupId);
      else makerId = createGroupMaker(session, result.name, result.yomi);

      savePt.commit();
      return makerId;
    } finally {
      // The finally block runs on every exit, so a store call that throws before commit is rolled
      // back.
      savePt.rollback();
    }
  }

  /**
   * グルーﾌﾟ→メーカ作成。既にグループはあるが、メーカーはないという状態の時に
   */
  protected static Long findMakerIdByGroup(Session session, Long groupId) {
    Maker.MakerStore makerStore = session.getStore(Maker.class);
    // Creates a maker tied to the given group and returns the new record's id.
    Maker maker = makerStore.createWithGroup(groupId);
    return maker.f_id;
  }
  
  /**
   * メーカーとグループを生成
   */
  protected static Long createGroupMaker(Session session, String name, String yomi) {
    
    Group2.GroupStore groupStore = session.getStore(Group2.class);
    
    // グループの生成
    Group2 group = groupStore.newRecord();
    group.grp_name = name;
    group.setYomi(yomi);
    // The group is written before its f_id is passed on for the maker.
    group.write(null);
    
    // メーカーの生成
    return findMakerIdByGroup(session, group.f_id);

  }
}
