/*
 * Edits the carfare price of several goods at once in a three-column grid showing last date, goods
 * name and carfare. The dialog passes goods ids to load, which builds a MultiGoodsPriceModel for
 * PriceKind.Carfare; every column and cell editor then reads and writes that model by row. The
 * date button changes the model's effective date, the bulk button puts one price on every row, and
 * save asks for confirmation when the model supplies a title before writing. load has to run
 * before any row is drawn or edited, because the columns read the model without a null check.
 */
package com.cm55.gs.swt.goodsprice;

import com.cm55.ui.GridControl.CustomTextEditor;
import com.cm55.ui.GridControl.CellEditor;
import com.cm55.gs.bl.pricing.MultiGoodsPriceModel;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.swt.dialog.IntInputDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.gs.swt.lock.date.DatePicker.DatePickerMode;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.RightAligned;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品の運賃設定
 * 
 *
 */
public class CarfareSettingEditor extends BasePanel {

  /**
   * Dialog wrapper: the input is an array of goods ids passed to load, and the output is whatever
   * save returns, null when the user declines and true after writing.
   */
  public static class CarfareDialog extends
      BasePanel.InputResultDialog<CarfareSettingEditor, Long[], Boolean> {
    /**
     * 商品運賃設定ダイアログを初期化します。
     */
    public CarfareDialog(Control pc) {
      super(pc, "標準運賃設定", new CarfareSettingEditor());
    }

    /**
     * 表示対象idを設定します。
     */
    @Override
    protected void setInput(Long[] ids) {
      panel.load(ids);
    }

    /**
     * LOCK。
     */
    @Override
    protected Boolean getOutput() {
      return panel.save();
    }
  }
  private static final Log log = LogFactory.getLog(CarfareSettingEditor.class);
  // ////////////////////////////////////////////////////////////////////////////////

  // ////////////////////////////////////////////////////////////////////////////////
  // ////////////////////////////////////////////////////////////////////////////////
  /** 商品情報 */
  protected MultiGoodsPriceModel carfareData;

  // ////////////////////////////////////////////////////////////////////////////////
  @FieldMarker
  public Button dateButton;
  /**
   * Bound by name from the "grid" Bind in the constructor, so it is only usable once the controls
   * exist, from initControls onwards.
   */
  @FieldMarker
  public GridControl2 grid;

  // ////////////////////////////////////////////////////////////////////////////////
  /**
   * 商品運賃設定パネルを初期化します。<br>
   */
  public CarfareSettingEditor() {
    // The strings "grid" and "dateButton" name this class's fields, and "selectDate" and "setAll"
    // name its annotated handler methods, so renaming either side breaks the link; the date button
    // starts blank and gets its text in load.
    Item2 gridItem = new TextItem(null, "標準運賃設定",
        new VerticalAttachments(
            null, new Bind("grid", GridControl2.class),
            new RightAligned(
                new ItemGroup(new Item2[] {
                    new UDButton("dateButton", "", "selectDate"),
                    new UDButton(null, "全運賃設定", "setAll")}))));
    panelItem = new ControllerItem(this, gridItem);
  }

  // ////////////////////////////////////////////////////////////////////////////////
  /**
   * 画面の初期化
   */
  @Override
  protected void initControls() {
    // All three columns are anonymous instances that read carfareData, so rows only show data once
    // load has built the model.
    grid.setColumns(new Column[] {dateColumn, goodsColumn, carfareColumn});
  }

  // ////////////////////////////////////////////////////////////////////////////////
  /**
   * 表示対象idを設定します。
   * 
   * @param gids
   */
  protected void load(Long[] gids) {

    // Replaces any earlier model, so edits made before a second load are dropped; the button shows
    // the model's current date and the grid gets one row per model entry.
    carfareData = new MultiGoodsPriceModel(db, gids, PriceKind.Carfare);
    dateButton.setText(carfareData.getDate().toString());

    grid.setRowCount(carfareData.size());
  }

  // ////////////////////////////////////////////////////////////////////////////////
  /**
   * 運賃適用開始日を選択する
   * 
   * @param e
   */
  @MethodAnnotation
  public void selectDate(SelectionEvent e) {

    // A null result means the picker was cancelled and the model's date is left as it was.
    EDate newDate = DatePicker.pick(getShell(), DatePickerMode.DONTCARE);
    if (newDate == null) {
      return;/* cancel */
    }
    carfareData.setDate(newDate);
    dateButton.setText(newDate.toString());
  }

  // ////////////////////////////////////////////////////////////////////////////////
  /**
   * 運賃一括設定
   * 
   * @param e
   */
  @MethodAnnotation
  public void setAll(SelectionEvent e) {

    // Closes any open cell editor before the bulk change, so no edit in progress remains open over
    // rows that are about to be overwritten.
    grid.closeEditor();// 入力をキャンセルする

    IntInputDialog d = new IntInputDialog(getShell(), "全運賃");
    Integer i = d.open();
    // Null means the input dialog was cancelled.
    if (i == null) {
      return;
    }

    // Negative amounts return without changing anything, while zero passes and is applied to every
    // row.
    if (i < 0) {
      return; // TODO 運賃ゼロは有り得るか？
    }

    // One GsPrice object is created and handed to every row, for example an entry of 500 gives
    // each row the same price object holding 500.
    GsPrice p = new GsPrice(i);
    for (int r = 0; r < carfareData.size(); r++) {
      carfareData.get(r).setPrice(p);
    }
    // Redraw is needed because the grid only shows the new prices when it repaints.
    grid.redraw();
  }

  // ////////////////////////////////////////////////////////////////////////////////
  // 表定義 ///////////////////////////////////////////////////////////////////////////
  private final void placeholder() {
  }

  // ////////////////////////////////////////////////////////////////////////////////
  /** 最終適用日付のカラム */
  private Column dateColumn = new Column("最終日付", "1111/11/11*") {
    /**
     * 日付を返します。<br>
     */
    public String getCellText(int r) {
      // Text comes straight from the row's date label in the model.
      return carfareData.get(r).getDateLabel();
    }
  };

  /** 商品のカラム */
  private Column goodsColumn = new Column("商品", null) {
    @Override
    public boolean isEditable() {
      // The goods name is read-only; only the carfare column gets a cell editor.
      return false;
    }

    /**
     * 商品名を返します。<br>
     */
    public String getCellText(int r) {
      Goods.GoodsStore gs = db.getStore(Goods.class);
      return carfareData.get(r).getGoods().getFullName();
    }
  };

  /** 運賃のカラム */
  private Column carfareColumn = new Column("運賃", "01234567890") {
    public int getAlignment(int r) {
      return 2;
    }

    @Override
    public String getCellText(final int r) {
      // Shows the row's current price from the model, so bulk and cell edits appear after a
      // redraw.
      return carfareData.get(r).getPrice().toString();
    }

    @Override
    public CellEditor createEditor(final int row) {
      // Each editor is tied to the row it was created for, reading the start value from that row
      // and writing the result back to it.
      return new IntegerCellEditor() {
        public int getValue() {
          return carfareData.get(row).getPrice().intValue();
        }

        @Override
        public boolean applyValue(int newVal) {
          // Always returns true, so validate never rejects a value entered in this column.
          carfareData.get(row).setPrice(new GsPrice(Integer.valueOf(newVal)));
          return true;
        }
      };
    }
  };

  // ////////////////////////////////////////////////////////////////////////////////
  // セルエディタ /////////////////////////////////////////////////////////////////////

  public abstract class IntegerCellEditor
      extends CustomTextEditor {
    /**
     * Template for integer cells: getValue seeds the text control when editing starts and
     * applyValue stores the entered number, returning false to refuse it.
     */
    protected abstract int getValue();

    protected abstract boolean applyValue(int newValue);

    @Override
    public void beginEdit(int r, int c) {
      // The cast holds because the constructor asks the base editor for an EditBase control; the
      // value is set before super.beginEdit so the editor opens already showing it.
      EditBase e = (EditBase) customText;
      e.setInt(getValue());
      super.beginEdit(r, c);
    }

    protected IntegerCellEditor() {
      super(EditBase.class, null);
    }

    public boolean validate() {
      // An unmodified cell passes without calling applyValue, so simply opening and leaving a cell
      // does not rewrite the price.
      if (!isModified())
        return true;
      EditBase et = (EditBase) customText;
      if (applyValue(et.getInt()) == false)
        return false;
      // Clearing the modified flag after a successful apply stops a second validate from applying
      // the same number again; the row is redrawn to show the stored value.
      et.clearModified();
      grid.redrawRow(editingRow);
      return true;
    }

  }

  // ////////////////////////////////////////////////////////////////////////////////
  // LOCK ////////////////////////////////////////////////////////////////////////////
  /**
   * LOCK。
   */
  protected Boolean save() {
    if (log.isTraceEnabled()) {
      log.trace("getOutput");
    }
    // A non-null title from the model is shown as a yes/no question; a null title skips the
    // question and writes directly.
    String title = carfareData.getTitle();
    if (title != null) {
      // キャンセルの場合
      boolean yes = SwtUtils.askRetry(getShell(), title);
      if (!yes) {
        // Declining returns null without writing, leaving the model's edits unsaved.
        return null;
      }
    }
    carfareData.write();
    if (log.isTraceEnabled()) {
      log.trace("end getOutput");
    }
    return true;
  } // END LOCK
}
