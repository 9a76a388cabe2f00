/*
 * Lists planned price changes from a SlotListModel, filtered by a price kind radio row, a date
 * chosen with a DatePicker and a toggle for all later dates. setup copies the model's current
 * kind, date and toggle into the controls and then sizes the grid. Each handler writes one setting
 * into the model and calls reset to resize the grid. Columns read the slot at each row index. Both
 * price columns hide the amount for non-sales kinds unless the COST permission is held.
 */
package com.cm55.gs.swt.goods.pricing;

import com.cm55.gs.bl.pricing.SlotListModel;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.permission.Permission;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.gs.swt.lock.date.DatePicker.DatePickerMode;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品の価格変更予定を表示します。
 */
public class PricePlanDialog extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(PricePlanDialog.class);

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/goods/PricePlan.html");
  }

  /**
   * コンストラクタ
   */
  public PricePlanDialog() {
    // The radio labels follow PriceKind.descriptions, so a radio index maps back to
    // PriceKind.values() in kindSelection.
    Item2 kindItem = new TextItem(null, "価格種類",
      new RadioItem("kindRadios", PriceKind.descriptions, "kindSelection"));

    // A button picks the date, the label shows it, and the check button toggles whether all later
    // entries are included.
    Item2 dateItem = new TextItem(null, "期間",
      new HorizontalAttachments(
        new UDButton(null, "選択", "dateSelection"),
        new NamedLabel("dateLabel", ""),
        new CommandButton("allRestCheck", "以降すべて", "restSelection")
      )
    );
    // The filter controls sit side by side above the grid, which fills the rest of the panel.
    panelItem = new ControllerItem(this, 
      new VerticalAttachments(
        new HorizontalAttachments(kindItem, dateItem, null),
        new Bind("priceGrid", GridControl2.class),
        null
      )
    );
  }

  @Override
  protected void setup() {
    // The column objects come from field initializers, so they already exist when setup runs. They
    // touch priceModel only when a cell is drawn.
    priceGrid.setColumns(new Column[] {
      dateColumn, codeColumn, nameColumn,
      taxColumn, taxInColumn
    });
    priceGrid.setMultiSelect(true);
    
    priceModel = new SlotListModel(session);
    // The controls start from the model's own values, so the screen matches what the model will
    // filter on.
    kindRadios.select(priceModel.getKind().ordinal());
    dateLabel.setText(priceModel.getDate().toString());
    allRestCheck.setSelection(priceModel.isOpenEnded());
    reset();
  }

  ////////////////////////////////////////////////////////////////////////

  /** ラジオボタン列 */
  @FieldMarker
  public RowPanel kindRadios;
  
  /** 日付ラベル */
  @FieldMarker
  public Label2 dateLabel;
  
  /** 期間以降すべてボタン */
  @FieldMarker
  public Button allRestCheck;
  
  /** 予定テーブル */
  @FieldMarker
  public GridControl2 priceGrid;

  ////////////////////////////////////////////////////////////////////////
  
  private SlotListModel priceModel;

  /** リセットします。 */
  protected void reset() {
    // Cells are read on demand from the model, so resizing the grid to the model's size is enough
    // to refresh it.
    priceGrid.setRowCount(priceModel.size());
  }
  
  @MethodAnnotation
  public void kindSelection(SelectionEvent e1) {
    // The radio index is mapped to a kind by enum position, which relies on the radio labels being
    // in PriceKind order.
    PriceKind kind = PriceKind.values()[kindRadios.getSelectionIndex()];
    priceModel.setKind(kind);
    reset();
  }

  @MethodAnnotation
  public void dateSelection(SelectionEvent e1) {
    // A null result, such as a cancelled picker, leaves the model, the label and the grid
    // unchanged.
    EDate newDate = DatePicker.selectDate(getShell(), DatePickerMode.DONTCARE);
    if (newDate == null) return;
    priceModel.setDate(newDate);
    dateLabel.setText(newDate.toString());
    reset();
  }

  @MethodAnnotation
  public void restSelection(SelectionEvent e1) {
    // The check button's selected state becomes the model's open-ended setting.
    priceModel.setOpenEnded(allRestCheck.getSelection());
    reset();
  }
  ////////////////////////////////////////////////////////////////////////
  
  private Column dateColumn = new Column("日付", "1111/11/11*") {
    @Override
    public String getCellText(int row) {
      return priceModel.get(row).getDate().toString();
    }
  };
  private Column codeColumn = new NumberColumn("コード", "123456789") {
    @Override
    public Number getNumber(int row) {
      // The number column shows the goods code taken from the slot's goods.
      return priceModel.get(row).getGoods().gds_code;
    }
  };
  private Column nameColumn = new Column("商品", null) {
    @Override
    public String getCellText(int row) {
      return priceModel.get(row).getGoods().getFullName();
    }
  };

  private Column taxColumn = new RightAlignedColumn("税別", "01234567890123") {
    @Override
    protected String getCellText(int row) {
      // The amount is shown only when the kind is a sales price or the user holds COST permission.
      // Otherwise "◆◆◆" masks it.
      if (priceModel.getKind().sales || Permission.hasPermission(Permission.COST)) {
        return priceModel.get(row).getPrice().toString();
      } else {
        return "◆◆◆";
      }
    }
  };
  private Column taxInColumn = new RightAlignedColumn("税込", "01234567890123") {
    @Override
    protected String getCellText(int row) {
      // The same rule as the tax-excluded column applies to the tax-included price.
      if (priceModel.getKind().sales || Permission.hasPermission(Permission.COST)) {
        return priceModel.get(row).getTaxedPrice().toString();
      } else {
        return "◆◆◆";
      }
    }    
  };
  
  private final void noOp() {
  }

  /**
   * Creates this panel under the title "価格変更予定".
   */
  public static class PricePlanDialogCreator extends PanelFactory<PricePlanDialog> {
    public PricePlanDialogCreator(Control parentControl) {
      super(parentControl, "価格変更予定", new PricePlanDialog());
    }
  }
}
