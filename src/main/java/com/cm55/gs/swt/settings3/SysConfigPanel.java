/*
 * Lets the user switch nodes in the SysConfig function tree on or off, and shows the description
 * of the selected node. bindEvents loads SysConfig through Preference, gives its root to the
 * CheckTreeField through the content and label providers, checks the enabled leaves, and connects
 * the check and selection handlers. Check changes and the all-on and all-off buttons modify the
 * in-memory tree, and reset then copies each node's state back into the check marks.
 * SysConfigDialog's output is save(), which writes the same sysConfig instance back through
 * Preference.
 */
package com.cm55.gs.swt.settings3;

import com.cm55.gs.SysConfig;
import com.cm55.gs.SysConfig.FunctionNode;
import com.cm55.gs.db.Preference;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.input.AbstractTreeField.TreeSelectionEvent;
import com.cm55.gs.swt.input.CheckTreeField;
import com.cm55.gs.swt.input.CheckTreeField.CheckChange;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SizedBase;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 機能有効・無効管理ダイアログ
 */
public class SysConfigPanel
extends BasePanel {

  /**
   * The dialog result is TRUE when the write succeeded and null when it threw.
   */
  public static class SysConfigDialog
  extends BaseDialog<SysConfigPanel, Boolean> {

    public SysConfigDialog(Control parent) {
      super(parent, "システム構成", new SysConfigPanel());
    }

    @Override
    protected Boolean getOutput() {
      return panel.save();
    }
  }

  /** ログ */
  private static final Logger log = LogFactory2.getLogger(SysConfigPanel.class);

  /** 機能ツリー表示 */
  @FieldMarker
  public CheckTreeField customCheckTree;

  /**
   * Loaded in bindEvents; every handler and save work on this one instance, so nothing is
   * persisted until save runs.
   */
  private SysConfig sysConfig;

  @FieldMarker
  public SizedBase descArea;

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/setting/SysConfig.html");
  }

  /**
   * コンストラクタ
   */
  public SysConfigPanel() {

    // The left column holds the check tree above a row with the all-on and all-off buttons.
    Item2 checkItem = new TextItem(
        null,
        "有効・無効設定",
        new VerticalAttachments(
          null,
          new Bind("customCheckTree", CheckTreeField.class),
          new HorizontalAttachments(
              null,
              null,
              new ItemGroup(
                  new UDButton(null, "全てON", "allOn"),
                  new UDButton(null, "全てOFF", "allOff")
                  )
              )
          )
        );

    Item2 descItem = new TextItem(
        null,
        "詳細",
        new Bind("descArea", SizedBase.class) );

    // Both columns have equal weight, so each gets half the width.
    panelItem = new ControllerItem(this,
        new WeightedColumnGroup(
          new Item2[] { checkItem, descItem },
          new int[] { 50, 50 })
        );
  }

  @Override
  protected void bindEvents() {

    // CheckTreeにContentProvider, LabelProviderをセットする
    customCheckTree.setContentProvider(new SysConfigContentProvider());
    customCheckTree.setLabelProvider(new NodeLabelProvider());

    // チェックが操作された
    customCheckTree.listen(CheckChange.class, this, "checkChanged");
    // アイテムが選択された
    customCheckTree.addListener(TreeSelectionEvent.class, this, "selectionChanged");

    // The configuration is loaded after the providers are set, so setInput can already walk the
    // tree through them.
    sysConfig = Preference.getPreference(context, SysConfig.class, true);
    customCheckTree.setInput(sysConfig.getRoot());
    // Only the leaves reported as enabled are checked initially.
    customCheckTree.setCheckedElements(sysConfig.getRoot().getEnabledLeaves(), true);

    customCheckTree.expandAll();

    // The description area is display-only; it is filled only by selectionChanged.
    descArea.setEnabled(false);
    descArea.setEditable(false);

    if (log.isTraceEnabled()) sysConfig.dumpTree(log);
  }

  /**
   * チェック状態が変更されたノードの有効・無効を設定する
   */
  @MethodAnnotation
  public void checkChanged(CheckChange event) {
    if (log.isTraceEnabled()) log.trace("checkChanged " + event);
    // The cast assumes every tree element is a FunctionNode, which holds because the content
    // provider only returns FunctionNode children.
    FunctionNode node = (FunctionNode)event.node;
    node.setEnabled(event.checked);
  }

  @MethodAnnotation
  public void selectionChanged(TreeSelectionEvent event) {
    if (log.isTraceEnabled()) log.trace("selectionChanged " + event + ", " + customCheckTree.getSelectedElements());
    Object[] data = customCheckTree.getSelectedElements();
    // A description is shown only when exactly one node is selected; no selection or a multiple
    // selection clears the area.
    if (data.length == 1) {
      FunctionNode node = (FunctionNode)data[0];
      descArea.setText(node.function.desc);
    } else {
      descArea.setText("");
    }
  }

  public class NodeLabelProvider
  extends LabelProvider  {

    @Override
    public String getText(Object element) {
      // A null element is labelled with an empty string instead of causing a cast or dereference.
      if (element == null) return "";
      FunctionNode node = (FunctionNode)element;
      return node.getTitle();
    }
  }

  /**
   * SysConfigのノードツリーに対するContentProvider
   */
  public class SysConfigContentProvider
  implements ITreeContentProvider {

    /**
     * 子要素を列挙する
      */
    @Override
    public Object[] getChildren(Object parentElement) {
      FunctionNode parent = (FunctionNode)parentElement;
      return parent.getChildren();
    }

    /**
     * 親を取得する
     */
    @Override
    public Object getParent(Object element) {
      FunctionNode node = (FunctionNode)element;
      return node.getParent();
    }

    /**
     * ツリーが子を持つかどうか
     */
    @Override
    public boolean hasChildren(Object element) {
      FunctionNode node = (FunctionNode)element;
      // Leaf status is decided by the length of the child array, so a node with an empty array
      // shows no expand arrow.
      if (node.getChildren().length > 0) return true;
      return false;
    }

    /**
     * オブジェクトの根本をすべて列挙する
     */
    @Override
    public Object[] getElements(Object inputElement) {
      // The root's children are the top level of the tree, so the root node itself is never shown.
      return getChildren(inputElement);
    }

    /**
     * inputが変更された
     */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

    }

    /**
     * 処分されようとしているとき
     */
    @Override
    public void dispose() {

    }
  }

  @MethodAnnotation
  public void allOn(SelectionEvent e) {
    // The check marks are refreshed from the nodes afterwards, so they show whatever setEnabled on
    // the root did to each node.
    sysConfig.getRoot().setEnabled(true);
    reset();
  }

  @MethodAnnotation
  public void allOff(SelectionEvent e) {
    sysConfig.getRoot().setEnabled(false);
    reset();
  }

  /**
   * Walks the tree depth-first from the root through a local anonymous-class method, setting every
   * node's check mark to its own getEnabled value, parents as well as leaves.
   */
  private void reset() {
    new Object() {
      private void visit(FunctionNode node) {
        customCheckTree.setChecked(node, node.getEnabled());
        for (FunctionNode n: node.getChildren()) visit(n);
      }
    }.visit(sysConfig.getRoot());
  }

  /**
   * Returns true after a successful write and null when any exception occurs; the exception's
   * stack trace is printed and the panel state is left unchanged.
   */
  public Boolean save() {
    try {
      if (log.isTraceEnabled()) {
        log.trace("writing ...");
        sysConfig.dumpTree(log);
      }
      Preference.setPreference(context, sysConfig);
      return true;

    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}
