/*
 * Shows the ancestry of one group. It follows parent links from the set group, reverses the list
 * so the top ancestor is row 0, and lists it in a headerless single column. Each level is indented
 * by one full-width space. Selecting a row fires HierSelection with the group at that depth, or
 * null. The panel only displays and writes nothing.
 */
package com.cm55.gs.swt.group;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * グループ階層の表示。設定されたグループから親をたどり、最上位から順に一行ずつ（字下げして）並べる。
 * 行を選ぶと{@link HierSelection}を送る。
 */
public abstract class GroupHierSelector extends RecordPanel<Group2> {

  /** 階層の一つが選ばれた。selectedは選ばれたグループ（選択解除ならnull） */
  public static class HierSelection {
    public final Group2 selected;
    public HierSelection(Group2 selected) {
      this.selected = selected;
    }
  }

  /**
   * Bound by name from the Bind in the constructor.
   */
  @FieldMarker public GridControl2 hierGrid;

  /** 最上位から設定グループまで */
  protected final List<Group2> chain = new ArrayList<>();

  protected GroupHierSelector(boolean editorMode) {
    super(Group2.class, editorMode);
    panelItem = new ControllerItem<GroupHierSelector>(this, new Bind("hierGrid", GridControl2.class));
  }

  @Override
  protected void initialize() {
    hierGrid.setHeaderVisible(false);
    hierGrid.setColumns(new Column[] {
      new Column("グループ", null) {
        @Override protected String getCellText(int row) {
          StringBuilder buf = new StringBuilder();
          // Row i gets i full-width spaces; for example, row 2 shows two spaces before the name.
          for (int i = 0; i < row; i++) buf.append("　");
          return buf.append(chain.get(row).grp_name).toString();
        }
      }
    });
    // The method name must match the annotated rowSelected handler.
    hierGrid.addListener(GridEvents.GridSelectionEvent.class, this, "rowSelected");
  }

  @Override
  protected void refreshView() {
    // The chain is rebuilt from scratch on every refresh.
    chain.clear();
    // 親をたどる。循環していても止まるよう、同じグループが出たら打ち切る
    for (Group2 g = record; g != null && !chain.contains(g); g = g.grp_parent_id == null ? null : g.getParentGroup()) {
      // Walking stops at a group with no parent id, or when a group repeats.
      chain.add(g);
    }
    // Groups are collected leaf first, so reversing puts the top ancestor at row 0.
    Collections.reverse(chain);
    // refreshView can run before the grid exists; the chain is still built for later use.
    if (hierGrid == null) return;
    hierGrid.setRowCount(chain.size());
    hierGrid.redraw();
  }

  @MethodAnnotation
  public void rowSelected(GridEvents.GridSelectionEvent e) {
    // A cleared selection (-1) or an out-of-range row reports null.
    Group2 selected = e.row < 0 || e.row >= chain.size() ? null : chain.get(e.row);
    fireEvent(new HierSelection(selected));
  }

  /** 表示のみ。何も書かない */
  @Override
  public RecordResult buildResult() {
    return new ExistingRecordResult(record == null ? null : record.f_id);
  }

  /** 表示用 */
  public static class Viewer extends GroupHierSelector {
    public Viewer() {
      super(false);
    }
  }
}
