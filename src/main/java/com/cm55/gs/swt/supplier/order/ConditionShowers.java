/*
 * Collects the conditions for choosing order targets and packs them into an OrderCondition.
 * ConditionPanel fills its order-kind combo from the OrderKind store in initialize and turns the
 * check box on. getCondition then reads the tree selection, the combo index and the check box.
 * ConditionDialog wraps the panel and returns getCondition's result as its output.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.gs.bl.pricing.TreeObtainers;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.supplier.OrderKind;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.tree.TreeNodeSelector;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ComboField;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 発注対象の条件を指定する画面。
 */
public class ConditionShowers {

  /**
   * 条件指定パネル。商品分類（指定無しなら発注ポリシーのある全商品）、発注種類、
   * 推奨数量の行をはじめから発注対象とするかを指定する。
   */
  public static class ConditionPanel extends BasePanel {

    @FieldMarker public ComboField kindCombo;
    @FieldMarker public Button validCheck;

    private TreeNodeSelector nodeSelector;

    /**
     * Runs parallel to the combo items, so combo index i is kinds[i] and both must be refilled
     * together. It stays empty until initialize runs.
     */
    private OrderKind[] kinds = new OrderKind[0];

    public ConditionPanel() {
      addChild(nodeSelector = new TreeNodeSelector("発注対象分類", true, TreeObtainers.createUniqueTreeObtainer(false)));
      panelItem = new ControllerItem(this, new ItemList(new Item2[] {
        nodeSelector.getItem(),
        new TextItem(null, "発注種類", new Bind("kindCombo", ComboField.class)),
        new CommandButton("validCheck", "推奨数量のある商品をはじめから発注対象にする", null)
      }));
    }

    @Override
    protected void initialize() {
      OrderKind.OrderKindStore store = session.getStore(OrderKind.class);
      kinds = store.getAllRecords(null);
      String[] names = new String[kinds.length];
      for (int i = 0; i < kinds.length; i++) names[i] = kinds[i].sok_name;
      kindCombo.setItems(names);
      // With no kinds, nothing is selected and getCondition later yields a null kind.
      if (kinds.length > 0) kindCombo.select(0);
      validCheck.setSelection(true);
    }

    /** 指定された条件 */
    public OrderCondition getCondition() {
      // With no node selected, ids stays null, which means all goods with an order policy rather
      // than an empty set.
      ClassTree.Node node = nodeSelector.selected;
      Set<Long> ids = null;
      String description = "発注ポリシーのある全商品";
      if (node != null) {
        ids = new HashSet<>();
        collectIds(node, ids);
        // Example: a node whose path is A＞B with 3 distinct goods beneath it gives "A＞B（3 件）".
        description = node.getFullPath("＞") + "（" + ids.size() + " 件）";
      }
      int index = kindCombo.getSelectionIndex();
      // A negative index, meaning nothing is selected, maps to a null kind instead of indexing the
      // array.
      OrderKind kind = index < 0 ? null : kinds[index];
      return new OrderCondition(ids, validCheck.getSelection(), kind, description);
    }

    /** ノード以下の全商品のID */
    private static void collectIds(ClassTree.Node node, Set<Long> ids) {
      // Walks the subtree depth first. Because the set drops duplicates, goods listed under
      // several nodes count once in the description.
      for (ClassTree.Item item: node.getItems()) ids.add(item.id);
      for (ClassTree.Node child: node.getChildren()) collectIds(child, ids);
    }
  }

  /**
   * 条件指定ダイアログ。キャンセルならnullを返す。
   */
  public static class ConditionDialog extends BasePanel.BaseDialog<ConditionPanel, OrderCondition> {

    public ConditionDialog(Control parent) {
      super(parent, "発注対象指定", new ConditionPanel());
    }

    @Override
    protected OrderCondition getOutput() {
      return panel.getCondition();
    }
  }
}
