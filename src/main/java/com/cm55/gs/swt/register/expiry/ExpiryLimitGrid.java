/*
 * Lists expiry slots from an ExpiryModel, one row per slot. The columns show location, goods,
 * earliest date, grace window, state mark and inventory, with a legend of state marks underneath.
 * setModel only sets the row count, and each column pulls model.getSlot(row) when the grid asks
 * for a cell. Clicking the earliest-date cell opens a date picker and writes the chosen value back
 * into the slot. A DbException during the edit shows a notice instead.
 */
package com.cm55.gs.swt.register.expiry;

import com.cm55.gs.bl.stock.ExpiryModel;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.YearMonth;

/**
 * ロケ毎の期限情報表示グリッド
 *
 */
public class ExpiryLimitGrid extends BasePanel {

  private static final Logger log=LogFactory2.getLogger(ExpiryLimitGrid.class);
  
  @FieldMarker
  public GridControl2 limitGrid;
  
  /**
   * Set through setModel; when it is null the grid has zero rows.
   */
  private ExpiryModel model;
  
  public ExpiryLimitGrid() {
    // Builds the legend from every ExpiryState value as mark, full-width colon, description and
    // full-width space.
    StringBuilder s=new StringBuilder();
    for (var state:ExpiryModel.ExpiryState.values()) {
      s.append(state.mark+"："+state.desc+"　");
    }
    panelItem = new ControllerItem(this,new BorderAttachments.VerticalAttachments(
      null,
        new Bind("limitGrid", GridControl2.class),
        new LabelItem(null, s.toString())
    ));    
  }

  @Override
  protected void setupControls() {
    limitGrid.setMultiSelect(true);
    limitGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("ロケ", "＊＊＊＊＊＊＊") {
        @Override
        protected String getCellText(int row) {
          return model.getSlot(row).getDepotName();
        }
      },
      new GridControl.Column("商品", null) {
        @Override
        protected String getCellText(int row) {
          return model.getSlot(row).getGoods().getFullName();
        }
      },
      new GridControl.Column("最早日(月)", "1111/11/11  *") {
        @Override
        protected String getCellText(int row) {
          return model.getSlot(row).getEarliestText();
        }
        @Override
        protected void onRowClicked(int row) {
          // After editing, only the clicked row is redrawn so its new earliest text appears.
          editSlot(row);
          redrawRow(row);
        }
        @Override
        protected boolean isEditableCell(int row) {
          // The earliest-date column is the only one that declares itself editable.
          return true;
        }
      },
      new GridControl.RightAlignedColumn("猶予", "猶予数**") {
        @Override
        protected String getCellText(int row) {
          return model.getSlot(row).getWindowText();
        }
      },
      new GridControl.TextColumn("状態", "○****") {
        @Override
        protected String getCellText(int row) {
          return model.getSlot(row).getState().mark;
        }
      },
      new GridControl.RightAlignedColumn("在庫", "012345") {
        @Override
        protected String getCellText(int row) {
          return model.getSlot(row).getInventoryText();
        }
      }
    });
  }
  
  
  private void editSlot(int row) {
    try {
      ExpiryModel.Slot slot = model.getSlot(row);
  
      // A DaysSlot holds a full date; any other slot is cast to MonthsSlot.
      if (slot instanceof ExpiryModel.DaysSlot) {
        ExpiryModel.DaysSlot days = (ExpiryModel.DaysSlot)slot;
        EDate newDate = DatePicker.selectDate(getShell(), DatePicker.DatePickerMode.DONTCARE, days.getEarliest());
        // A cancelled picker leaves the slot unchanged.
        if (newDate == null) return;
        days.setEarliest(newDate);
      }
      else {
        ExpiryModel.MonthsSlot months = (ExpiryModel.MonthsSlot)slot;
        EDate date = null;
        // The picker is seeded with a date built from the stored year-month and 1; with nothing
        // stored, it opens with null.
        if (months.getEarliest() != null) date = new EDate(months.getEarliest(), 1);
        EDate newDate = DatePicker.selectDate(getShell(), DatePicker.DatePickerMode.DONTCARE, date);
        // Only the year-month of the picked date is kept, so the chosen day is dropped.
        if (newDate != null) months.setEarliest(new YearMonth(newDate));
      }
    } catch (DbException ex) {
      // The notice says the value cannot be set because another terminal may be working on it.
      SwtUtils.showNotice(getShell(), "設定できません。他の端末が操作中の可能性があります");
    }
  }
  
    
    public void setModel(ExpiryModel model) {
      this.model = model;
      if (model == null) {
        limitGrid.setRowCount(0);
        return;
      }
      // The row count equals model.size(), so every row index maps to a slot.
      limitGrid.setRowCount(model.size());
    }
    
}
