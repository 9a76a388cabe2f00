/*
 * Lets the user narrow a choice to one category, or to none. A "none" toggle clears the choice. A
 * select button opens a category tree popup, and the chosen node, together with every descendant,
 * is expanded into a set of goods IDs. The node's full path and the goods count are shown in
 * labels, and each change to the set is announced by dispatching a SelectionChange event.
 * showCategory needs the dialog that initControls creates, so it must come after initialization.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.tree.ClassTreeSelectDialog;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;

/**
 * 分類選択パネル.
 */
public class CategorySelectPanel extends BasePanel {
  
  @SuppressWarnings("unused")
  private static final Log log = LogFactory.getLog(CategorySelectPanel.class);
  
  /**
   * 選択範囲変更イベント.
   *
   */
  public static class SelectionChange {
  }
  
  @FieldMarker
  public Group group;
  
  @FieldMarker
  public Button nothingCheck, selectButton;
  
  @FieldMarker
  public Label2 descLabel, goodsLabel;
  
  /** ツリー選択ダイアログ */
  protected ClassTreeSelectDialog categoryTree;
  
  /** 選択された商品ID */
  protected Set<Long> selectedIds;
  
  public CategorySelectPanel() {
    panelItem = new ControllerItem(this, new TextItem("group", "", 
      new HorizontalAttachments(
        
        // 「なし」ボタン・選択ボタン
        new ItemGroup(
            new CommandButton("nothingCheck", "なし", "nothing"),
            new UDButton("selectButton", "選択", "selection")),
            
        // 説明ラベル
        new NamedLabel("descLabel", ""),
        
        // 商品数
        new NamedLabel("goodsLabel", "            ")))
    );    
  }

  @Override
  protected void initControls() {
    // The dialog needs the panel's shell, so it is built here rather than in the constructor.
    categoryTree = new ClassTreeSelectDialog(getShell());
    goodsLabel.setAlignment(SWT.RIGHT);
    // The panel starts in the "none" state, which matches selectedIds being null.
    nothingCheck.setSelection(true);
  }

  private final void noop() {}

  public void showCategory(String title, ClassTree ct) {
    group.setText(title);
    categoryTree.setClassTree(ct);
  }
  
  /** なし */
  public void nothing(SelectionEvent sel) {
    // A click on the already checked toggle unchecks it, so it is forced back on and nothing else
    // happens; the toggle is turned off only by selectNode.
    if (!nothingCheck.getSelection()) {
      nothingCheck.setSelection(true);
      return;
    }
    descLabel.setText("");
    goodsLabel.setText("");
    selectedIds = null;
    // 未選択を通知する
    dispatchEvent(new SelectionChange());
  }
  
  /**
   * 選択. 
   * @param sel
   */
  public void selection(SelectionEvent sel) {
    // The callback hands the picked node to selectNode, which treats null as a return to "none".
    categoryTree.show(selectButton, 1024, new PopupSelector.Callback<ClassTree.Node>() {
      @Override
      public void onSelect(ClassTree.Node node) {
        selectNode(node);
      }
    });
  }
  
  /**
   * ノードが選択された
   * @param node ノード
   */
  protected void selectNode(ClassTree.Node node) {
    
    // ノードがnullの場合には、なしを選択する．
    if (node == null) {
      // The toggle is checked first because nothing() returns early, without clearing anything,
      // when it finds the toggle unchecked.
      nothingCheck.setSelection(true);
      nothing(null);
      return;
    }
    
    // descLabelに全分類名のフルパスを表示
    descLabel.setText(node.getFullPath("＞"));
    
    // 選択されたノードについての子孫ノードに属する商品IDを取得
    selectedIds = new HashSet<Long>();
    // An anonymous class makes a recursive depth-first walk possible inside the method. For
    // example, a node with goods 1 and 2 and one child with goods 2 and 3 gives the set {1, 2, 3},
    // and the label then reads "3 件".
    new Object() {
      protected void collectIds(ClassTree.Node node) {
        for (Long goodsId: node.getGoodsIds()) {
          selectedIds.add(goodsId);
        }
        for (ClassTree.Node child: node.getChildren()) {
          collectIds(child);
        }
      }
    }.collectIds(node);
    
    // 見つかった商品点数を表示する
    goodsLabel.setText(selectedIds.size() + " 件");
    
    // なしチェックをはずす
    nothingCheck.setSelection(false);
    // 選択状態が変更されたことを通知する
    dispatchEvent(new SelectionChange());
  }
  
}
