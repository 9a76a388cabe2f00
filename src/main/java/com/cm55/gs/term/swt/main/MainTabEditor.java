/*
 * Edits a custom tab's layout as a two-tree panel. The left tree is filled once from the shared
 * rootNode when its control is built, and the right tree mirrors the private layout node tree.
 * Modifier wraps the panel in a dialog. It passes the incoming MainTab to setMainTab, which copies
 * it into layout, and reads the result through getMainTab, which builds a new MainTab from layout.
 * The add, remove, up, down and rename handlers only change layout, then call fill, which clears
 * and redraws the right tree and selects the node they touched.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.ObjectTreeNode;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.GroupElement;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControlBuilder2;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.InputDialog;
import com.cm55.ui.ItemList;
import com.cm55.ui.SizedItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * カスタムタブのレイアウト編集。左の木は全タブのグループと機能（{@link ShellHolder#rootNode}）、右の木は編集中の
 * レイアウト。左で選んだタブ・グループ・機能（空白行を含む）を右に追加し、右で削除・移動し、グループの名称を変える。
 */
public class MainTabEditor extends BasePanel {

  /**
   * 既存または空白のレイアウトを編集する。
   */
  public static class Modifier extends BaseDialog<MainTabEditor, MainTab> {

    public Modifier(ShellHolder context) {
      super(ShellHolder.shell, "レイアウト編集", new MainTabEditor(context));
    }

    /**
     * レイアウトを編集する。mainTabがnullなら空白のレイアウトから始める。取り消されたときはnullを返す。
     */
    public MainTab modify(Session session, MainTab mainTab) {
      return showDialog(session, mainTab);
    }

    @Override
    protected void setInput(MainTab mainTab) {
      // The dialog's input goes straight to the panel; a null MainTab leaves the layout empty and
      // the name field untouched.
      panel.setMainTab(mainTab);
    }

    @Override
    protected MainTab getOutput() {
      // Yields null after a notice when the name field is blank, so a blank name gives the same
      // result as a missing output.
      return panel.getMainTab();
    }
  }

  private final ShellHolder context;

  /** 編集中のレイアウト。子がグループ（名称）、孫が機能または空白行 */
  private final ObjectTreeNode layout = new ObjectTreeNode("レイアウト");

  @FieldMarker public NameTextField titleEdit;

  /**
   * Assigned inside treeBuilder when the controls are created and null before that, so setMainTab
   * and the button handlers can only run once the panel's controls exist.
   */
  private Tree funcTree, layoutTree;

  public MainTabEditor(ShellHolder context) {
    this.context = context;
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
      new TextItem(null, "名称", new Bind("titleEdit", NameTextField.class)),
      new BorderAttachments.HorizontalAttachments(
        new TextItem(null, "機能", new SizedItem(300, 400, treeBuilder(true))),
        new ItemList(
          new UDButton(null, "追加→", "add"),
          new UDButton(null, "削除", "remove"),
          new UDButton(null, "上へ", "up"),
          new UDButton(null, "下へ", "down"),
          new UDButton(null, "名称変更", "rename")),
        new TextItem(null, "レイアウト", new SizedItem(300, 400, treeBuilder(false)))),
      null));
  }

  /**
   * When source is true, this builds the left tree and fills it from context.rootNode at once.
   * When false, it builds the right tree and leaves it empty until setMainTab or add fills it.
   * Either way the control is also stored in its field.
   */
  private ControlBuilder2 treeBuilder(final boolean source) {
    return new ControlBuilder2() {
      @Override public Control createControl(Binder binder, Composite parent, Object controller) {
        Tree tree = new Tree(parent, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
        if (!source) return layoutTree = tree;
        funcTree = tree;
        fill(funcTree, context.rootNode, null);
        return tree;
      }
    };
  }

  /** 編集するレイアウトを与える。元のレイアウトは変えないよう、要素は複製する */
  void setMainTab(MainTab mainTab) {
    if (mainTab == null) return;
    titleEdit.setText(mainTab.getTitle());
    for (FuncGroup group : mainTab.getGroups()) {
      ObjectTreeNode groupNode = new ObjectTreeNode(group.getTitle());
      for (GroupElement slot : group.getSlots()) groupNode.addChild(new ObjectTreeNode(slot.clone()));
      layout.addChild(groupNode);
    }
    // Redraws the right tree with nothing selected.
    fill(layoutTree, layout, null);
  }

  /** 編集結果のレイアウト。名称が無ければ知らせてnull */
  MainTab getMainTab() {
    String title = titleEdit.getText().trim();
    if (title.length() == 0) {
      SwtUtils.showNotice(shell, "名称を入力してください");
      return null;
    }
    List<FuncGroup> groups = new ArrayList<FuncGroup>();
    // Groups and slots keep the right tree's order, and an empty group is kept with an empty slot
    // array. For example, group A holding a function and a separator plus an empty group B give
    // two FuncGroups of two and zero slots.
    for (ObjectTreeNode groupNode : layout.children()) {
      List<GroupElement> slots = new ArrayList<GroupElement>();
      for (ObjectTreeNode node : groupNode.children()) slots.add((GroupElement)node.getObject());
      groups.add(new FuncGroup((String)groupNode.getObject(), slots.toArray(new GroupElement[0])));
    }
    return new MainTab(title, groups.toArray(new FuncGroup[0]));
  }

  /**
   * 左で選んだものを右に追加する。タブならその全グループ、グループならそのグループを最後に加える。機能と空白行は
   * 右で選んだグループ（機能ならそのグループ）、選ばれていなければ最後のグループに加え、グループが無ければ元のグループ名で作る。
   */
  @MethodAnnotation
  public void add(SelectionEvent e) {
    // Nothing happens unless a left-tree item is selected.
    ObjectTreeNode source = selected(funcTree);
    if (source == null) return;
    ObjectTreeNode added;
    // Direct children of rootNode are tabs, so each of the tab's groups is appended in turn. added
    // ends as the last of them, or null if the tab has no groups, which leaves nothing selected.
    if (source.getParent() == context.rootNode) {
      added = null;
      for (ObjectTreeNode group : source.children()) added = addGroup(group);
    } else if (!(source.getObject() instanceof GroupElement)) {
      // A node that is neither a tab nor an element is a group, and it is appended whole.
      added = addGroup(source);
    } else {
      // The target is the selected right-tree group, or the group that holds a selected element.
      ObjectTreeNode group = selected(layoutTree);
      if (group != null && group.getParent() != layout) group = group.getParent();
      // With nothing selected on the right, the element goes to the last group.
      if (group == null && layout.getChildCount() > 0) group = layout.getChild(layout.getChildCount() - 1);
      // With an empty layout, a group is created with the name of the source element's own group.
      // For example, adding a function from group X to an empty right tree makes a group X holding
      // its clone.
      if (group == null) layout.addChild(group = new ObjectTreeNode(source.getParent().getObject()));
      group.addChild(added = new ObjectTreeNode(((GroupElement)source.getObject()).clone()));
    }
    // Redraws the right tree and selects the newly added node.
    fill(layoutTree, layout, added);
  }

  /**
   * Copies a group's name and clones each element, appending the copy at the end of layout. Every
   * child is cast to GroupElement, so source must be a group node.
   */
  private ObjectTreeNode addGroup(ObjectTreeNode source) {
    ObjectTreeNode group = new ObjectTreeNode(source.getObject());
    for (ObjectTreeNode node : source.children()) group.addChild(new ObjectTreeNode(((GroupElement)node.getObject()).clone()));
    layout.addChild(group);
    return group;
  }

  /** 右で選んだグループまたは機能を削除する */
  @MethodAnnotation
  public void remove(SelectionEvent e) {
    ObjectTreeNode node = selected(layoutTree);
    if (node == null) return;
    // Removing a group also drops all its elements; the redraw leaves nothing selected.
    node.removeFromParent();
    fill(layoutTree, layout, null);
  }

  @MethodAnnotation
  public void up(SelectionEvent e) {
    move(-1);
  }

  @MethodAnnotation
  public void down(SelectionEvent e) {
    move(1);
  }

  /** 右で選んだものを同じ親の中で動かす */
  private void move(int delta) {
    ObjectTreeNode node = selected(layoutTree);
    if (node == null) return;
    ObjectTreeNode parent = node.getParent();
    // With four siblings, up on index 2 gives 1, up on index 0 gives -1, and down on index 3 gives
    // 4. The last two are out of range and are ignored. Moves stay within one parent, so an
    // element never crosses into another group.
    int index = parent.indexOfChild(node) + delta;
    if (index < 0 || index >= parent.getChildCount()) return;
    node.removeFromParent();
    // Removing first shifts later siblings down by one. So moving down from 1 inserts at 2 in the
    // shortened list, just after the sibling that was at 2.
    parent.insertChild(index, node);
    fill(layoutTree, layout, node);
  }

  /** 右で選んだグループの名称を変える */
  @MethodAnnotation
  public void rename(SelectionEvent e) {
    ObjectTreeNode node = selected(layoutTree);
    // Only group nodes, the direct children of layout, can be renamed.
    if (node == null || node.getParent() != layout) return;
    String title = InputDialog.promptTextWithDefaultIme(shell, "名称変更", "グループの名称", (String)node.getObject());
    // A cancelled prompt (null) or a blank entry keeps the old name; otherwise the trimmed text is
    // stored.
    if (title == null || title.trim().length() == 0) return;
    node.setObject(title.trim());
    fill(layoutTree, layout, node);
  }

  private static ObjectTreeNode selected(Tree tree) {
    TreeItem[] items = tree.getSelection();
    // The trees are SWT.SINGLE, so only the first selected item counts. Its data is the node set
    // in addItem.
    return items.length == 0? null:(ObjectTreeNode)items[0].getData();
  }

  /** 木に根の子から開いて表示し、selectを選ぶ */
  private static void fill(Tree tree, ObjectTreeNode root, ObjectTreeNode select) {
    // The whole tree is rebuilt, so earlier item state is discarded; root itself is not drawn.
    tree.removeAll();
    for (ObjectTreeNode node : root.children()) addItem(tree, null, node);
    for (TreeItem item : tree.getItems()) expand(tree, item, select);
  }

  private static void addItem(Tree tree, TreeItem parent, ObjectTreeNode node) {
    TreeItem item = parent == null? new TreeItem(tree, SWT.NONE):new TreeItem(parent, SWT.NONE);
    Object object = node.getObject();
    // Elements show their detailed title; tab and group nodes show their object as text.
    item.setText(object instanceof GroupElement? ((GroupElement)object).getDetailedTitle():String.valueOf(object));
    item.setData(node);
    for (ObjectTreeNode child : node.children()) addItem(tree, item, child);
  }

  private static void expand(Tree tree, TreeItem item, ObjectTreeNode select) {
    item.setExpanded(true);
    // Matches by identity. Item data is always a node, so a null select selects nothing.
    if (item.getData() == select) tree.setSelection(item);
    for (TreeItem child : item.getItems()) expand(tree, child, select);
  }
}
