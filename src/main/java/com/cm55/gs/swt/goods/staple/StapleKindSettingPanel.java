/*
 * Dialog panel that assigns a staple kind to goods records given by id. setIds builds a
 * GoodsRecordEditor for the ids and sizes the grid to its count, and every column reads its row
 * through that editor's slot. Clicking a staple-kind cell pops up a GoodsPicker under that cell
 * and sets the chosen kind on that row's slot. The all-set button passes one chosen kind to
 * applyRecord and redraws the whole grid. Changes stay in the editor until writeAll, which the
 * dialog calls to produce its output.
 */
package com.cm55.gs.swt.goods.staple;

import com.cm55.gs.bl.pricing.GoodsRecordEditor;
import com.cm55.gs.db.goods.StapleKind;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.PopupSelector.IndexCallback;
import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class StapleKindSettingPanel extends BasePanel {

  /**
   * Input is the goods ids; output is the result of writing.
   */
  public static class SettingDialog extends InputResultDialog<StapleKindSettingPanel, Long[], Boolean> {
    public SettingDialog(Control parentControl) {
      super(parentControl, "定番区分設定", new StapleKindSettingPanel());
    }

    @Override
    protected void setInput(Long[] ids) {
      panel.setIds(ids);
    }

    @Override
    protected Boolean getOutput() {
      // The output is produced by writing, so asking for the output saves the edits.
      return panel.writeAll();
    }

  }
  private static final Logger log = LogFactory2.getLogger(StapleKindSettingPanel.class);

  @FieldMarker
  public GridControl2 grid;

  @FieldMarker
  public Button allButton;

  /**
   * The picker is created in initContents because it needs the session.
   */
  private GoodsPicker picker;
  /**
   * Null until setIds runs, and every column reads its rows through it.
   */
  private GoodsRecordEditor kindModel;

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/common/GoodsOperation.html#StapleKind");
  }

  public StapleKindSettingPanel() {

    Item2 gridItem =
        new TextItem(null, "定番区分設定",
            new VerticalAttachments(null, new Bind("grid", GridControl2.class),
                new RightAligned(new ItemGroup(new Item2[]{new UDButton("allButton", "全設定", "setAll")}))));

    panelItem = new ControllerItem(this, gridItem);
  }

  @Override
  protected void initContents() {
    picker = new GoodsPicker(getShell(), session);
    grid.setMultiSelect(true);
    grid.setColumns(new Column[]{
        new NumberColumn("コード", "0123456789") {
          @Override
          protected Number getNumber(int row) {
            return kindModel.getSlot(row).getGoods().gds_code;
          }
        },
        new Column("商品名", null) {
          @Override
          protected String getCellText(int row) {
            return kindModel.getSlot(row).getGoods().getName();
          }
        },
        new Column("メーカー", "メーカーメーカーメーカー") {
          @Override
          protected String getCellText(int row) {
            return kindModel.getSlot(row).getGoods().getMakerName();
          }
        },
        new RightAlignedColumn("JAN", "012345678901234") {
          @Override
          protected String getCellText(int row) {
            return kindModel.getSlot(row).getGoods().getJanString();
          }
        },
        new Column("定番区分", "定番区分定番区分定番") {
          @Override
          protected String getCellText(int row) {
            return kindModel.getSlot(row).getName();
          }

          @Override
          protected void onRowClicked(int row) {
            // The popup opens at the cell's bottom-left corner: its x and its y plus height.
            Rectangle rect = getCellRect(row);
            picker.popupAt(getGrid(), new Point(rect.x, rect.y + rect.height), new IndexCallback<StapleKind>() {
              public void onSelected(StapleKind rec) {
                // Only the clicked row's slot changes, so only that row is redrawn.
                kindModel.getSlot(row).setRecord(rec);
                redrawRow(row);
              }
            });
          }

          @Override
          protected boolean isEditableCell(int row) {
            return true;
          }
        }
        });
  }

  private void doNothing() {}

  public void setIds(Long[] ids) {
    kindModel = new GoodsRecordEditor(session, ids);
    grid.setRowCount(kindModel.getCount());
  }

  @MethodAnnotation
  public void setAll(SelectionEvent e) {
    picker.popup(allButton, 1024, new IndexCallback<StapleKind>() {
      public void onSelected(StapleKind object) {
        // The whole grid is redrawn because the kind was passed for every row, not just one.
        kindModel.applyRecord(object);
        grid.redraw();
      }
    });
  }

  public Boolean writeAll() {
    kindModel.write();
    // TRUE is returned whenever write returns without throwing.
    return Boolean.TRUE;
  }
}
