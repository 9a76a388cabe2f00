/*
 * A keyboard-driven class picker: each text change runs classTree.findSimilar on the typed text,
 * sorts the matches by dotted name into classes and shows them in classGrid. Up and down arrows
 * move the grid cursor while focus stays in the text field. Enter fires an accepted
 * ClassSearchResult only when a row is selected, and Escape fires a cancelled one.
 * ClassSearchDialog passes the tree in through setTree before use, turns that result event into ok
 * or cancel, and returns selectedClass as its output.
 */
package com.cm55.gs.swt.panels;

import com.cm55.gs.orm.Session;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.TextInput;
import com.cm55.ui.GridControl.Column;
import com.cm55.util.FieldMarker;
import com.cm55.util.JavaClassTree;
import com.cm55.util.JavaClassTree.ClassNode;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import com.cm55.gs.swt.lock.BasePanel;

public class ClassSearchPanel extends BasePanel {
  private static final Logger LOG = LogFactory2.getLogger(ClassSearchPanel.class);

  public ClassSearchPanel() {

    // The bind names are the same as the @FieldMarker fields classGrid and textArea declared
    // below.
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
      null,
      new Bind("classGrid", GridEvents.class),
      new Bind("textArea", ClassSearchTextArea.class)
    ));
  }

  public static class ClassSearchDialog 
  extends InputResultDialog<ClassSearchPanel, JavaClassTree, ClassNode> {
    
    public ClassSearchDialog(Control control) {
      super(control, "Javaクラス検索", new ClassSearchPanel());
      // The panel's own result event closes the dialog: accepted leads to ok, and anything else
      // leads to cancel.
      panel.addListener(ClassSearchResult.class, new Object() {
        @MethodAnnotation
        public void processEvent(ClassSearchResult e1) {
          if (e1.accepted) ok(null); else cancel(null);
        }
      });
    }
    
    @Override
    protected void setInput(JavaClassTree classTree) {
      panel.setTree(classTree);
    }

    @Override
    protected ClassNode getOutput() {
      return panel.selectedClass();
    }

    @Override
    public ClassNode select(Session session) {
      // Keyboard-only mode is set on every call before the base class opens the dialog.
      setKeyboardOnly(true);
      return super.select(session);
    }
    
  }
  
  @Override
  protected void initControls() {
    classGrid.setColumns(new Column[] {new Column("クラス名", null) {
      @Override
      protected String getCellText(int row) {
        // Row indexes map straight into classes, because the row count is always set from
        // classes.length right after the array is replaced.
        return classes[row].getDottedName();
      }
    }});

    textArea.addListener(TextInput.TextChangedEvent.class, new Object() {
      @MethodAnnotation
      public void processEvent(TextInput.TextChangedEvent e1) {
        String text = textArea.getText();
        // The whole match list is rebuilt on every keystroke, so classTree must already be set
        // through setTree.
        classes = classTree.findSimilar(text).toArray(new ClassNode[0]);
        Arrays.sort(classes, new Comparator<ClassNode>() {
          @Override
          public int compare(ClassNode t, ClassNode v) {
            return t.getDottedName().compareTo(v.getDottedName());
          }          
        });
        classGrid.setRowCount(classes.length);
        // This selects the first match, or nothing when the list is empty: with 5 matches min(0,
        // 4) is 0, and with none min(0, -1) is -1.
        classGrid.setSelection(Math.min(0, classes.length-1), 0);
        textArea.setFocus();
      }
    });
    textArea.addListener(TextInput.KeyPressedEvent.class, new Object() {
      @MethodAnnotation
      public void processEvent(TextInput.KeyPressedEvent e1) {
        switch (e1.keyEvent.keyCode) {
        case SWT.CR:
          // Enter is ignored while no row is selected, for example when the text matches no class.
          if (selectedClass() != null) {
            fireEvent(new ClassSearchResult(true));
          }
          break;
        case SWT.ESC:
          fireEvent(new ClassSearchResult(false));
          break;
        case SWT.ARROW_UP:
          classGrid.moveCursor(SWT.UP);
          // Clearing doit keeps the arrow key from also moving the caret in the text field.
          e1.keyEvent.doit = false;
          textArea.setFocus();
          break;
        case SWT.ARROW_DOWN: 
          classGrid.moveCursor(SWT.DOWN);
          e1.keyEvent.doit = false;
          textArea.setFocus();
          break;            
        }
      }
    });
    textArea.setFocus();

  }

  private final void reset() {
    
  }
  
  private JavaClassTree classTree;
  
  public void setTree(JavaClassTree classTree) {
    this.classTree = classTree;
  }
  
  /**
   * Returns null when the grid has no selected row, which is the case after a search with no
   * matches.
   */
  public ClassNode selectedClass() {
    int row = classGrid.getSelectedRow();
    if (row < 0) return null;
    return classes[row];
  }
  
  /** クラス検索結果。acceptedがfalseの場合はキャンセル */
  private class ClassSearchResult {
    private boolean accepted;
    private ClassSearchResult(boolean yes) {
      this.accepted = yes;
    }
  }
  
  /** クラス一覧グリッド */
  @FieldMarker
  public GridEvents classGrid;
  
  /** クラス検索テキストエリア */
  @FieldMarker
  public ClassSearchTextArea textArea;
  
  /** クラス配列 */
  private ClassNode classes[]; 
  
  /**
   * クラス検索でのテキスト入力。
   *
   */
  public static class ClassSearchTextArea extends TextInput {
    /**
     * The constructor only changes the base text input's traversal flag.
     */
    public ClassSearchTextArea() {
      // Enter and Escape are handled by the panel through KeyPressedEvent, not by traversal.
      traverseEnabled = false;
    }
  }
}
