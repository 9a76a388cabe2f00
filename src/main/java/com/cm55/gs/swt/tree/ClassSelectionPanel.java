/*
 * Lays out a button and a label in one row. Pressing the button pops up a menu of the class trees
 * in the list given at construction. Choosing a tree stores it, shows its display name in the
 * label and posts a ClassSelectionChange. The menu is built in initControls from the button's
 * shell, so classSelection depends on initControls having run first.
 */
package com.cm55.gs.swt.tree;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeList;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.PopupSelector.IndexCallback;
import com.cm55.ui.AlignedItem.HorizontalFillAligned;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.LabelControl;
import com.cm55.ui.Item2;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.Logger;
import com.cm55.util.LogFactory2;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

/**
 * 分類選択用パネル
 *
 */
public class ClassSelectionPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(ClassSelectionPanel.class);

  /** 選択可能なすべての分類ツリー */
  protected ClassTreeList viewTrees;
  
  /**
   * These names match the item ids "classButton" and "classLabel" used in the constructor's
   * layout, so keep both in step when renaming.
   */
  @FieldMarker public Button classButton;
  @FieldMarker public LabelControl classLabel;
  
  /** 分類ツリーメニュー */
  protected NodeTreeViewer treeMenu;

  /** 選択された分類 */
  protected ClassTree selectedClass;
    
  /**
   * コンストラクタ
   * @param viewTrees 分類ツリーリスト
   */
  public ClassSelectionPanel(ClassTreeList viewTrees) {
    
    if (log.isTraceEnabled()) log.trace("ClassTreeSelectionPanel()");
    this.viewTrees = viewTrees;
    
    // The button comes first and the label fills the rest of the row; the null third slot leaves
    // the right end empty. The button's last argument names the handler method classSelection.
    Item2 controls = new HorizontalAttachments(
      new UDButton("classButton", "分類選択", "classSelection"),
      new HorizontalFillAligned(new Bind("classLabel", LabelControl.class)),
      null
    );
    this.panelItem = new ControllerItem(this, controls);
  }

  @Override
  protected void initControls() {
    if (log.isTraceEnabled()) log.trace("sessionSet");
    // The menu needs a shell, and the button only exists once the controls are built, so the menu
    // is created here rather than in the constructor.
    Shell shell = classButton.getShell();  
    treeMenu = new NodeTreeViewer(shell, session, viewTrees);
  }

  private final void doNothing() {}
  
  /** 分類ツリーメニューを表示する */
  @MethodAnnotation
  public void classSelection(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("classSelection");
    // treeMenu is only set in initControls, so this handler must not run before it.
    assert treeMenu != null;
    // The callback receives the chosen entry as a plain Object and casts it to ClassTree.
    treeMenu.showMenu(classButton, 1024, new IndexCallback() {
      @Override
      public void selected(Object object) {
        setSelectedClass((ClassTree) object);
      }
    });
  }

  /** 選択されたクラスを設定、ボタンラベルを設定 */
  protected void setSelectedClass(ClassTree tree) {

    // This is an identity check. Picking the tree that is already selected, or clearing an empty
    // selection, returns here with no label update and no duplicate ClassSelectionChange.
    if (selectedClass == tree) return;

    this.selectedClass = tree;
    // A null tree leaves the label empty.
    if (selectedClass == null) classLabel.setText("");
    else classLabel.setText(selectedClass.getDisplayName());
    
    post(new ClassSelectionChange(tree));
  }

  /**
   * 選択変更メッセージ
   */
  public class ClassSelectionChange {
    
    /**
     * The newly selected tree, or null when the selection was cleared.
     */
    public final ClassTree classTree;
    
    private ClassSelectionChange(ClassTree classTree) {
      this.classTree = classTree;
    }
  }
  
}
