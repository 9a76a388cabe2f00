/*
 * Combines a group tree with a person table. Node actions come from GroupTreeDelegate, and
 * whatever node is selected, items are handled by PersonItemDelegate. The static edit method
 * fetches the GROUP_TREE class tree from the session and opens EditDialog on it. EditDialog takes
 * a save point before initialising the editor; saveChanges detaches the tree, commits, and then
 * calls rollback in finally.
 */
package com.cm55.gs.swt.lock.person;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.browse.tree.ItemPanel;
import com.cm55.gs.swt.group.GroupTreeDelegate;
import com.cm55.gs.swt.lock.tree.action.NodeActionsFactory;
import com.cm55.gs.swt.lock.tree.delegate.ObjectItemDelegate;
import com.cm55.gs.swt.lock.tree.item.ItemDelegateFactory;
import com.cm55.gs.swt.person.PersonItemDelegate;
import com.cm55.gs.swt.tree.NodeActions;
import com.cm55.gs.swt.tree.TreeAndItemPanel;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.MarginItem;
import com.cm55.ui.UDButton;
import com.cm55.ui2.DialogShell;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * グループ・個人編集。組織ツリー（{@link ClassTree#GROUP_TREE}）のグループをツリーに、選択したグループに所属する
 * 個人を表に表示して編集する。
 */
public class GroupPersonEditor extends TreeAndItemPanel {

  public GroupPersonEditor() {
    super(true);
    setNodeManager(new NodeActionsFactory() {
      @Override
      public NodeActions createNodeActions(ClassTree classTree) {
        // The classTree argument is not used; each call returns a new GroupTreeDelegate.
        return new GroupTreeDelegate();
      }
    });
    setItemManager(new ItemDelegateFactory() {
      @Override
      public ObjectItemDelegate getItemDelegate(ItemPanel panel, Node node) {
        // The panel and node are not used; every node gets a new PersonItemDelegate.
        return new PersonItemDelegate();
      }
    });
  }

  /** 組織ツリーの編集ウィンドウを開く */
  public static void edit(Shell shell, Session session) {
    ClassTree.ClassTreeStore store = session.getStore(ClassTree.class);
    new EditDialog(shell).init(session, store.getTree(ClassTree.GROUP_TREE));
  }

  /**
   * 編集ウィンドウ。開いてからの変更は一つのセーブポイントにまとめ、閉じる時に確定する。
   */
  public static class EditDialog extends SizedDialog {

    protected GroupPersonEditor editor = new GroupPersonEditor();

    protected Transaction savePoint;

    public EditDialog(Control parent) {
      super(parent, "グループ・個人編集", DialogShell.ModalType.PRIMARY_MODAL, true);
      new Binder().bind(content, this, new MarginItem(new BorderAttachments.VerticalAttachments(null, editor.getLayoutItem(),
        new BorderAttachments.HorizontalAttachments(null, null,
          new ItemGroup(new Item2[] {
            new UDButton(null, "全選択", "selectAll"),
            new UDButton(null, "閉じる(&C)", "close")})))));
    }

    /** コントロールを作り終えた後に呼ぶ */
    public void init(Session session, ClassTree classTree) {
      // The save point is taken before the editor touches the session, so every change made in the
      // window falls under it.
      savePoint = session.setSavePoint();
      // The editor is initialised with the session and shell before the tree is assigned.
      editor.init(session, getShell());
      editor.setClassTree(classTree);
      applyValue(session);
    }

    @Override
    protected void saveChanges() {
      try {
        // The tree is cleared from the editor before committing.
        editor.setClassTree(null);
        savePoint.commit();
      } finally {
        // Runs whether commit succeeded or threw.
        savePoint.rollback();
      }
    }

    @MethodAnnotation
    public void selectAll(SelectionEvent e) {
      // Selects every row in the person table of the current group.
      editor.getItemPanel().selectAll();
    }

    @MethodAnnotation
    public void close(SelectionEvent e) {
      close();
    }
  }
}
