/*
 * Supplies the context menu and icon for nodes of a goods classification tree. The menu is built
 * once and cached; an editable tree also gets item editing actions and an action that files the
 * clipboard's selected goods under the chosen node. The print action walks the chosen node and its
 * descendants depth-first into a spreadsheet-style report and shows it in a report dialog.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.tree.ActionMenu;
import com.cm55.gs.swt.tree.NodeActions;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.WaitCursor;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * 商品階層ツリーに関するアクションである。
 */
public class GoodsNodeActions extends NodeActions {

  @Override
  public ActionMenu getMenu() {
    // Editability is checked only when the menu is first built, and later calls return the cached
    // menu.
    if (menu == null) {
      if (nodePanel.isEditable()) {
        menu = new ActionMenu(new Object[] {
          new ExpandAllAction(),
          new CollapseAllAction(),
          new PrintTreeAction(),
          new PrintGoodsAction(),
          new Separator(),
          newItemAction(),
          renameAction(),
          deleteItemAction(),
          new Separator(),
          new ClipAcquireAction()
        });
      } else {
        menu = new ActionMenu(new Object[] {
          new ExpandAllAction(),
          new CollapseAllAction(),
          new PrintTreeAction(),
          new PrintGoodsAction()});
      }
    }
    return menu;
  }

  public static class ClipAcquireAction extends NodeAction {

    public ClipAcquireAction() { super("クリップ取得"); }

    @Override
    protected void updateState() {
      setEnabled(selectedNode != null);
    }

    @Override
    public void run() {
      Session session = getPanel().getSession();
      Shell shell = getPanel().getShell();

      ClassTree classTree = getPanel().getClassTree();
      // Trees that allow duplicates refuse to file goods directly under the root.
      if (classTree.ctr_duplicatable && selectedNode.isRoot()) {
        SwtUtils.showNotice(shell, "重複可能分類のルートには格納できません");
        return;
      }

      com.cm55.gs.db.goods.Goods[] selectingGoods = GoodsClipboard.getSelectingGoods(session);
      if (selectingGoods.length == 0) return;

      // Only trees without duplicates ask for confirmation, since there the goods are moved;
      // duplicate-allowing trees add them without asking.
      if (!classTree.ctr_duplicatable) {
        boolean yes = SwtUtils.askRetry(shell, "クリップの選択中商品 " + selectingGoods.length + " 件をこの項目に移動します");
        if (!yes) return;
      }

      // Builds one tree item per clipboard goods, each carrying that goods' id, and adds them all
      // to the selected node in a single call.
      ClassTree.Item[] items = new ClassTree.Item[selectingGoods.length];
      for (int i = 0; i < items.length; i++) {
        items[i] = classTree.newItem();
        items[i].id = selectingGoods[i].f_id;
      }
      classTree.addItems(items, selectedNode, -1, true);
    }
  }

  public static class PrintGoodsAction extends NodeAction {

    public PrintGoodsAction() { super("商品を印刷"); }

    @Override
    protected void updateState() {
      setEnabled(selectedNode != null);
    }

    @Override
    public void run() {

      // The confirmation shows how many items sit under the selected node in total, counting all
      // its descendants.
      boolean yes = SwtUtils.askRetry(getPanel().getShell(),
        "対象商品数は " + selectedNode.countAllItems() + " 件です。\n" +
        "印刷しますか？");
      if (!yes) return;

      Goods.GoodsStore goodsStore = getPanel().getSession().getStore(Goods.class);
      ExcelTable table = new ExcelTable();
      table.setTitle(selectedNode.getPath("＞") + " 以下商品リスト");

      table.setColumns(new ExcelColumn[] {
        new ExcelColumn("商品名", -80, ExcelColumn.LEFT),
        new ExcelColumn("コード", 6, ExcelColumn.RIGHT),
        new ExcelColumn("メーカー", -20, ExcelColumn.LEFT),
        new ExcelColumn("JAN", 8, ExcelColumn.RIGHT),
      });

      WaitCursor cursor = new WaitCursor(getPanel().getShell());
      try {
        new Object() {
          // Each node emits a header row of its path and dashes, then one row per goods, then
          // recurses into its children; for node A with child B this gives A's header, A's goods,
          // B's header and B's goods.
          void printNode(ClassTree.Node node) {
            // エントリをリストアップ
            ExcelRow row = table.addRow();
            row.addCell().setText(node.getPath("＞"));
            row.addCell().setText("--------");
            row.addCell().setText("--------");
            row.addCell().setText("--------");
            for (ClassTree.Item item: node.getItems()) {
              Goods goods = goodsStore.findRecord(item.id);
              row = table.addRow();
              row.addCell().setText(goods.getFullName());
              row.addCell().setText(goods.gds_code + "");
              row.addCell().setText(goods.getMakerName());
              row.addCell().setText(goods.getJanString());
            }

            // 子ノードを再帰処理
            for (ClassTree.Node child: node.getChildren()) printNode(child);
          }
        }.printNode(selectedNode);
      } finally {
        // The wait cursor is disposed even if building the report throws.
        cursor.dispose();
      }

      ReportDialog.show(getPanel().getShell(), "", new ExcelTable[] { table });
    }
  }

  @Override
  public Image getImage(Object element) {
    return Icons.shelfIcon;
  }

}
