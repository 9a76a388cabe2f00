/*
 * Drives a JFace TreeViewer over a LockableTreeModel. It provides button handlers for new, edit,
 * delete, expand and collapse, enables the buttons according to the selection, and moves nodes by
 * drag and drop. setTreeViewer must be called before setTreeModel. The first setTreeModel call
 * also installs the providers, the selection listener and drag and drop. Each handler that changes
 * the tree first calls lockModel, which asks the model for its lock and stops with an error report
 * if an SQLException occurs. Creating, editing and deleting are hooks that return null or false
 * here, but a drop moves nodes in the model directly.
 */
package com.cm55.gs.swt.tree;

import com.cm55.gs.db.br.TreeNode;
import com.cm55.gs.swt.SqlErrorReporter;
import com.cm55.ui.SwtUtils;
import com.cm55.util.FieldMarker;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Shell;

/**
 * SWTのTreeViewerを操作するコントローラ。
 * <p>
 * ノードの作成・編集・削除・展開・折り畳みと、ドラッグ＆ドロップによる移動を扱う。
 */
public class TreeViewerController<T extends TreeNode<T>> {

  private static final Log log = LogFactory.getLog(TreeViewerController.class);
  
  protected Shell shell;
  protected SqlErrorReporter exceptionHandler;
  
  protected TreeViewer treeViewer;
  protected LockableTreeModel<T> treeModel;
  
  /**
   * Each button is optional. A null button is skipped when enabled states are updated.
   */
  @FieldMarker public Button newNodeButton;
  @FieldMarker public Button editNodeButton;
  @FieldMarker public Button deleteNodeButton;
  @FieldMarker public Button openNodeButton;
  @FieldMarker public Button closeNodeButton;
  
  public TreeViewerController(Shell shell, SqlErrorReporter exHandler) {
    this.setShell(shell);
    this.setExceptionHandler(exHandler);
  }
  
  public TreeViewerController() {
    
  }
  
  public void setShell(Shell shell) {
    this.shell = shell;
  }
  
  /**
   * SQLエラーの報告先を設定する。
   * <p>
   * @param exHandler SQLエラーの報告先
   */
  public void setExceptionHandler(SqlErrorReporter exHandler) {
    exceptionHandler = exHandler;
  }
    
  public void setTreeViewer(TreeViewer value) {
    treeViewer = value;
  }
  
  public void setTreeModel(LockableTreeModel<T> treeModel) {
    // The viewer must already be set. The assert only catches a missing viewer when assertions are
    // enabled.
    assert(treeViewer != null);
    initialize();
    this.treeModel = treeModel;
    
    if (treeModel != null) {
      treeViewer.setInput(treeModel);
      // Selects the root, so a node is selected as soon as a model is shown.
      treeViewer.setSelection(new StructuredSelection(treeModel.getRootNode()));
      treeViewer.getTree().setEnabled(true);
    }
    else {
      treeViewer.setInput(null);
      // A null model empties the viewer and disables the tree control.
      treeViewer.getTree().setEnabled(false);
    }
  }
  
  protected boolean initialized = false;
  
  protected void initialize() {
    // Guards against running the setup more than once. Otherwise each setTreeModel call would add
    // another selection listener and another drag source and drop target on the same control.
    if (initialized) return;

    // 2階層目まで自動的に展開する
    treeViewer.setAutoExpandLevel(2);
    treeViewer.setContentProvider(new TreeModelBase.TreeContentProvider());
    treeViewer.setLabelProvider(getLabelProvider());
    
    treeViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
      @SuppressWarnings("unchecked")
      public void selectionChanged(SelectionChangedEvent event) {
        // Runs after each post-selection change, so button states and the onNodeSelected hook
        // follow the first selected node.
        T node = getSelectedNode();
        updateButtonStates(node);
      }
    });
    setupDragDrop();
    initialized = true;
  }
  
  protected IBaseLabelProvider getLabelProvider() { return new LabelProvider(); }
  
  private void refreshButtonStates() { updateButtonStates(getSelectedNode()); }
  protected void updateButtonStates(T selected) {
    boolean notEmpty = (selected != null);
    // The root is identified by identity with the model's root. A node can only be selected while
    // a model is set, so treeModel is non-null here whenever selected is non-null.
    boolean isRoot = notEmpty?(treeModel.getRootNode() == selected):false;
    
    // 新規作成はルート選択時も可能
    if (newNodeButton != null) newNodeButton.setEnabled(notEmpty); 
    // The root cannot be edited or deleted, but it can get new children and be expanded or
    // collapsed.
    if (editNodeButton != null) editNodeButton.setEnabled(notEmpty && !isRoot);
    if (deleteNodeButton != null) deleteNodeButton.setEnabled(notEmpty && !isRoot);
    if (openNodeButton != null) openNodeButton.setEnabled(notEmpty);
    if (closeNodeButton != null) closeNodeButton.setEnabled(notEmpty);
    
    // The hook runs after the buttons are updated, and receives null when the selection is empty.
    onNodeSelected(selected);
  }
  
  protected void onNodeSelected(T selected) {}
  
  public void onNewNode(SelectionEvent e) {
    // The lock is requested before the selection is checked, so a click with nothing selected
    // still asks for the lock.
    if (!lockModel()) return;
    
    T parent = getSelectedNode();
    if (parent == null) return;
    
    T node = createNode(parent);
    // A null node means nothing is added. The default createNode always returns null.
    if (node == null) return;

    parent.addChild(node);
    treeViewer.refresh(parent, false);
    // Level 0 expands the ancestors so the new node becomes visible, without expanding the node
    // itself.
    treeViewer.expandToLevel(node, 0);
  }

  protected T createNode(T parent) {
    return null;
  }
 
  /**
   * 選択中のノードを編集する
   *
   * @param e イベント
   */
  public void onEditNode(SelectionEvent e) {
    if (!lockModel()) return;

    if (log.isTraceEnabled()) log.trace("editNode");
    
    T node = this.getSelectedNode();
    if (editNode(node)) {
      // Passing true also updates labels, so a changed display name appears.
      treeViewer.refresh(node, true);
    }
  }
  
  protected boolean editNode(T node) {
    return false; 
  }
  
  /**
   * 確認の上、選択中のノードを削除する
   *
   * @param e イベント
   */
  public void onDeleteNode(SelectionEvent e) {
    if (!lockModel()) return;

    T targetNode = getSelectedNode();    
    // The wording depends on whether the node has children, telling the user when a whole subtree
    // will go.
    String msg = getDeleteConfirmMessage(targetNode);
    if (!SwtUtils.askYesNo(shell, msg)) return;

    deleteNode(targetNode);
    treeViewer.refresh(targetNode.getParent(), false);
  }
  
  protected String getDeleteConfirmMessage(T targetNode) {
    String msg;
    if (targetNode.getChildCount() == 0) msg = "「" + targetNode + "」を削除します";
    else msg = "「" + targetNode + "」とそれ以下をすべて削除します";
    return msg;
  }
  
  protected boolean deleteNode(T node) { return false; }
  
  public void onOpenNode(SelectionEvent e) {
    T node = getSelectedNode();
    if (node == null) return;
    
    // A level of -1 is JFace's ALL_LEVELS, so the whole subtree is expanded. Collapsing below uses
    // the same value.
    treeViewer.expandToLevel(node, -1);
  }

  public void onCloseNode(SelectionEvent e) {
    T node = getSelectedNode();
    if (node == null) return;
    
    treeViewer.collapseToLevel(node, -1);    
  }
    
  /**
   * update権を要求する
   *
   * @return ロックできればtrue
   */
  public boolean lockModel() {
    try {
      // The lock is requested on every change. On SQLException the reporter gets the message
      // "編集できません" and the caller abandons the change.
      treeModel.lock();
      return true;
    }
    catch (SQLException ex) {
      exceptionHandler.reportSqlError("編集できません", ex);
      return false;
    }
  }
  
  @SuppressWarnings("unchecked")
  public T getSelectedNode() {
    IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();
    // With a multiple selection, only the first element is used.
    if (selection.isEmpty()) return null;
    return (T)selection.getFirstElement();
  }    

  public void selectNode(T node) {
    treeViewer.setSelection(new StructuredSelection(new Object[] { node }));
  }
  
  /********** drag&drop **********/ 

  private static final Log dndLog = LogFactory.getLog(TreeViewerController.class);
  
  /** ドラッグされたノード */
  private T draggedNode;
  
  /** ドロップモード。 */
  private int dropMode = MODE_DEFAULT;
  
  /** デフォルトのモード: JFace基本機能による位置判定を行う。 */
  public static final int MODE_DEFAULT = 0;
  
  /** ノード上へのドロップのみ可能にする */
  public static final int MODE_ON_ONLY = 1;
  
  /** ノードの前後へのドロップのみ可能にする */
  public static final int MODE_NO_REORDER = 2;

  
  /** ドロップ先ノード */
  protected T dropTargetNode;
  
  /** ドロップ先ノードへの位置 */
  protected int dropLocation;
  
  /**
   * These values equal ViewerDropAdapter's LOCATION_BEFORE, LOCATION_AFTER, LOCATION_ON and
   * LOCATION_NONE, so they can be compared directly with the values from super.determineLocation
   * and getCurrentLocation.
   */
  protected static final int LOCATION_BEFORE = 1; 
  protected static final int LOCATION_AFTER =  2;
  protected static final int LOCATION_ON =     3;
  protected static final int LOCATION_NONE =   4;
  
  
  /**
   * DnD機能をセットアップする
   */
  private void setupDragDrop() {
    if (dndLog.isTraceEnabled()) dndLog.trace("setupDragDrop");
    
    // Only move operations are offered. The payload is the fixed text "TEXT"; the node being moved
    // is tracked in draggedNode, not in the transferred data.
    Transfer[] types = new Transfer[] { TextTransfer.getInstance()};
    int operations = DND.DROP_MOVE;
    DragSource source = new DragSource(treeViewer.getTree(), operations);
    source.setTransfer(types);
    source.addDragListener(new DragSourceListener() {
      public void dragStart(DragSourceEvent e) {
        
        // ドラッグ開始時にデフォルトのドロップモードに戻す
        setDropMode(MODE_DEFAULT);

        // 選択ノードを記憶
        draggedNode = getSelectedNode();
        
        if (dndLog.isTraceEnabled()) dndLog.trace("dragStart " + getSelectedNode());
        e.doit = true;
      }

      public void dragSetData(DragSourceEvent event) {
        if (dndLog.isTraceEnabled()) dndLog.trace("dragSetData");
        event.data = "TEXT";
      }

      public void dragFinished(DragSourceEvent event) {
        if (dndLog.isTraceEnabled()) dndLog.trace("dragFinished");
        draggedNode = null;
      }
    });

    DropTarget dropTarget = new DropTarget(treeViewer.getTree(), operations);
    dropTarget.setTransfer(types);
    DropTargetListener dropTargetListener = new ViewerDropAdapter(treeViewer) {
      {
        // Turns off the adapter's automatic scrolling and expanding while the pointer hovers over
        // the tree.
        setScrollExpandEnabled(false);
      }
      
      public boolean validateDrop(Object target, int operation,
          TransferData transferType) {
        // getCurrentLocation returns the value computed by determineLocation below.
        return validateDropAt(target, operation, transferType, getCurrentLocation());
      }

     public boolean performDrop(Object data) {
       return TreeViewerController.this.performDrop(data);
     }
     
      // ドロップ先ノードに対する位置を返す。デフォルトモード以外では、
      // 上半分ならLOCATION_BEFORE、下半分ならLOCATION_AFTERを返す。
      @Override
      protected int determineLocation(DropTargetEvent event) {
        if (dropMode == MODE_DEFAULT) {
          return super.determineLocation(event);
        }

        // If there is no item under the pointer, for example over empty space, nothing can be
        // dropped.
        if (!(event.item instanceof Item)) return LOCATION_NONE;
        Item item = (Item)event.item;
        Rectangle bounds = getBounds(item);
        if (bounds == null) return LOCATION_NONE;

        // ON_ONLYがモードの場合、LOCATION_ONしか返さない
        if (dropMode == MODE_ON_ONLY) {
          return LOCATION_ON;
        }

        // それ以外は上半分ならBEFORE、下半分ならAFTERを返す
        Point coordinates = new Point(event.x, event.y);
        // The event coordinates are relative to the display, while getBounds gives control
        // coordinates, so the point is converted first.
        coordinates = getViewer().getControl().toControl(coordinates);
        // Example: for an item with bounds.y 40 and height 20, pointer y values from 40 to 50 give
        // BEFORE and values from 51 to 59 give AFTER.
        if (coordinates.y - bounds.y <= bounds.height / 2) return LOCATION_BEFORE;
        return LOCATION_AFTER;
      }
      
    };
    dropTarget.addDropListener(dropTargetListener);
  }
  
  /**
   * ドロップモードを設定する
   *
   * @param value ドロップモード
   */
  public void setDropMode(int value) {
    // dragStart resets the mode to MODE_DEFAULT, so any other mode must be set after the drag has
    // begun and lasts only for that drag.
    dropMode = value;
  }

  
  private static String locationToString(int loc) {
    switch(loc) {
      case LOCATION_BEFORE: return "LOCATION_BEFORE";
      case LOCATION_AFTER:  return "LOCATION_AFTER";
      case LOCATION_ON:    return "LOCATION_ON";
      case LOCATION_NONE:   return "LOCATION_NONE";
      default: return "LOCATION_UNKNOWN";      
    }
  }
  
  @SuppressWarnings("unchecked")
  public boolean validateDropAt(Object target, int operation,
    TransferData transferType, int currLoc) {
    if (dndLog.isTraceEnabled()) {
      dndLog.trace("validateDrop " + locationToString(currLoc) + ":" + target);
    }
    
    // The target and location are stored for performDrop. The unchecked cast assumes every viewer
    // element is a T; a null target means the pointer is not over a node.
    dropTargetNode = (T)target;
    dropLocation = currLoc;
    
    // targetがnullは不可能
    if (dropTargetNode == null) {
      return false;
    }
    
    // ドロップ禁止の場合
    if (!canDrop(dropTargetNode, dropLocation)) {
      // A rejected target is cleared so that it is not kept as the drop target.
      dropTargetNode = null;
      return false;
    }
    
    return true;
  }
  
  /**
   * ドロップ可能かどうかを決定する
   *
   * @param targetNode ドロップ先ノード
   * @param location ドロップ先ノードへの位置
   * @return ドロップ可能ならtrue
   */
  protected boolean canDrop(T targetNode, int location) {
    /* ルートの前後へのドロップは禁じる。 */
    if (targetNode.getParent() == null && location != LOCATION_ON) return false;

    // 移動先が移動元ノード自身またはその配下にある場合はドロップ不可能とする。
    for (T node = targetNode; node != null; node = node.getParent()) {
      // Walks from the target up to the root. For example, dragging A onto its grandchild C visits
      // C, then B, then A, finds the dragged node and refuses the drop. A drop onto A itself is
      // refused the same way. Dropping before or after the root, which has no parent, is refused
      // by the check above.
      if (node == draggedNode) return false;
    }
    return true;
  }
  
  /**
   * ドロップされた
   *
   * @param data ドロップされたデータ
   * @return 常にfalse
   */
  public boolean performDrop(Object data) {
    if (dndLog.isTraceEnabled()) dndLog.trace("performDrop " + draggedNode + " to " + dropTargetNode);
    // This is null for a drop that was not started in this tree.
    if (draggedNode == null) return false;
    if (!lockModel()) return false;

    T srcParent = draggedNode.getParent();
    srcParent.indexOfChild(draggedNode);
    // The node is removed from its old parent before the destination index is looked up. This
    // matters when both parents are the same: for children [A,B,C], dragging A to after C removes
    // A to give [B,C], finds C at index 1, and inserts at 2 to give [B,C,A].
    srcParent.removeChild(draggedNode);
    treeViewer.refresh(srcParent, false);
    
    // ノード上へのドロップの場合
    if (dropLocation == LOCATION_ON) {
      dropTargetNode.addChild(draggedNode);
      treeViewer.refresh(dropTargetNode, false);
      // Level 0 reveals the moved node under its new parent without expanding it.
      treeViewer.expandToLevel(draggedNode, 0);
    }
    else {
      // BEFORE/AFTERを処理する
      T dstParent = dropTargetNode.getParent();
      int dstIndex = dstParent.indexOfChild(dropTargetNode);    
      if (dstIndex < 0) return false;

      if (dropLocation == LOCATION_BEFORE) {
        dstParent.insertChild(dstIndex, draggedNode);
      }
      else {
        dstParent.insertChild(dstIndex + 1, draggedNode);
      }
      treeViewer.refresh(dstParent, false);
      treeViewer.expandToLevel(draggedNode, 0);
    }
    // Selects the moved node, and the true argument scrolls it into view.
    treeViewer.setSelection(new StructuredSelection(new Object[] { draggedNode }), true);
    return false;
  }

}
