package com.cm55.gs.swt.inventory.loss;

import com.cm55.gs.db.inventory.LossReason;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * ロス理由の登録・変更・削除。
 */
public class LossReasonPanel extends BasePanel {

  public static class LossReasonDialog extends BasePanel.PanelFactory<LossReasonPanel> {
    public LossReasonDialog(Control parent) {
      super(parent, "ロス理由", new LossReasonPanel());
    }
  }

  @FieldMarker public GridControl2 reasonGrid;
  @FieldMarker public Button editButton;
  @FieldMarker public Button deleteButton;

  private List<LossReason> reasons = new ArrayList<>();

  public LossReasonPanel() {
    panelItem = new ControllerItem(this, new BorderAttachments.HorizontalAttachments(null,
        new TextItem(null, "ロス理由", new Bind("reasonGrid", GridControl2.class)),
        new ItemList(new Item2[] {
            new UDButton(null, "新規(&N)", "newReason"),
            new UDButton("editButton", "編集(&E)", "editReason"),
            new UDButton("deleteButton", "削除(&R)", "deleteReason") })));
  }

  @Override
  protected void initPanel() {
    LossReason.LossReasonStore store = session.getStore(LossReason.class);
    LossReason[] all = store.getAllRecords(null);
    Arrays.sort(all, (a, b) -> a.f_id.compareTo(b.f_id));
    reasons = new ArrayList<>(Arrays.asList(all));
    reasonGrid.setColumns(new GridControl.Column[] {
        new GridControl.TextColumn("ロス理由", "あいうえおかきくけこさしすせそ") {
          @Override protected String getCellText(int row) { return reasons.get(row).lsr_reason; }
        }
    });
    reasonGrid.addListener(GridSelectionEvent.class, this, "reasonSelection");
    reasonGrid.setRowCount(reasons.size());
    reasonSelection();
  }

  @MethodAnnotation
  public void reasonSelection() {
    boolean selected = reasonGrid.getSelectedRow() >= 0;
    editButton.setEnabled(selected);
    deleteButton.setEnabled(selected);
  }

  @MethodAnnotation
  public void newReason(SelectionEvent e) {
    String text = InputDialog.promptText(getShell(), "新規ロス理由", "ロス理由を入力します", null, SwtUtils.IME_KANJI);
    if (text == null) return;
    LossReason.LossReasonStore store = session.getStore(LossReason.class);
    LossReason reason = store.newRecord();
    reason.lsr_reason = text;
    reason.insert(null);
    reasons.add(reason);
    reasonGrid.setRowCount(reasons.size());
    reasonGrid.setSelection(reasons.size() - 1, 0);
  }

  @MethodAnnotation
  public void editReason(SelectionEvent e) {
    int row = reasonGrid.getSelectedRow();
    if (row < 0) return;
    LossReason reason = reasons.get(row);
    String text = InputDialog.promptText(getShell(), "ロス理由変更", "ロス理由を変更します", reason.lsr_reason, SwtUtils.IME_KANJI);
    if (text == null) return;
    reason.lsr_reason = text;
    reason.write(null);
    reasonGrid.redraw();
  }

  @MethodAnnotation
  public void deleteReason(SelectionEvent e) {
    int row = reasonGrid.getSelectedRow();
    if (row < 0) return;
    if (!SwtUtils.askYesNo(getShell(), "このロス理由を削除しますか？\n※既に使用されている場合は削除できません。")) return;
    try {
      reasons.get(row).delete3(null);
    } catch (Exception ex) {
      SwtUtils.showNotice(getShell(), "削除できませんでした");
      return;
    }
    reasons.remove(row);
    reasonGrid.setRowCount(reasons.size());
    reasonGrid.redraw();
  }
}
