/*
 * Shows a numbered list of choices that the user picks from with the register keyboard. A grid
 * shows each choice's row number and label, and a RegisterEdit below it takes the keys. setup
 * fills the grid, reads the key assignments and configures the editor so that Enter, previous-line
 * and next-line keys arrive as function events. selectionEditEvent turns those events, typed
 * numbers and empty input into calls to onSelected. onSelected does nothing here; SelectionDialog
 * overrides it to record the choice and close, and show returns the recorded value, which is null
 * when onSelected got null or was never called.
 */
package com.cm55.gs.swt.register;

import com.cm55.ui.SingleItemLayout;

import com.cm55.gs.db.Preference;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Binder;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.KeyCode;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui2.DialogShell;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

public class SelectionPanel<S> extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(SelectionPanel.class);

  private String[] labels;
  private S[] selections; // 選択肢

  @FieldMarker public GridEvents selectionGrid;
  @FieldMarker public RegisterEdit selectionEdit;

  private KeyDefinitions keyDefinitions;

  public SelectionPanel(String[] labels, S[] selections) {

    // labels and selections are parallel arrays, so grid row i shows labels[i] and selects
    // selections[i]. The assert is checked only when assertions are enabled.
    assert (labels.length > 0 && labels.length == selections.length);
    this.labels = labels;
    this.selections = selections;

    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
        null,
        new Bind("selectionGrid", GridEvents.class),
        new Bind("selectionEdit", RegisterEdit.class)
    ));
  }

  @Override
  protected void setup() {


    // 一覧はGridで表示する
    selectionGrid.setColumns(new Column[] {
      new RightAlignedColumn("番号", "12345") {
        @Override public String getCellText(int row) {
          // Row numbers are shown from 1, so row 0 displays "1". This matches the typed-number
          // handling, which subtracts one.
          return ""+(row + 1);
        }
      },
      new Column("選択肢", null) {
        @Override public String getCellText(int row) {
          return labels[row];
        }
      }
    });
    selectionGrid.setMultiSelect(true);
    // The first row starts selected, so pressing Enter right away picks selections[0].
    selectionGrid.setSelection(0, 0);
    selectionGrid.setRowCount(labels.length);
    // Clicking the grid sends focus back to the editor, so key input keeps working.
    selectionGrid.setFocusTarget(selectionEdit.getControl());

    // 機能キー等をストアから取得
    Preference.PreferenceStore ps = session.getStore(Preference.class);
    // The definitions are kept because selectionEditEvent maps each key back to its function.
    keyDefinitions = ps.getOrCreateInstance(KeyDefinitions.class, true);

    // RegisterEditorConfigを生成
    RegisterEdit.RegisterEditorConfig mode =
      new RegisterEdit.RegisterEditorConfig();

    // 機能キーを列挙
    mode.setFunctionKeys(new KeyCode [] {
      keyDefinitions.getKey(RegisterFunction.ENTER),
      keyDefinitions.getKey(RegisterFunction.ENTER2),
      keyDefinitions.getKey(RegisterFunction.PREVIOUS_LINE),
      keyDefinitions.getKey(RegisterFunction.NEXT_LINE)
    });

    // 決定キーを列挙
    mode.setEnterKeys(new KeyCode[] {
      keyDefinitions.getKey(RegisterFunction.ENTER),
      keyDefinitions.getKey(RegisterFunction.ENTER2)
    });

    // モードに設定
    selectionEdit.escapeKey = keyDefinitions.getKey(RegisterFunction.ESCAPE);
    selectionEdit.setConfig(mode);

    // イベントのために仕上げ
    selectionEdit.addListener(RegisterEdit.RegisterEditEventFired.class, this, "selectionEditEvent");
    selectionEdit.setFocus();
  }

  @MethodAnnotation protected void selectionEditEvent(RegisterEdit.RegisterEditEventFired  e) {
    if (e instanceof RegisterEdit.RegisterEditEventEmpty) {
      // Empty input is passed on as null, which means "no choice".
      onSelected(null);
      return;
    }

    if (e instanceof RegisterEdit.RegisterEditEventFunction) {
      RegisterEdit.RegisterEditEventFunction fe = (RegisterEdit.RegisterEditEventFunction)e;

      // Only the four configured function keys are expected here; any other function falls through
      // to the assert after the switch.
      RegisterFunction func = keyDefinitions.getFunction(fe.key);
      int row = selectionGrid.getSelectedRow();
      switch (func) {
      case ENTER: case ENTER2:
        // The row is below 0 when nothing is selected, and Enter then does nothing.
        if (row < 0) return;
        onSelected(selections[row]);
        return;
      case PREVIOUS_LINE:
        row--;
        // The selection stops at the ends instead of wrapping. Going up from row 0 gives -1, so
        // nothing changes.
        if (row >= 0) selectionGrid.setSelection(row, 0);
        return;
      case NEXT_LINE:
        row++;
        // Going down from the last row gives labels.length, so nothing changes.
        if (row < labels.length) selectionGrid.setSelection(row, 0);
        return;
      }
      assert (false);
      return;
    }

    // 番号が選択された場合
    if (e instanceof RegisterEdit.RegisterEditEventNumber) {
      RegisterEdit.RegisterEditEventNumber ne = (RegisterEdit.RegisterEditEventNumber)e;
      try {
        // Typed numbers count from 1. For example, "3" gives n=2 and picks selections[2]. Input of
        // "0", a number larger than the list, or text that is not a number is ignored.
        int n = Integer.parseInt(ne.text);
        n--;
        if (n < 0 || n >= labels.length) return;
        onSelected(selections[n]);
        return;
      } catch (Exception ex) {
        return;
      }
    }
    assert (false);
  }

  protected void onSelected(S selected) {
  }

  public static <S> S showSelectionDialog(Control parent, String title,
      String labels[], S[] selections, Font font, Session session) {
    return new SelectionDialog<>(parent, title, labels, selections).show(
        font, session);
  }

  public static class SelectionDialog<S> extends SizedDialog {

    public SelectionPanel<S> selectionPanel;
    protected S selection;

    public SelectionDialog(Control parent, String title, String labels[],
        S[] selections) {
      super(parent, title, DialogShell.ModalType.PRIMARY_MODAL, true);
      // The anonymous subclass records the choice in the dialog and closes it, which ends show.
      selectionPanel = new SelectionPanel<S>(labels, selections) {
        @Override
        protected void onSelected(S selection) {
          SelectionDialog.this.selection = selection;
          SelectionDialog.this.close();
        }
      };

      new Binder().bind(content, this, new SingleItemLayout(selectionPanel.getPanelItem()));
      // The width is fixed at 600, and the height is left to the dialog.
      setWidth(600);
    }

    public S show(Font font, Session session) {
      // The panel is initialised with the dialog's shell before the font is applied, so its
      // controls exist when DialogUtil.applyFont runs.
      selectionPanel.init(session, getShell());
      DialogUtil.applyFont(getShell(), font);
      super.applyValue(session);
      // selection holds whatever onSelected stored before applyValue returned, and stays null if
      // onSelected was never called.
      return selection;
    }
  }

}
