/*
 * Collects a group name and reading through a modal dialog and returns them as an immutable
 * Result. The user may pick an existing group whose name matches the typed text. Its id is carried
 * into the Result only if the name field still equals that group's name when OK is pressed. open
 * resets the state, blocks until the dialog closes, and returns the result set by ok, or null.
 */
package com.cm55.gs.swt.lock.group;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ListSelectDialog;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.DialogBase;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextInput;
import com.cm55.ui.UDButton;
import com.cm55.ui2.DialogShell.ModalType;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

/**
 * 新しいもの（メーカー等）のグループを決める。
 */
public class GroupEdit {

  /** 決まったグループ。groupId は既存のグループを選んだ時だけ */
  public static class Result {
    /**
     * Null when the name is for a new group.
     */
    public final Long groupId;
    public final String name;
    public final String yomi;

    public Result(Long groupId, String name, String yomi) {
      this.groupId = groupId;
      this.name = name;
      this.yomi = yomi;
    }
  }

  /**
   * 名称・よみを入力させ、「既存から選択」では名称に合う既存のグループから選ばせるモーダルダイアログ。
   * {@link #open(Session)}はＯＫで結果を、キャンセルや閉じた時はnullを返す。
   */
  public static class NewGroupDialog extends DialogBase {

    @FieldMarker public TextInput nameEdit;
    @FieldMarker public TextInput yomiEdit;

    protected Session session;
    /** 既存から選んだグループとその名称。名称を変えたら新規になる */
    protected Long groupId;
    /**
     * Compared at OK time to detect whether the user changed the picked name.
     */
    protected String groupName;
    protected Result result;

    public NewGroupDialog(Control owner, String title) {
      super(owner, title, ModalType.APPLICATION_MODAL, true);
      new Binder().bind(getShell(), this, new MarginItem(new BorderAttachments.VerticalAttachments(null,
        new PairedGroup(
          new LabelItem(null, "名称："), new Bind("nameEdit", TextInput.class),
          new LabelItem(null, "よみ："), new Bind("yomiEdit", TextInput.class)),
        new BorderAttachments.HorizontalAttachments(
          new UDButton(null, "既存から選択", "selectExisting"),
          null,
          new AlignedItem(null, new ItemGroup(new Item2[] {
            new UDButton(null, "ＯＫ", "ok"), new UDButton(null, "キャンセル", "cancel")
          }))))));
      packAtLeast(350);
    }

    /** 開いて閉じるまで待ち、結果を返す */
    public Result open(Session session) {
      this.session = session;
      // Reset so that a reused dialog does not return an earlier result or id. groupName is
      // ignored while groupId is null.
      result = null;
      groupId = null;
      showAndWait();
      return result;
    }

    @MethodAnnotation
    public void selectExisting(SelectionEvent e) {
      Group2.GroupStore store = session.getStore(Group2.class);
      // Matches are looked up by the trimmed name text.
      Long[] ids = store.findMatchingIds(nameEdit.getText().trim()).toArray(new Long[0]);
      List<Group2> groups = new ArrayList<>();
      for (Long id : ids) {
        Group2 group = store.findRecord(id);
        // Ids whose record cannot be found are skipped, so names and groups stay index-aligned.
        if (group != null) groups.add(group);
      }
      if (groups.isEmpty()) {
        SwtUtils.showNotice(getShell(), "該当するグループがありません");
        return;
      }
      String[] names = new String[groups.size()];
      for (int i = 0; i < names.length; i++) names[i] = groups.get(i).grp_name;
      int index = new ListSelectDialog(getShell(), "グループ選択", names).open();
      // A negative index means the list dialog was cancelled.
      if (index < 0) return;
      Group2 group = groups.get(index);
      groupId = group.f_id;
      groupName = group.grp_name;
      nameEdit.setText(group.grp_name);
      yomiEdit.setText(group.grp_yomi);
    }

    @MethodAnnotation
    public void ok(SelectionEvent e) {
      String name = nameEdit.getText().trim();
      if (name.length() == 0) {
        SwtUtils.showNotice(getShell(), "名称を入力してください");
        return;
      }
      // For example, picking "A社" and then editing the name to "A社2" gives a null id, so the
      // result is treated as a new group.
      Long id = groupId != null && name.equals(groupName)? groupId:null;
      // The reading is trimmed and may be empty; only the name is required.
      result = new Result(id, name, yomiEdit.getText().trim());
      close();
    }

    @MethodAnnotation
    public void cancel(SelectionEvent e) {
      result = null;
      close();
    }
  }
}
