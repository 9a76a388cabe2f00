/*
 * A toggle button titled with the panel's title opens a dialog holding one button per Operation.
 * Pressing one of those buttons runs that operation on the node and item ids last stored by
 * setSelection or setItemSelections, then posts OperationDone. Releasing the toggle closes the
 * dialog, and ControlDialog resets the button and the dialog field when the dialog closes by
 * itself. Operation, OperationDialog and the messages are inner classes, so they reach the panel's
 * title, operations and dialog directly.
 */
package com.cm55.gs.swt.tree;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.SystemError;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.WindowBounds;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Binder;
import com.cm55.ui.CommandItem;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemList;
import com.cm55.ui.Item2;
import com.cm55.ui.MarginItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 選択されたノードおよびアイテムに対する操作を行うパネル
 */
public class OperationPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(OperationPanel.class);

  /** 操作名 */
  protected String title;

  /** 制御ボタン */
  @FieldMarker public Button controlButton;
  
  /** 選択ノード */
  private Node selectedNode;

  /** 選択されたアイテムID */
  private Long[] selectedIds = new Long[0];

  /** 実行する操作定義 */
  protected Operation[] operations;
  
  /** 操作ダイアログ */
  public OperationDialog dialog;
  
  protected OperationPanel(String title, Operation[] operations) {

    this.title = title;
    this.operations = operations;
    
    panelItem = new ControllerItem(this, new CommandItem("controlButton", title, "controlPressed"));

  }

  @Override
  protected void initControls() {

  }

  private final void doNothing() {}
  
  @MethodAnnotation
  public void controlPressed(SelectionEvent e) {
    
    // When the button is pressed in, the open dialog is reused or a new one is created. When it is
    // released, the dialog is closed and the reference dropped.
    if (controlButton.getSelection()) {
      if (dialog == null) dialog = new ControlDialog(this, controlButton);
      // applyValue stores the session in the dialog and opens it, restoring its saved position if
      // one exists.
      dialog.applyValue(session);
    } else {
      if (dialog != null) {
        dialog.close();
        dialog = null;
      }
    }
  }
  
  
  
  /** 操作ボタンが押された */
  public void runFunction(int index) {

    if (log.isTraceEnabled()) log.trace("functionPressed " + index);

    // The hook runs before the empty-selection check, so it runs even when nothing ends up being
    // executed.
    beforeRun();

    if (selectedIds.length == 0) {
      // Uses the dialog's shell, so this relies on the dialog being open, as it is when its own
      // buttons call this method.
      SwtUtils.showNotice(dialog.getShell(), "何も選択されていません");
      return;
    }

    
    if (log.isTraceEnabled()) log.trace("start operate");
    // Only a RuntimeException is caught. It is printed, shown to the user, and recorded as a
    // SystemError under the current terminal's f_id. OperationDone is then posted anyway.
    try {
      operations[index].run(selectedNode, selectedIds);
    } catch (RuntimeException ex) {
      ex.printStackTrace();
      SwtUtils.showNotice(dialog.getShell(),"エラーが発生しました（エラーログに保存）" + ex.getMessage());
      Terminal term = Terminal.getCurrent();
      SystemError.recordError(session.getDatabase(), term.f_id, ex);
    } finally {
      if (log.isTraceEnabled()) log.trace("end operate");
    }

    // Posted after both success and failure, but not when the selection was empty.
    OperationPanel.this.post(new OperationDone());
  }

  protected void beforeRun() {}
  
  public final void setItemSelections(Node node, ClassTree.Item[] items, boolean manual) {
    if (log.isTraceEnabled()) log.trace("setItemSelections items:" + items.length + ", manual:" + manual);
    // Maps each item to its id in the same order, giving an array of the same length as items.
    Long[] ids = new ArrayConverter<ClassTree.Item, Long>(Long.class) {
      @Override
      public Long convert(ClassTree.Item e) { return e.id; }
    }.convertToArray(items);
    setSelection(node, ids, manual);
  }
  
  
  /**
   * 選択ノードおよびアイテムIDを設定する
   */
  public final void setSelection(Node node, Long[] ids, boolean manual) {
    // The arrays are kept by reference, so later changes the caller makes to ids show through
    // here.
    this.selectedNode = node;
    this.selectedIds = ids;
  }
  
  public class OperationBase {
  }
  
  public class OperationDone extends OperationBase {
  }
  
  public abstract class Operation {

    protected String title;

    protected Operation(String title) {
      this.title = title;
    }

    /**
     * Valid only while the dialog is open; otherwise dialog is null.
     */
    protected Shell getShell() {
      return OperationPanel.this.dialog.getShell();
    }
    
    protected abstract void run(Node node, Long[] ids);
  }
  
  public class OperationDialog extends SizedDialog {

    /**
     * The packed natural size, captured once in the constructor and reapplied whenever the dialog
     * reopens at a saved position.
     */
    Point dialogSize;
    public OperationDialog(Control parentControl) {
      super(parentControl, OperationPanel.this.title, null, false);
      Item2[] buttons = new Item2[OperationPanel.this.operations.length];
      for (int i = 0; i < OperationPanel.this.operations.length; i++) {
        // Each button stores its index into operations as widget data, which buttonPressed reads
        // back. Button order therefore follows the operations array.
        buttons[i] = (Item2) new UDButton(null, OperationPanel.this.operations[i].title, "buttonPressed").withData(new Integer(i));
      }
      Binder conv = new Binder();
      conv.bind(content, this, new MarginItem(new ItemList(buttons)));
      getShell().pack();
      dialogSize = getShell().getSize();
    }

    @Override
    protected void applyValue(Session c) {
      this.value = c;
      
      // 保存された位置があれば、そこにダイアログを表示
      Rectangle rect = WindowBounds.getBounds(getClass().getName());

      // With no saved bounds, the dialog opens at the default position. Otherwise it opens at the
      // saved location with its packed size; the saved width and height are not used.
      if (rect == null)
        super.openAt(null);
      else {
        getShell().setSize(dialogSize.x, dialogSize.y);
        super.openAt(new Point(rect.x, rect.y));
      }
    }

    @MethodAnnotation
    public void buttonPressed(SelectionEvent e) {
      // Unboxes the Integer attached in the constructor.
      int functionIndex= (Integer) e.widget.getData();
      OperationPanel.this.runFunction(functionIndex);
    }
    
  }

}
