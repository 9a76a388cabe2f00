/*
 * Lists bug and request titles in a grid filtered by category and status, and edits one title with
 * its detail text in a dialog. BugListPanel builds the grid columns over a BugTitleList whose
 * filters are set from the two combos on each reload. New and edit open an EditDialog whose apply
 * writes the title and detail through EditPanel; the list panel then commits the session, resets
 * the list and reloads. Both filter combos start with an all entry, so combo index i maps to array
 * element i - 1.
 */
package com.cm55.gs.swt.bug;

import com.cm55.gs.db.bug.BugCategory;
import com.cm55.gs.db.bug.BugDetail;
import com.cm55.gs.db.bug.BugKind;
import com.cm55.gs.db.bug.BugRank;
import com.cm55.gs.db.bug.BugStatus;
import com.cm55.gs.db.bug.BugTitle;
import com.cm55.gs.db.bug.BugTitleList;
import com.cm55.gs.swt.dialog.ServerWindowBase;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ComboBox;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.DefaultSizeItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SizedBase;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * バグ・要望の一覧ウィンドウ。カテゴリ・状態で絞り込み、登録・編集・削除する。
 */
public class BugListWindow extends ServerWindowBase<BugListWindow.BugListPanel> {

  public BugListWindow() {
    super("バグ・要望一覧", new BugListPanel(), false, null);
    shell.setSize(800, 500);
  }

  /** 一覧パネル */
  public static class BugListPanel extends BasePanel {

    @FieldMarker public ComboBox categoryCombo;
    @FieldMarker public ComboBox statusCombo;
    @FieldMarker public GridControl2 titleGrid;

    private BugTitleList list;
    /**
     * Categories in the order shown in the category combo after its leading all entry; filled by
     * loadCategories and passed to each EditDialog.
     */
    private BugCategory[] categories;

    public BugListPanel() {
      panelItem = new ControllerItem(this,
        new BorderAttachments.VerticalAttachments(
          new ItemGroup(
            new TextItem(null, "カテゴリ", new Bind("categoryCombo", ComboBox.class)),
            new TextItem(null, "状態", new Bind("statusCombo", ComboBox.class)),
            new UDButton(null, "表示", "reload")),
          new Bind("titleGrid", GridControl2.class),
          new ItemGroup(
            new UDButton(null, "新規", "newTitle"),
            new UDButton(null, "編集", "editTitle"),
            new UDButton(null, "削除", "deleteTitle"))));
    }

    @Override
    protected void init() {
      // The columns read their rows from this list, so it is created before the columns are set.
      list = new BugTitleList(session);
      titleGrid.setColumns(new Column[] {
        new Column("開始日", "1111/11/11*") {
          @Override public String getCellText(int row) { return text(list.getTitle(row).bgt_start_date); }
        },
        new Column("終了日", "1111/11/11*") {
          @Override public String getCellText(int row) { return text(list.getTitle(row).bgt_end_date); }
        },
        new Column("カテゴリ", "＊＊＊＊＊＊＊＊") {
          @Override public String getCellText(int row) {
            BugCategory c = list.getTitle(row).getCategory();
            return c == null ? "" : c.bgc_name;
          }
        },
        new Column("種類", "＊＊＊") {
          @Override public String getCellText(int row) { return list.getTitle(row).getKind().desc; }
        },
        new Column("重要度", "＊＊＊") {
          @Override public String getCellText(int row) { return list.getTitle(row).getRank().desc; }
        },
        new Column("状態", "＊＊＊") {
          @Override public String getCellText(int row) { return list.getTitle(row).getStatus().desc; }
        },
        new Column("タイトル", null) {
          @Override public String getCellText(int row) { return list.getTitle(row).bgt_title; }
        },
      });
      statusCombo.setItems(withAll(BugStatus.descriptions));
      // Index 0 is the all entry, so 1 + OPEN.ordinal() selects OPEN; this mapping holds only
      // while descriptions and values() share the same order.
      statusCombo.select(1 + BugStatus.OPEN.ordinal());
      loadCategories();
      // Passes null because reload does not use its event.
      reload(null);
    }

    private void loadCategories() {
      BugCategory.BugCategoryStore store = session.getStore(BugCategory.class);
      categories = store.findAllSorted();
      String[] names = new String[categories.length];
      for (int i = 0; i < names.length; i++) names[i] = categories[i].bgc_name;
      categoryCombo.setItems(withAll(names));
      categoryCombo.select(0);
    }

    /**
     * Example: {A, B} becomes {すべて, A, B}.
     */
    private static String[] withAll(String[] names) {
      String[] result = new String[names.length + 1];
      result[0] = "すべて";
      System.arraycopy(names, 0, result, 1, names.length);
      return result;
    }

    private static String text(EDate date) {
      return date == null ? "" : date.toString();
    }

    /** 条件に合わせて読み直す */
    @MethodAnnotation
    public void reload(SelectionEvent e) {
      int c = categoryCombo.getSelectionIndex();
      // Index 0 (all) or -1 (no selection) clears the filter; otherwise index c maps to
      // categories[c - 1], and the status combo follows the same rule.
      list.setCategory(c <= 0 ? null : categories[c - 1]);
      int s = statusCombo.getSelectionIndex();
      list.setStatus(s <= 0 ? null : BugStatus.values()[s - 1]);
      // The row count is taken after the filters change, and the cells are then drawn through the
      // columns' getCellText calls.
      titleGrid.setRowCount(list.getCount());
      titleGrid.redraw();
    }

    @MethodAnnotation
    public void newTitle(SelectionEvent e) {
      // EditPanel.write reads an element of categories, so at least one category must exist before
      // a title can be created.
      if (categories.length == 0) {
        SwtUtils.showNotice(getShell(), "先にカテゴリを登録してください");
        return;
      }
      BugTitle.BugTitleStore store = session.getStore(BugTitle.class);
      BugTitle title = store.newRecord();
      title.bgt_start_date = new EDate();
      title.bgt_title = "";
      // The detail is null here, so write creates a new detail record for the title.
      edit(title, null);
    }

    @MethodAnnotation
    public void editTitle(SelectionEvent e) {
      int row = titleGrid.getSelectedRow();
      if (row < 0) return;
      BugTitle title = list.getTitle(row);
      BugDetail.BugDetailStore detailStore = session.getStore(BugDetail.class);
      // write creates a detail record whenever the detail passed here is null.
      edit(title, detailStore.findByTitleId(title.f_id));
    }

    private void edit(BugTitle title, BugDetail detail) {
      EditDialog dialog = new EditDialog(titleGrid.getControl(), categories, title, detail);
      dialog.open(session);
      // Commit, list reset and reload happen only after the dialog reports it was applied.
      if (!dialog.isApplied()) return;
      session.commit();
      list.reset();
      reload(null);
    }

    @MethodAnnotation
    public void deleteTitle(SelectionEvent e) {
      int row = titleGrid.getSelectedRow();
      if (row < 0) return;
      if (!SwtUtils.askRetry(getShell(), "このバグ・要望を削除しますか？")) return;
      list.getTitle(row).deleteWithDetails();
      session.commit();
      list.reset();
      reload(null);
    }
  }

  /** 詳細の入力欄 */
  public static class DetailText extends SizedBase {
    public DetailText() {
      rowMultiplier = 8;
    }
  }

  /** 一件の編集パネル */
  public static class EditPanel extends BasePanel {

    @FieldMarker public ComboBox categoryCombo;
    @FieldMarker public ComboBox kindCombo;
    @FieldMarker public ComboBox rankCombo;
    @FieldMarker public ComboBox statusCombo;
    @FieldMarker public DefaultSizeItem titleEdit;
    @FieldMarker public DetailText detailEdit;

    private final BugCategory[] categories;
    private final BugTitle title;
    private final BugDetail detail;

    public EditPanel(BugCategory[] categories, BugTitle title, BugDetail detail) {
      this.categories = categories;
      this.title = title;
      this.detail = detail;
      panelItem = new ControllerItem(this, new ItemList(new Item2[] {
        new PairedGroup(
          new TextItem(null, "カテゴリ", new Bind("categoryCombo", ComboBox.class)),
          new TextItem(null, "種類", new Bind("kindCombo", ComboBox.class)),
          new TextItem(null, "重要度", new Bind("rankCombo", ComboBox.class)),
          new TextItem(null, "状態", new Bind("statusCombo", ComboBox.class))),
        new TextItem(null, "タイトル", new Bind("titleEdit", DefaultSizeItem.class)),
        new TextItem(null, "詳細", new Bind("detailEdit", DetailText.class))
      }));
    }

    @Override
    protected void init() {
      String[] names = new String[categories.length];
      int selected = 0;
      for (int i = 0; i < names.length; i++) {
        names[i] = categories[i].bgc_name;
        // Selects the title's category by id; an unset or unknown category id leaves the first
        // category selected.
        if (categories[i].f_id.equals(title.bgt_category_id)) selected = i;
      }
      categoryCombo.setItems(names);
      categoryCombo.select(selected);
      kindCombo.setItems(BugKind.descriptions);
      // Kind, rank and status are stored as combo indexes, so their order must match the
      // descriptions arrays and the values() lookup in write.
      kindCombo.select(title.bgt_kind);
      rankCombo.setItems(BugRank.descriptions);
      rankCombo.select(title.bgt_rank);
      statusCombo.setItems(BugStatus.descriptions);
      statusCombo.select(title.bgt_status);
      titleEdit.setText(title.bgt_title == null ? "" : title.bgt_title);
      detailEdit.setText(detail == null || detail.bgd_detail == null ? "" : detail.bgd_detail);
    }

    /** 入力を書き込む。完了・却下にしたときは終了日を設定する */
    void write() {
      // A combo with no selection (-1) is clamped to index 0.
      title.bgt_category_id = categories[Math.max(0, categoryCombo.getSelectionIndex())].f_id;
      title.setKind(BugKind.values()[Math.max(0, kindCombo.getSelectionIndex())]);
      title.setRank(BugRank.values()[Math.max(0, rankCombo.getSelectionIndex())]);
      title.setStatus(BugStatus.values()[Math.max(0, statusCombo.getSelectionIndex())]);
      // Example: moving a title from OPEN to another status sets a new EDate as its end date once;
      // a later change between other statuses keeps that date, and reopening clears it.
      if (title.getStatus() == BugStatus.OPEN) title.bgt_end_date = null;
      else if (title.bgt_end_date == null) title.bgt_end_date = new EDate();
      title.bgt_title = titleEdit.getText();
      // The title is saved before the detail so that a newly inserted title's f_id can be copied
      // into a new detail.
      if (title.f_id == null) title.insert(null);
      else title.write(null);

      BugDetail d = detail;
      if (d == null) {
        BugDetail.BugDetailStore store = session.getStore(BugDetail.class);
        d = store.newRecord();
        d.bgd_title_id = title.f_id;
        d.bgd_detail = detailEdit.getText();
        d.insert(null);
      } else {
        d.bgd_detail = detailEdit.getText();
        d.write(null);
      }
    }
  }

  /** 一件の編集ダイアログ */
  public static class EditDialog extends BasePanel.PanelDialog<EditPanel> {
    public EditDialog(Control control, BugCategory[] categories, BugTitle title, BugDetail detail) {
      super(control, "バグ・要望", new EditPanel(categories, title, detail));
    }

    @Override
    protected void apply() {
      // apply only writes; the commit is done by BugListPanel.edit once the dialog reports it was
      // applied.
      panel.write();
    }
  }
}
