/*
 * Lets the user choose, sort by, create, edit and delete saved column layouts (VarColArray)
 * supplied by a VarColProvider. The chosen layout is held in currentArray and attached to the
 * session; whenever another is chosen the previous one is detached with setSession(null). When no
 * saved layout fits, a fresh layout built from the handler's column classes is used and marked as
 * default, which cannot be edited or deleted. Each change of layout ends in a SelectionChange
 * event.
 */
package com.cm55.gs.swt.tree;

import com.cm55.gs.db.ObjectTreeNode;
import com.cm55.gs.db.RootNodeHolder;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColProvider;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.varcol.VarColArrayPanel.VarColArrayDialog;
import com.cm55.gs.swt.varcol.VarColArrayPanel.VarColArrayInput;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.ContextMenu;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.gs.swt.popup.TreeDialog;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.Task;
import com.cm55.ui.UDButton;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class VarColSettingPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(VarColSettingPanel.class);
  
  /**
   * Null until setHandler; while null, every button is disabled and every button handler returns
   * at once.
   */
  private VarColProvider handler;
  
  private VarColArray currentArray;
  
  /**
   * True while currentArray is the generated layout rather than a saved one.
   */
  private boolean defaultSelected;
  
  @FieldMarker
  public Button selectButton;  
  
  @FieldMarker
  public Label2 selectionLabel;
  
  @FieldMarker
  public Button sortButton;
  
  @FieldMarker
  public Button newButton;
  
  @FieldMarker
  public Button editButton;
  
  @FieldMarker
  public Button deleteButton;
  
  public VarColSettingPanel() {
    
    panelItem = new ControllerItem(this, 
      new HorizontalAttachments(
        new UDButton("selectButton", "列設定選択", "select"),   
        new NamedLabel("selectionLabel", ""),
        new ItemGroup(new Item2[] {
          new UDButton("sortButton", "列ソート", "sort"),
          new UDButton("newButton", "新規設定", "create"),
          new UDButton("editButton", "設定編集", "edit"),
          new UDButton("deleteButton", "設定削除", "delete")
        })
      )
    );        
  }

  @Override
  protected void onSessionSet() {
    // Every button waits for setHandler.
    selectButton.setEnabled(false);
    sortButton.setEnabled(false);
    newButton.setEnabled(false);
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }
  
  
  /**
   * Disables everything, then re-enables by state: select needs a non-empty list, sort and new
   * only a handler, edit and delete a saved layout.
   */
  private void updateButtons(List<VarColArray> list) {
    selectButton.setEnabled(false);
    sortButton.setEnabled(false);
    newButton.setEnabled(false);
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    if (handler == null) return;
    
    selectButton.setEnabled(list != null && list.size() > 0);
    sortButton.setEnabled(true);
    newButton.setEnabled(true);
    if (currentArray != null && !defaultSelected) {
      editButton.setEnabled(true);
      deleteButton.setEnabled(true);
    }
  }

  /** ハンドラを指定する */
  public void setHandler(VarColProvider handler) {
    if (logger.isTraceEnabled()) logger.trace("setHandler " + handler);
    // The outgoing layout is detached before the provider changes.
    if (currentArray != null) currentArray.setSession(null);
    this.handler = handler;
    if (handler == null) {
      currentArray = null;
      updateButtons(null);
      return;
    }

    List<VarColArray> list = handler.loadLayouts();    
    // A null list counts as empty, which leads to the generated default.
    if (list == null) list = new ArrayList<VarColArray>();
    Long defaultId = handler.getDefaultId();
    // A missing default id is replaced by 0 and searched for like any other; if nothing matches,
    // selectById falls back to the generated default.
    if (defaultId == null) defaultId = 0L;
    
    selectById(list, defaultId);
    
  }
  
  @MethodAnnotation
  public void select(SelectionEvent e1) {
    if (logger.isTraceEnabled()) logger.trace("select");
    if (handler == null) return;
    
    // Titles keep the list order, so the index the menu returns is a position in this same list; a
    // null index means nothing was picked.
    final List<VarColArray> list = handler.loadLayouts();    
    List<String> titleList = new ArrayConverter<VarColArray, String>(String.class) {
      public String convert(VarColArray array) {
        return array.getTitle();
      }
    }.convertToList(list.toArray(new VarColArray[0]));
    ContextMenu selector = new ContextMenu(getShell(), titleList.toArray(new String[0]));
    selector.show(selectButton, 1024, new PopupSelector.Callback<Integer>() {
      public void onSelected(Integer index) {
        if (index == null) return;
        selectIndex(list, index);
      }
    });
  }
  
  @MethodAnnotation
  public void sort(SelectionEvent e) {
    if (handler == null) return;
    if (currentArray == null) return;
    
    // Builds a two-level tree: each column is a top node, and under it one node per other column
    // holding the pair. For columns A, B and C, A holds A+B and A+C, B holds B+A and B+C, and so
    // on.
    ObjectTreeNode root = new ObjectTreeNode();
    for (int i = 0; i < currentArray.size(); i++) {
      ObjectTreeNode n1 = new ObjectTreeNode(new VarColumn[] {currentArray.get(i)});
      root.addChild(n1);
      for (int j = 0; j < currentArray.size(); j++) {
        if (j == i) continue;
        ObjectTreeNode n2 = new ObjectTreeNode(new VarColumn[] {currentArray.get(i), currentArray.get(j)});
        n1.addChild(n2);
      }
    }

    RootNodeHolder treeHandler = new RootNodeHolder(root) {
      public boolean isLeaf(Object object) {
        return object instanceof VarColumn[];
      }
      // A label names only the last column of an array, marked "(降順)" when that column is
      // reversed.
      public String getLabel(Object object) {
        if (object instanceof VarColumn[]) {
          VarColumn[] cols = (VarColumn[])object;
          VarColumn col = cols[cols.length-1];
          if (col.isReversed()) return col.getName() + "(降順)";
          return col.getName();
        } else if (object == null){
          return "????";
        } else {
          return object.toString();
        }
      }
    };
    
    TreeDialog<VarColumn[]> dialog = new TreeDialog<>(getShell(), treeHandler, true);
    dialog.show(sortButton, 1024, new PopupSelector.Callback<VarColumn[]>() {
      public void onSelected(final VarColumn[] columnArray) {
        // The provider's isSortable runs under a progress dialog; a false result shows an aborted
        // message.
        Boolean result = new ProgressDialog(getShell(), "ソート中").run(new Task<Boolean>() {
          public Boolean execute(ProgressTracker info) {
            return handler.isSortable(info, columnArray);
          }
        });
        if (!result) {
          SwtUtils.showAlert((Control) getShell(), "中止されました");
        }
        
      }
    });
  }
  
  
  @MethodAnnotation
  public void create(SelectionEvent e1) {
    if (handler == null) return;
    // The dialog starts from an empty layout over the handler's column classes; a null result
    // means it was cancelled.
    final VarColArrayInput input = new VarColArrayInput(new VarColArray(handler.getColumnClasses()), handler.getTableDef());
    VarColArrayDialog dialog = new VarColArrayDialog(getShell(), "表示列設定");
    VarColArray array = dialog.open(session, input);
    if (array == null) return;
    List<VarColArray> list = handler.loadLayouts();    
    // The new layout is appended, so its index is the old size: with 3 saved layouts it lands at 3
    // and is then selected.
    int index = list.size();
    list.add(array);
    handler.saveLayouts(list);
    selectIndex(list, index);
  }
  
  @MethodAnnotation
  public void edit(SelectionEvent e1) {
    if (handler == null) return;
    if (currentArray == null) return;
    
    VarColArrayDialog dialog = new VarColArrayDialog(getShell(), "表示列設定");
    VarColArray edited = dialog.open(session, new VarColArrayInput(currentArray, handler.getTableDef()));    
    if (edited == null) return;
    
    // The layout being replaced is detached before the edited one is attached below.
    currentArray.setSession(null);
    
    List<VarColArray> list = handler.loadLayouts();
    selectionLabel.setText(currentArray.getTitle());

    int index = 0;
    // Finds the stored entry with the same identity; if none has it, the edited layout is appended
    // instead of replacing one.
    for (index = 0; index < list.size(); index++) {
      if (list.get(index).getIdentity() == edited.getIdentity()) break;
    }
    if (index < list.size()) {
      list.set(index, edited);
    } else {
      list.add(edited);
    }
    
    handler.saveLayouts(list);

    currentArray = edited;
    currentArray.setSession(session);
    selectionLabel.setText(currentArray.getTitle());

    // Listeners get the edited layout directly, without going through selectIndex.
    fireEvent(new SelectionChange(currentArray));
  }
  
  @MethodAnnotation
  public void delete(SelectionEvent e1) {
    if (handler == null) return;
    if (currentArray == null) return;
    
    boolean retry = SwtUtils.askRetry(getShell(),"この設定を削除しますか？");
    if (!retry) return;

    currentArray.setSession(null);
    
    List<VarColArray> varList = handler.loadLayouts();
    
    int index = 0;
    // Searches from the end by identity; index ends at -1 when no entry matches.
    for (index = varList.size()-1; index >= 0; index--) {
      if (varList.get(index).getIdentity() == currentArray.getIdentity()) break;
    }
    if (index >= 0) varList.remove(index);
    handler.saveLayouts(varList);
    
    // After removal the same index points at the next layout; if the last one was removed it steps
    // back one. With 3 layouts, deleting index 2 selects index 1, deleting index 0 selects the
    // former index 1, and deleting the only layout gives -1 and so the generated default.
    if (index >= varList.size()) index--;
    selectIndex(varList, index);
    
  }
  
  /**
   * Selects the first layout whose identity equals id, or the generated default when none does.
   */
  private void selectById(List<VarColArray> list, long id) {
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).getIdentity() == id) {
        selectIndex(list, i);
        return;
      }
    }
    selectIndex(list, -1);
  }
  
  /**
   * Any index outside 0..size-1, including -1, picks the generated default.
   */
  private void selectIndex(List<VarColArray> list, int index) {

    // 現在選択されているアレイをいったん非選択とする
    if (currentArray != null) {
      currentArray.setSession(null);
    }
    
    // リスト内にアレイがある場合
    if (0 <= index && list.size() > index) {
      currentArray = list.get(index);
      currentArray.setSession(session);
      defaultSelected = false;
      selectionLabel.setText(currentArray.getTitle());
      editButton.setEnabled(true);
      // Only a saved layout is recorded as the provider's default id; choosing the generated one
      // leaves it unchanged.
      handler.setDefaultId(currentArray.getIdentity());
      
    // リスト内にアレイがない場合
    } else {
      // デフォルトのアレイを生成  
      Class[] classes = handler.getColumnClasses();
      assert classes != null;
      
      currentArray = new VarColArray(classes);
      currentArray.setSession(session);
      defaultSelected = true;      
      selectionLabel.setText("※デフォルト");
      editButton.setEnabled(false);
    }
    
    updateButtons(list);
    fireEvent(new SelectionChange(currentArray));
  }
  
  /**
   * Fired after every change of layout; selection is the layout now attached, possibly the
   * generated default, and the private constructor keeps creation inside this panel.
   */
  public class SelectionChange {
    public final VarColArray selection;
    private SelectionChange(VarColArray array) {
      this.selection = array;
    }
  }
  
}
