/*
 * Shows, beside the current goods record, the other goods filed under the same node of a chosen
 * class tree, and hands their ids to a GoodsTablePanel. initialize loads the trees and selects the
 * first. refreshView, a tree picked in treeSelection and a change to the spinner all end in
 * refreshNodes. refreshNodes finds the record's node in the current tree, shows its path and item
 * count, and passes the table at most the spinner's number of ids, in a window that holds the
 * record's own id where possible.
 */
package com.cm55.gs.swt.goods.compare;

import com.cm55.ui.MethodItem;
import com.cm55.gs.bl.pricing.TreeObtainers;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.goods.select.GoodsRecordPanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.popup.ContextMenu;
import com.cm55.gs.swt.popup.PopupMenu;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class ComparePanel extends RecordPanel<Goods> {

  private static final Log log = LogFactory.getLog(ComparePanel.class);
  
  /**
   * Dialog panel that hosts a fresh ComparePanel under the title given here.
   */
  public static class ComparisonWindow extends GoodsRecordPanel implements SizedDialog.ValueConsumer {
    
    public ComparisonWindow(Control parentControl) {
      super(parentControl, "分類商品比較", new ComparePanel());
    }
  }
  
  protected GoodsTablePanel goodsPanel;
  
  protected ClassTree[] trees;
  protected ClassTree tree;
  
  protected ContextMenu treeChooser;

  public ComparePanel() {

    // 商品一覧テーブル
    super(Goods.class, false);
    // goodsPanel must be assigned before the layout below calls goodsPanel.getItem(). Registering
    // it as a sub-panel ties it to this panel.
    addSubPanel(goodsPanel = new GoodsTablePanel());
    
    // 分類選択アイテム
    Item2 classChooser = new BorderAttachments.Horizontal(
      new UDButton("treeButton", "選択", "treeSelection"),
      new NamedLabel("treeLabel", ""),
      null);
    
    Item2 nodeLabel = new NamedLabel("nodeLabel", "");
    Item2 classGroup = new BorderAttachments.Horizontal(
      null,
      new WeightedColumnGroup(
        new Item2[] { new TextItem(null, "分類選択", classChooser), new TextItem(null, "選択項目、総数", nodeLabel) },
        new int[] { 30, 70 }), 
      new TextItem(null, "設定", new PairedGroup(new Item2[] { new NamedLabel(null, "最大表示数"), new MethodItem("maxSpinner", "maxSelection") }))
    ); 
    
    // 上部
    Item2 upper = new BorderAttachments.Vertical(
      classGroup,
      new TextItem(null, "", goodsPanel.getItem()),
      null
    );
    
    // パネルアイテム
    panelItem = new ControllerItem(this, upper);
  }

  @Override
  protected void initialize() {
    // The first obtained tree is the starting choice. Its name fills treeLabel, and the user can
    // switch trees later in treeSelection.
    this.trees = TreeObtainers.createUniqueTreeObtainer(true).obtain(context);
    this.tree = trees[0];
    // These bounds limit maxNum in refreshNodes to 5..100, starting at 50.
    maxSpinner.setMaximum(100);
    maxSpinner.setMinimum(5);
    maxSpinner.setSelection(50);
    treeLabel.setText(tree.ctr_name);
  }
  
  /**
   * These field names match the item names given in the constructor layout.
   */
  @FieldMarker public Button treeButton;
  @FieldMarker public Label2 treeLabel, nodeLabel;
  @FieldMarker public Spinner maxSpinner;
  
  @Override
  protected void refreshView() {
    refreshNodes();
  }
  
  @MethodAnnotation
  public void treeSelection(SelectionEvent se) {
    // ツリーが選択されたら
    
    if (treeChooser == null) {
      // The popup is built once, listing tree names in the same order as trees, so the index
      // passed to the callback picks trees[t] directly.
      String[] strings = new ArrayConverter<ClassTree, String>(String.class) {
        @Override public String convert(ClassTree from) {
          return from.ctr_name;
        }
      }.convertToArray(trees);
      treeChooser = new ContextMenu(getShell(), strings);
    }
    treeChooser.open(treeButton, SWT.BOTTOM, new PopupMenu.IndexCallback() {
      @Override
      public void accept(Integer t) {
        tree = trees[t];
        treeLabel.setText(tree.ctr_name);
        refreshNodes();
      }
    });
  }
  
  protected void refreshNodes() {
    if (log.isTraceEnabled()) log.trace("treeSelected");
    // With no record the node label is cleared and the goods table keeps what it last showed.
    if (record == null) {
      nodeLabel.setText("");
      return;
    }

    // 分類ノード取得
    ClassTree.Node[] nodes = tree.getNodes(record.f_id);
    // 単一ノードで無い場合は終わり
    if (nodes.length != 1) {
      // No matching node, or more than one, leaves the table unchanged.
      nodeLabel.setText("");
      return;
    }
    ClassTree.Node targetNode = nodes[0];
    nodeLabel.setText(targetNode.getPathName("＞") + "　" + targetNode.getItemCount() + " 件");
    
    // 分類内商品一覧取得
    Long[] ids = targetNode.getGoodsIds().toArray(new Long[0]);
    if (log.isTraceEnabled()) log.trace("ids ... " + ids.length);
    
    // 最大表示数を越えない場合はそのまま
    int maxNum = maxSpinner.getSelection();
    // If all ids fit, they are passed unchanged, so the window logic below only runs when
    // ids.length > maxNum.
    if (ids.length <= maxNum) {
      goodsPanel.setIds(ids, record.f_id);
      return;
    }
    
    Long[] targetIds = new Long[maxNum];
    int index;
    // Linear search for the record's own id. If it is absent, index ends equal to ids.length.
    for (index = 0; index < ids.length; index++) {
      if (ids[index].equals(record.f_id)) break;
    }
    
    // 見つからなかった場合は先頭から
    if (index >= ids.length) {
      System.arraycopy(ids, 0, targetIds, 0, maxNum);
      goodsPanel.setIds(targetIds, record.f_id);
      return;
    }
    
    // 設定
    index -= maxNum/2;
    index = Math.max(0, index);
    if (index + maxNum > ids.length) {
      index = ids.length - maxNum;
    }
    System.arraycopy(ids, index, targetIds, 0, maxNum);
    goodsPanel.setIds(targetIds, record.f_id);
  }
  
  @MethodAnnotation
  public void maxSelection(SelectionEvent se) {
    // Changing the spinner rebuilds the window with the new size.
    refreshNodes();
  }
}
