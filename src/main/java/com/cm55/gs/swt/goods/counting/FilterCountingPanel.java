/*
 * Shared base for panels that show one boolean filter item per grid row, together with the number
 * of records that pass all set conditions. A subclass must call setFilterList before setUp runs,
 * because setUp sizes the grid from allItems and reads the count from filterList. Clicking a row's
 * name or value cell cycles that item's condition. The FilterList then fires a ChangeEvent, and
 * filterChanged turns it into a grid redraw and a new count.
 */
package com.cm55.gs.swt.goods.counting;

import com.cm55.gs.bl.filter.FilterList;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

/**
 * 抽出パネルの共通部分。絞り込み条件を並べ、行をクリックする毎に条件を「指定無し→偽→真」と切り替える。
 * 全ての指定された条件に合うレコードが抽出される。
 */
public abstract class FilterCountingPanel extends BasePanel {

  /** 条件のグリッド */
  @FieldMarker
  public GridControl2 grid;

  /** 抽出数のラベル */
  @FieldMarker
  public Label2 countLabel;

  /**
   * Null until a subclass calls setFilterList.
   */
  private FilterList filterList;
  /**
   * Display order of the grid: row i shows allItems[i].
   */
  private FilterList.BooleanItem[] allItems;
  private final String countText;
  private final String valueWidth;

  /** countTextは抽出数の前に付ける文字列、valueWidthは値の列の幅を決める文字列 */
  protected FilterCountingPanel(String countText, String valueWidth) {
    this.countText = countText;
    this.valueWidth = valueWidth;
    // The label first shows the prefix followed by 0, until setUp writes the real count.
    panelItem = new ControllerItem(this,
      new TextItem(null, "抽出条件", new BorderAttachments.Vertical(null,
        new Bind("grid", GridControl2.class),
        new NamedLabel("countLabel", countText + "0"))));
  }

  /** 絞り込み条件のリスト */
  public FilterList getFilterList() {
    return filterList;
  }

  /** 絞り込み条件のリストとその表示順の条件を与える */
  protected void setFilterList(FilterList filterList, FilterList.BooleanItem[] allItems) {
    this.filterList = filterList;
    this.allItems = allItems;
  }

  @Override
  protected void setUp() {
    grid.setColumns(new Column[] {
      new Column("条件", "条件条件条件条件") {
        @Override
        protected String getCellText(int row) {
          return allItems[row].getName();
        }
        @Override
        protected boolean isEditable() {
          return false;
        }
        @Override
        protected void onRowClicked(int row) {
          toggle(row);
        }
      },
      new Column("値", valueWidth) {
        @Override
        protected String getCellText(int row) {
          FilterList.BooleanItem item = allItems[row];
          // A null condition means the item is not specified and shows a dash; otherwise the item
          // describes its current value.
          return item.getCondition() == null? "－":item.describe();
        }
        @Override
        protected boolean isEditable() {
          return false;
        }
        @Override
        protected void onRowClicked(int row) {
          toggle(row);
        }
      },
      new Column("件数", "1234567") {
        @Override
        protected String getCellText(int row) {
          FilterList.BooleanItem item = allItems[row];
          // A count is shown only for items that report themselves valid; other rows show an empty
          // cell.
          return item.isValid()? "" + item.count():"";
        }
        @Override
        protected boolean isEditable() {
          return false;
        }
      }
    });
    grid.setRowCount(allItems.length);
    countLabel.setText(countText + filterList.getValidIds().length);
    // toggle itself does not redraw anything, so the grid and the count are refreshed only through
    // this ChangeEvent listener.
    filterList.addListener(FilterList.ChangeEvent.class, this, "filterChanged");
  }

  /** 条件を「指定無し→偽→真→指定無し」の順に切り替える */
  protected void toggle(int row) {
    if (row < 0) return;
    FilterList.BooleanItem item = allItems[row];
    Boolean cond = item.getCondition();
    // The cycle is null to FALSE, FALSE to TRUE, and TRUE back to null. Example: an item at FALSE
    // becomes TRUE after one click and unspecified after the next.
    item.setCondition(cond == null? Boolean.FALSE:cond? null:Boolean.TRUE);
  }

  @MethodAnnotation
  public void filterChanged(FilterList.ChangeEvent e) {
    // Skips the update once the label is disposed, so a change event that arrives after the panel
    // closes does not touch disposed widgets.
    if (countLabel.isDisposed()) return;
    grid.redraw();
    countLabel.setText(countText + filterList.getValidIds().length);
  }
}
