/*
 * Shows the maker category tree and its makers in one tree-and-item panel and wraps that panel in
 * a dialog. The constructor sets a node manager that gives every tree plain NodeActions and an
 * item manager that gives every node a new MakerItemDelegate. That delegate shows code, name and
 * reading columns, looked up through the panel's record store. The dialog opens a save point in
 * bindSession and hands the session and the tree to the editor; saveChanges detaches the tree and
 * commits.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.db.TableRegistry;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.browse.tree.ItemPanel;
import com.cm55.gs.swt.lock.tree.action.NodeActionsFactory;
import com.cm55.gs.swt.lock.tree.delegate.ObjectItemDelegate;
import com.cm55.gs.swt.lock.tree.item.ItemDelegateFactory;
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

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * メーカー分類。メーカー分類ツリー（{@link TableRegistry#makerCategoryOne}）の分類をツリーに、選択した分類の
 * メーカーを表に表示して編集する。
 */
public class MakerClassTree extends TreeAndItemPanel {

  public MakerClassTree() {
    super(true);
    // Every class tree gets the same default NodeActions; no tree-specific actions are added.
    setNodeManager(new NodeActionsFactory() {
      @Override
      public NodeActions createNodeActions(ClassTree classTree) {
        return new NodeActions();
      }
    });
    setItemManager(new ItemDelegateFactory() {
      @Override
      public ObjectItemDelegate getItemDelegate(ItemPanel panel, Node node) {
        // Returns a new delegate on each call, whatever panel or node is passed in.
        return new MakerItemDelegate();
      }
    });
  }

  /** 分類内のメーカーの表示 */
  public static class MakerItemDelegate extends ObjectItemDelegate {

    @Override
    public void createTableColumns(Table table) {
      // Three fixed columns; their indexes 0, 1 and 2 match the switch in getColumnText.
      TableColumn codeColumn = new TableColumn(table, SWT.RIGHT);
      codeColumn.setText("コード");
      codeColumn.setWidth(80);
      TableColumn nameColumn = new TableColumn(table, SWT.LEFT);
      nameColumn.setText("メーカー名");
      nameColumn.setWidth(200);
      TableColumn yomiColumn = new TableColumn(table, SWT.LEFT);
      yomiColumn.setText("よみ");
      yomiColumn.setWidth(200);
    }

    @Override
    public String getColumnText(int row, int column, boolean duplicated) {
      // The item's id is looked up in the panel's store and cast to Maker, so the panel must be
      // showing maker records.
      Maker maker = (Maker)panel.getRecordStore().findRecord(items[row].id);
      // An id with no record shows blank cells instead of failing.
      if (maker == null) return "";
      switch (column) {
      // The group code becomes text by concatenation, so a code of 12 shows as "12".
      case 0: return "" + maker.getGroupCode();
      case 1: return maker.getName();
      case 2: return maker.getYomi();
      }
      return "";
    }

    @Override
    public Image getColumnImage(int row, int column, boolean duplicated) {
      // Only the code column gets the maker icon.
      if (column != 0) return null;
      return Icons.makerIcon;
    }
  }

  /**
   * 編集ウィンドウ。開いてからの変更は一つのセーブポイントにまとめ、閉じる時に確定する。
   */
  public static class MakerClassTreeDialog extends SizedDialog {

    /**
     * The editor panel is created with the dialog but only receives a session later, in
     * bindSession.
     */
    protected MakerClassTree editor = new MakerClassTree();

    /**
     * Set by bindSession; saveChanges uses it, so bindSession must run before the dialog is saved.
     */
    protected Transaction savePoint;

    public MakerClassTreeDialog(Control parent) {
      super(parent, "メーカー分類", DialogShell.ModalType.PRIMARY_MODAL, true);
      // Places the editor above a row holding the select-all and close buttons; the third UDButton
      // argument names the handler method, so selectAll and close must keep those names.
      new Binder().bind(content, this, new MarginItem(new BorderAttachments.VerticalAttachments(null, editor.getLayoutItem(),
        new BorderAttachments.HorizontalAttachments(null, null,
          new ItemGroup(new Item2[] {
            new UDButton(null, "全選択", "selectAll"),
            new UDButton(null, "閉じる(&C)", "close")})))));
      getShell().setSize(700, 500);
    }

    /** セッションを与えて開く */
    public void bindSession(Session session) {
      // The save point is taken before the editor loads anything, so every edit made in the window
      // falls inside it.
      savePoint = session.setSavePoint();
      // The editor is initialised with the session and shell before it is given a tree.
      editor.init(session, getShell());
      ClassTree.ClassTreeStore store = session.getStore(ClassTree.class);
      editor.setClassTree(store.getTree(TableRegistry.makerCategoryOne));
      applyValue(session);
    }

    @Override
    protected void saveChanges() {
      try {
        // Detaches the tree from the editor before the commit.
        editor.setClassTree(null);
        savePoint.commit();
      } finally {
        // Runs whether or not commit throws.
        savePoint.rollback();
      }
    }

    @MethodAnnotation
    public void selectAll(SelectionEvent e) {
      // Selects all rows in the editor's item panel.
      editor.getItemPanel().selectAll();
    }

    @MethodAnnotation
    public void close(SelectionEvent e) {
      close();
    }
  }
}
