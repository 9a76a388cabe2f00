/*
 * A keyboard-driven picker panel. A grid lists the choices with a 1-based number column added in
 * front, and a RegisterEdit below it receives keystrokes. build loads KeyDefinitions from the
 * session's preferences: the enter keys pick the highlighted row, the up and down keys move the
 * highlight, a typed number picks that row, and an empty entry picks nothing. Every pick reaches
 * onSelected. SelectionDialogWindow overrides onSelected to store the choice and close, and show
 * builds that window and returns what was stored.
 */
package com.cm55.gs.swt.register;

import com.cm55.gs.db.Preference;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditEventEmpty;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditEventFired;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditEventFunction;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditEventNumber;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditorConfig;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.KeyCode;
import com.cm55.ui.MarginItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui2.DialogShell;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

/**
 * 選択ダイアログ。ユーザーにリストから項目を選択させる。
 */
public class SelectionDialog<S> extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(SelectionDialog.class);

  private S[] selections;
  private Column[] columns;

  public SelectionDialog(S[] selections, Column[] columns) {
    super();
    // At least one choice is required because build highlights row 0 at the start.
    assert selections.length > 0;
    this.selections = selections;
    this.columns = columns;
    panelItem = new ControllerItem(this,
        new BorderAttachments.Vertical(null,
            new Bind("selectionGrid", GridEvents.class),
            new Bind("selectionEdit", RegisterEdit.class)));
  }

  @FieldMarker
  public GridEvents selectionGrid;

  @FieldMarker
  public RegisterEdit selectionEdit;

  @Override
  protected void build() {

    // 先頭に番号列を加えてカラムを設定する
    {
      List<Column> columnList = new ArrayList<>(Arrays.asList(columns));
      columnList.add(0, new RightAlignedColumn("番号", "12345") {
        @Override
        public String getCellText(int row) {
          // Row 0 shows "1"; number entry subtracts 1 to map typed text back to a row.
          return "" + (row + 1);
        }
      });
      selectionGrid.setColumns(columnList.toArray(new Column[0]));
    }

    selectionGrid.setMultiSelect(true);
    // Starts with the first row highlighted so an enter key works before any navigation.
    selectionGrid.setSelection(0, 0);
    selectionGrid.setRowCount(selections.length);
    // Keeps input focus on the editor, which is where all key handling takes place.
    selectionGrid.setFocusTarget(selectionEdit.getControl());

    Preference.PreferenceStore prefStore = session.getStore(Preference.class);
    // keyDefinitions is assigned only here, so selectionEditEvent relies on build having run
    // first.
    keyDefinitions = prefStore.getOrCreateInstance(KeyDefinitions.class, true);

    RegisterEditorConfig mode = new RegisterEditorConfig();
    // These four functions are the only ones the switch in selectionEditEvent handles; its default
    // case asserts false.
    mode.setFunctionKeys(new KeyCode[] {
        keyDefinitions.getKey(RegisterFunction.ENTER),
        keyDefinitions.getKey(RegisterFunction.ENTER2),
        keyDefinitions.getKey(RegisterFunction.PREVIOUS_LINE),
        keyDefinitions.getKey(RegisterFunction.NEXT_LINE) });
    mode.setEnterKeys(new KeyCode[] { keyDefinitions.getKey(RegisterFunction.ENTER),
        keyDefinitions.getKey(RegisterFunction.ENTER2) });
    selectionEdit.escapeKey = keyDefinitions.getKey(RegisterFunction.ESCAPE);

    selectionEdit.setConfig(mode);
    // The handler is looked up by the method name "selectionEditEvent".
    selectionEdit.addListener(RegisterEditEventFired.class, this, "selectionEditEvent");
    selectionEdit.setFocus();

  }

  @MethodAnnotation
  protected void selectionEditEvent(RegisterEditEventFired e) {

    if (e instanceof RegisterEditEventEmpty) {
      // 空の場合は選択なしとする
      onSelected(null);
      return;
    }
    if (e instanceof RegisterEditEventFunction) {
      RegisterEditEventFunction ske = (RegisterEditEventFunction) e;
      RegisterFunction func = keyDefinitions.getFunction(ske.key);
      int row = selectionGrid.getSelectedRow();

      switch (func) {
        case ENTER:
        case ENTER2:
          // A negative row means no row is highlighted, so enter does nothing.
          if (row < 0) return;
          onSelected(selections[row]);
          break;
        case PREVIOUS_LINE:
          // Example: moving up from row 0 gives -1 and is ignored. Moving down from the last row
          // gives selections.length and is ignored, so the highlight stops at either end.
          --row;
          if (row >= 0) {
            selectionGrid.setSelection(row, 0);
          }
          break;
        case NEXT_LINE:
          ++row;
          if (row < selections.length) {
            selectionGrid.setSelection(row, 0);
          }
          break;
        default:
          assert false;
          break;
      }
      return;
    }
    if (e instanceof RegisterEditEventNumber) {
      RegisterEditEventNumber ie = (RegisterEditEventNumber) e;
      try {
        // Example: "3" selects selections[2]. "0", a number above the list length, or non-numeric
        // text, which throws and is caught, returns without selecting, and the dialog stays open.
        int row = Integer.parseInt(ie.text) - 1;
        if (row < 0 || row >= selections.length) return;
        onSelected(selections[row]);
        return;
      } catch (Exception ex) {
        return;
      }
    }
    assert false;
  }

  /**
   * A hook that does nothing here; subclasses decide what a pick means, with null standing for an
   * empty entry.
   */
  protected void onSelected(S selected) {
  }

  private KeyDefinitions keyDefinitions;

  public static <S> S show(Control parentControl, String title, S[] selections, Font defFont, Session session, Column[] columns) {
    return new SelectionDialogWindow<S>(parentControl, title, selections, columns).open(defFont, session);
  }

  /**
   * 選択ダイアログ。ユーザーにリストから項目を選択させる。
   * @param <S> 選択肢の型
   */
  public static class SelectionDialogWindow<S> extends SizedDialog {

    public SelectionDialog<S> panel;

    protected S selection;

    public SelectionDialogWindow(Control parentControl, String title, S[] selections, Column[] columns) {
      super(parentControl, title, DialogShell.ModalType.PRIMARY_MODAL, true);

      panel = new SelectionDialog<S>(selections, columns) {
        @Override
        protected void onSelected(S selection) {
          // The choice is stored before close so that open can return it afterwards.
          SelectionDialogWindow.this.selection = selection;
          SelectionDialogWindow.this.close();
        }
      };

      // Wraps the panel's layout in a margin and binds it into the dialog's content area.
      new Binder().bind(content, this, new MarginItem(panel.getPanelItem()));
      getShell().setSize(600, 400);
    }

    public S open(Font defFont, Session session) {
      // The panel receives the session and shell here, after construction, because the constructor
      // takes no session and build reads preferences through the session.
      panel.initialize(session, getShell());
      DialogUtil.applyFont(getShell(), defFont);
      super.applyValue(session);
      // Returns whatever onSelected last stored; this is null after an empty entry or when nothing
      // was stored.
      return selection;
    }
  }

}
