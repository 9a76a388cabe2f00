/*
 * Builds a fresh Firebird database with two goods, adds a set-parent record that references grape,
 * and files both goods under one class tree. It then runs the delete-goods action on both ids
 * through an operation panel. Two message boxes are answered by a helper started before the action
 * runs. The test checks three things: the second message reports one goods that could not be
 * deleted, only orange is gone from the goods store, and the tree still holds a node for grape but
 * none for orange.
 */
package com.cm55.gs.swt.goods.detail;

import static com.cm55.gs.db.setup.DatabaseCreatorTest.FreshDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.cm55.gs.alone.AloneStartProbe;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.TestDisplay;

/**
 * 商品分類 → 商品操作 → 商品削除（Xvfb上で動かす）。
 */
public class DeleteGoodsActionFirebirdTest {

  /** 使用中で削除できなかった商品は分類に残り、削除できた商品だけが分類から外れる */
  @Test
  void goodsInUseKeepsItsClass() throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("deletegoods");
    Session session = fresh.database.getSession();
    Shell owner = TestDisplay.owner();
    try {
      Goods grape = goods(session, 501), orange = goods(session, 502);
      SetParent set = ((SetParent.SetParentStore)session.getStore(SetParent.class)).newRecord();
      set.spr_goods_id = grape.f_id;
      // This set-parent row points at grape, and it is why grape is expected to survive the
      // deletion below.
      set.insert(null);
      ClassTree.Store trees = session.getStore(ClassTree.class);
      ClassTree tree = trees.newRecord();
      tree.setName("果物");
      // Points the tree at the Goods entity through its mapped class index, so the two items added
      // next hold goods ids.
      tree.ctr_target_table = EntityMapping.getMapping(Goods.class).getClassIndex();
      tree.getRoot().getItems().add(new ClassTree.Item(tree, grape.f_id));
      tree.getRoot().getItems().add(new ClassTree.Item(tree, orange.f_id));
      tree.write(null);
      // Committed before the panel exists, so the delete action works on stored records rather
      // than on this open transaction.
      session.commit();

      GoodsOperationPanel panel = new GoodsOperationPanel();
      panel.session = session;
      // OperationDialog is an inner class, so it is created through this panel instance and
      // belongs to it.
      panel.dialog = panel.new OperationDialog(owner);
      // The answering helper has to be started before run, because run shows its message boxes
      // while the call is still in progress; the test expects exactly two of them.
      List<String> answered = AloneStartProbe.answerMessageBoxesLater(owner.getDisplay(), 2);
      new DeleteGoodsAction(panel, panel, "商品削除").run(null, new Long[] { grape.f_id, orange.f_id });

      assertEquals(2, answered.size(), answered.toString());
      // The second message counts the failures: one of the two ids was refused.
      assertTrue(answered.get(1).contains("1 個の商品は削除できませんでした"), answered.get(1));
      Goods.GoodsStore goodsStore = session.getStore(Goods.class);
      assertNotNull(goodsStore.findRecord(grape.f_id));
      assertNull(goodsStore.findRecord(orange.f_id));
      ClassTree saved = trees.getRecord(tree.f_id);
      // findNodes returns one entry per tree node holding that goods id, so the counts are 1 for
      // grape and 0 for orange.
      assertEquals(1, saved.findNodes(grape.f_id).length);
      assertEquals(0, saved.findNodes(orange.f_id).length);
    } finally {
      // Cleanup runs even when an assertion fails: the shell is disposed, then the session is
      // closed before the database is dropped.
      owner.dispose();
      session.close();
      fresh.drop();
    }
  }
}
