/*
 * Edits, for a list of goods, whether the selling price and the quantity take decimals and what
 * unit text they carry, then saves the changes. Launcher passes its input ids to setGoodsIds and
 * returns confirm's value as the dialog result. The grid columns read each cell from goodsSlots by
 * row index, so rows exist only after setGoodsIds builds the set and sets the row count. Clicking
 * a flag cell toggles it and a unit cell opens a prompt. The bulk buttons change every row at once
 * through GoodsFractionSet and then repaint the grid.
 */
package com.cm55.gs.swt.goods.fractions;

import com.cm55.ui.GridControl.Column;
import com.cm55.gs.bl.pricing.GoodsFractionSet;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.RightAligned;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 *　単位、小数点設定
 *
 */
public class FractionSettings extends BasePanel {

  public static class Launcher extends BasePanel.InputResultDialog<FractionSettings, Long[], Boolean> {

    public Launcher(Control parentControl) {
      super(parentControl, "小数点・単位", new FractionSettings());
    }

    @Override
    protected void setInput(Long[] input) {
      panel.setGoodsIds(input);
    }

    @Override
    protected Boolean getOutput() {
      return panel.confirm();
    }
  }
  
  private static final Logger log = LogFactory2.getLogger(FractionSettings.class);

  // テーブル
  private GoodsFractionSet goodsSlots;
  
  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/common/GoodsOperation.html#Fractions");    
  }
  
  public FractionSettings() {
   
    Item2 actionGroup = new TextItem(null, "小数点設定", 
      new BorderAttachments.Vertical(null,
        new Bind("grid", GridControl2.class),
        new RightAligned(
        new ItemGroup(new Item2[] {
           new TextItem(null,
             "売価",
             new ItemGroup(new Item2[] { new UDButton(null, "全売価適用", "allFracSelling"), new UDButton(null, "全売価非適用", "allNoFracSelling") })
           ), 
           new TextItem(null,
             "数量",
             new ItemGroup(new Item2[] { new UDButton(null, "全数量適用", "allFracQuantity"), new UDButton(null, "全数量非適用", "allNoFracQuantity") })
           ),
           new TextItem(null,
             "単位",
             new ItemGroup(new Item2[] { new UDButton(null, "全単位適用", "allUnit"), new UDButton(null, "全単位ｸﾘｱ", "allNoUnit") })
           )
         })
       )
      )
    );
    
    panelItem = new ControllerItem(this, actionGroup);
  }
  
  @Override
  protected void initialize() {
    // Only the last three columns are editable, and each acts on click, changing the row object in
    // place.
    grid.setColumns(new Column[] {
      new NumberColumn("ｺｰﾄﾞ", "1234567890") {
        @Override protected Number getNumber(int row) {
          return goodsSlots.getRow(row).goods.gds_code;
        }
      },
      new Column("商品", null) {
        @Override
        public String getCellText(int row) {
          return goodsSlots.getRow(row).goods.getFullName();
        }
      },
      new TextColumn("売価小数点", "売価小数点＊＊") {

        @Override
        public int getAlignment(int row) {
          return 1;
        }
        
        @Override
        public String getCellText(int row) {
          // "○" marks the flag as on; an empty cell means off.
          return goodsSlots.getRow(row).fracSelling ? "○" : "";
        }

        @Override
        public void onRowClicked(int row) {
          GoodsFractionSet.GoodsFractionRow slot = goodsSlots.getRow(row);
          // Each click flips the flag and repaints only that row; nothing is saved until confirm.
          slot.fracSelling = !slot.fracSelling;
          redrawRow(row);
        }
        
        @Override
        protected boolean isEditableCell(int row) {
          return true;
        }
              
      },
      new TextColumn("数量小数点", "数量小数点＊＊") {
        @Override
        public String getCellText(int row) {
          return goodsSlots.getRow(row).fracQuantity ? "○" : "";
        }
        
        @Override
        public void onRowClicked(int row) {
          GoodsFractionSet.GoodsFractionRow slot = goodsSlots.getRow(row);
          slot.fracQuantity = !slot.fracQuantity;
          redrawRow(row);
        }
        
        @Override
        protected boolean isEditableCell(int row) {
          return true;
        }
              
      },
      new Column("単位", "単位＊＊＊") {
        @Override
        protected String getCellText(int row) {          
          return goodsSlots.getRow(row).unit;
        }
        
        @Override
        protected void onRowClicked(int row) {
          GoodsFractionSet.GoodsFractionRow slot = goodsSlots.getRow(row);
          // The prompt is pre-filled with the row's current unit.
          String newUnit = InputDialog.promptTextWithDefaultIme(FractionSettings.this.getShell(), "単位", "単位を指定してください", slot.unit);
          // キャンセルされたなら何もしない
          if (newUnit == null) return;
          slot.unit = newUnit;
          redrawRow(row);
        }

        @Override
        protected boolean isEditableCell(int row) {
          return true;
        }
      }
    });
    
  }

  public void setGoodsIds(Long[] goodsIds) {
    // Rebuilds the whole set from the ids, dropping any unsaved edits. The new size tells the grid
    // how many rows to request.
    goodsSlots = new GoodsFractionSet(context, goodsIds);
    grid.setRowCount(goodsSlots.size());
  }
  
  @MethodAnnotation
  public void allUnit(SelectionEvent se) {
    // A cancelled prompt returns null and leaves every unit unchanged.
    String newUnit = InputDialog.promptTextWithDefaultIme(getShell(), "単位", "単位を指定してください", null);
    if (newUnit == null) return;
    goodsSlots.setUnit(newUnit);
    grid.redraw();
  }

  @MethodAnnotation
  public void allNoUnit(SelectionEvent se) {
    // Units are cleared only after the user confirms, by setting the empty string on every row.
    boolean yes = SwtUtils.askRetry(getShell(), "全単位をクリアしますか？");
    if (!yes) return;
    goodsSlots.setUnit("");
    grid.redraw();
  }

  @MethodAnnotation
  public void allFracSelling(SelectionEvent se) {
    // All rows change at once, so the whole grid is redrawn instead of single rows.
    goodsSlots.setFractionSelling(true);
    grid.redraw();
  }

  @MethodAnnotation
  public void allNoFracSelling(SelectionEvent se) {
    goodsSlots.setFractionSelling(false);
    grid.redraw();
  }
  
  @MethodAnnotation
  public void allFracQuantity(SelectionEvent se) {
    goodsSlots.setFractionQuantity(true);
    grid.redraw();
  }

  @MethodAnnotation
  public void allNoFracQuantity(SelectionEvent se) {
    goodsSlots.setFractionQuantity(false);
    grid.redraw();
  }

  @FieldMarker
  public GridControl2 grid;
  
  private void doNothing() {}

  public Boolean confirm() {
    // save returns an error message or null; a message is shown to the user before returning.
    String err = goodsSlots.save();
    if (err != null) SwtUtils.showProblem(getShell(), err);
    
    return true;
  }
  
  
  
  
  
  
}
