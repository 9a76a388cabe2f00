/*
 * Shows the size slots of several goods in a grid and lets the user set width, height and depth
 * for one row or for all rows at once, then writes them back. SizeEditorPanel is the dialog
 * wrapper: its input ids go to loadGoods, which builds the GoodsSizeList model and sets the row
 * count, and its output calls save. loadGoods must run before the grid draws or any button is
 * pressed, because every column and handler reads goodsModel.
 */
package com.cm55.gs.swt.goods;

import com.cm55.ui.UDButton;
import com.cm55.gs.bl.pricing.GoodsSizeList;
import com.cm55.gs.swt.dialog.IntInputDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.AlignedItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 複数の商品のサイズ設定をまとめて行う
 */
public class GoodsSizeGrid extends BasePanel {

  /** ロガー */
  private static final Logger LOG = LogFactory2.getLogger(GoodsSizeGrid.class);

  public static class SizeEditorPanel extends BasePanel.InputResultDialog<GoodsSizeGrid, Long[], Boolean> {
    public SizeEditorPanel(Control parentControl) {
      super(parentControl, "サイズ設定", new GoodsSizeGrid());
    }

    @Override
    protected void setInput(Long[] ids) {
      panel.loadGoods(ids);
    }

    @Override
    protected Boolean getOutput() {
      return panel.save();
    }
  }

  /** 商品モデル */
  private GoodsSizeList goodsModel;

  @FieldMarker
  public GridControl2 goodsGrid;

  @SuppressWarnings("serial")
  public GoodsSizeGrid() {

    // The grid is bound to the goodsGrid field, and each button calls the setAll method named in
    // it.
    panelItem = new ControllerItem(this,
      new BorderAttachments.Vertical(
        null,
        new Bind("goodsGrid", GridControl2.class),
        new AlignedItem(new ItemGroup(new Item2[] {
          new UDButton(null, "全幅設定", "setAllWidth"),
          new UDButton(null, "全高さ設定", "setAllHeight"),
          new UDButton(null, "全奥行き設定", "setAllDepth")}))));
  }

  @Override
  protected void initControls() {

    goodsGrid.setMultiSelect(true);

    // Each column reads its row's slot through goodsModel.getSlot(row). The code and the name come
    // from the slot's goods, while the three size columns read and edit the slot's own fields.
    goodsGrid.setColumns(new Column[] {
      new NumberColumn("コード", "123456789") {
        @Override
        protected Number getNumber(int row) {
          return goodsModel.getSlot(row).getGoods().gds_code;
        }
      }, 
      new Column("商品", null) {
        @Override
        protected String getCellText(int row) {
          return goodsModel.getSlot(row).getGoods().getFullName();
        }
      },
      new NumberColumn("幅", "1234567") {
        @Override
        protected Number getNumber(int row) {
          return goodsModel.getSlot(row).width;
        }
        @Override
        protected boolean isEditableCell(int row) {
          return true;
        }
        @Override
        protected void onRowClicked(int row) {
          // Clicking a cell asks for one integer. Cancelling returns null and leaves the slot
          // unchanged; otherwise only that row's width is set and redrawn.
          Integer value = new IntInputDialog(getShell(), "幅").open();
          if (value == null) return;
          goodsModel.getSlot(row).width = value;
          goodsGrid.redrawRow(row);
        }
      },
      new NumberColumn("高さ", "1234567") {
        @Override
        protected Number getNumber(int row) {
          return goodsModel.getSlot(row).height;
        }
        @Override
        protected boolean isEditableCell(int row) {
          return true;
        }
        @Override
        protected void onRowClicked(int row) {
          // Works like the width column, but sets only the clicked row's height.
          Integer value = new IntInputDialog(getShell(), "高さ").open();
          if (value == null) return;
          goodsModel.getSlot(row).height = value;
          goodsGrid.redrawRow(row);
        }
      },
      new NumberColumn("深さ", "1234567") {
        @Override
        protected Number getNumber(int row) {
          return goodsModel.getSlot(row).depth;
        }
        @Override
        protected boolean isEditableCell(int row) {
          return true;
        }
        @Override
        protected void onRowClicked(int row) {
          // Works like the width column, but sets only the clicked row's depth.
          Integer value = new IntInputDialog(getShell(), "奥行き").open();
          if (value == null) return;
          goodsModel.getSlot(row).depth = value;
          goodsGrid.redrawRow(row);
        }
      }
    });
  }

  public void loadGoods(Long[] ids) {
    goodsModel = new GoodsSizeList(session, ids);
    // The row count follows the slot count, so grid rows and model slots share the same indexes.
    goodsGrid.setRowCount(goodsModel.getSlotCount());
  }

  @MethodAnnotation
  public void setAllHeight(SelectionEvent e) {
    Integer value = new IntInputDialog(getShell(), "高さ").open();
    if (value == null) return;
    // The model applies the value to every slot, so the whole grid is redrawn rather than a single
    // row.
    goodsModel.setHeight(value);
    this.goodsGrid.redraw();
  }

  @MethodAnnotation
  public void setAllWidth(SelectionEvent e) {
    Integer value = new IntInputDialog(getShell(), "幅").open();
    if (value == null) return;
    goodsModel.setWidth(value);
    this.goodsGrid.redraw();
  }

  @MethodAnnotation
  public void setAllDepth(SelectionEvent e) {
    Integer value = new IntInputDialog(getShell(), "奥行き").open();
    if (value == null) return;
    goodsModel.setDepth(value);
    this.goodsGrid.redraw();
  }
  
  public Boolean save() {
    // Writes all slots through the model. The result is always true, so a failure can only surface
    // as an exception from write.
    goodsModel.write();
    return true;
  }
}
