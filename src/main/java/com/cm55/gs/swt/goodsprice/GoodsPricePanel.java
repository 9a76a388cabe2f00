/*
 * Shows the prices of one goods record as a grid in which each row of a PriceEditModel takes two
 * grid rows. The even row shows the taxed total and the odd row shows the price without tax. Each
 * refreshView rebuilds the model from the record, and resetRows sizes the grid to twice the
 * model's row count and resets the buttons. In editor mode the add and remove buttons change dates
 * through the model, and each KindColumn's cell editor writes prices into the model's cells.
 * Nothing reaches the record until buildResult calls model.write. The column callbacks dereference
 * model without a null check, so they rely on the row count being zero whenever model is null.
 */
package com.cm55.gs.swt.goodsprice;

import com.cm55.gs.bl.pricing.PriceEditModel;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.PriceValue;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.gs.swt.lock.date.DatePicker.DatePickerMode;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl.CellEditor;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.CustomTextEditor;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextInput;
import com.cm55.ui.UDButton;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 商品単体の価格表。
 * 価格の適用開始日ごとに２行を使い、上の行が税込価格、下の行が本体価格（端数行）である。
 * 列は価格種別。端数販売しない商品では、販売価格の端数行は編集できない（各列のcanEdit）。
 * 編集モード（商品編集）でのみ日付の追加・削除と価格の編集ができ、値はbuildResultで書き込まれる。
 */
public class GoodsPricePanel extends RecordPanel<Goods> {

  /**
   * Used only to trace committed price edits.
   */
  private static final Logger log = LogFactory2.getLogger(GoodsPricePanel.class);

  /**
   * These fields are filled by name from the Bind and button names given in createItem.
   */
  @FieldMarker public GridControl2 priceGrid;
  @FieldMarker public Button hidePastCheck;
  /**
   * The add and remove buttons exist only in editor mode, and every direct use of them is guarded
   * by editorMode.
   */
  @FieldMarker public Button addButton;
  @FieldMarker public Button removeButton;

  /** 価格編集モデル。商品が無ければnull */
  protected PriceEditModel model;

  /** 過去の価格を隠すか */
  protected boolean hidePast;

  /** editorModeなら日付の追加・削除と価格の編集ができる */
  public GoodsPricePanel(boolean editorMode) {
    super(Goods.class, editorMode);
  }

  /**
   * 表示を本日有効な価格とそれ以降の予定に限る（過去を隠す）。
   */
  public GoodsPricePanel setViewOnly(boolean value) {
    // Only stores the flag, so call it before the record is set. setupColumns copies the flag to
    // the checkbox, and refreshView passes it to each new model.
    this.hidePast = value;
    return this;
  }

  /** パネルのアイテムを作成する */
  public Item2 createItem() {
    // The first string of each button is the field it binds to and the third is the annotated
    // handler method below. View mode gets only the hide-past checkbox.
    Item2 buttons = !editorMode ?
      new ItemGroup(new Item2[] { new CommandButton("hidePastCheck", "過去を隠す", "hidePastChanged") }) :
      new ItemGroup(new Item2[] {
        new CommandButton("hidePastCheck", "過去を隠す", "hidePastChanged"),
        new UDButton("addButton", "日付追加", "addRow"),
        new UDButton("removeButton", "日付削除", "removeRow")
      });
    panelItem = new ControllerItem(this, new VerticalAttachments(
      null, new Bind("priceGrid", GridControl2.class), buttons));
    return panelItem;
  }

  @Override
  protected void setupColumns() {
    hidePastCheck.setSelection(hidePast);
    // Column order is the date, then six price kinds, then the profit rate.
    priceGrid.setColumns(new Column[] {
      dateColumn,
      new MakerPriceColumn(this, PriceKind.Maker, PriceKind.Maker.desc),
      new DisplayPriceColumn(this, PriceKind.Display, PriceKind.Display.desc),
      new SellingPriceColumn(this, PriceKind.Selling, PriceKind.Selling.desc),
      new DiscountPriceColumn(this, PriceKind.Discount, PriceKind.Discount.desc),
      new StdPurchasePriceColumn(this, PriceKind.StdPurchase, PriceKind.StdPurchase.desc),
      new CarfareColumn(this, PriceKind.Carfare, PriceKind.Carfare.desc),
      profitColumn
    });
    // Selection drives whether the remove button is enabled.
    priceGrid.addNamedListener(GridEvents.GridSelectionEvent.class, this, "rowSelection");
    // No row is selected yet, so removal starts disabled.
    if (editorMode) removeButton.setEnabled(false);
  }

  /** 商品を設定する。nullなら表をクリアする */
  public void setGoods(Goods goods) {
    setRecord(goods);
  }

  @Override
  protected void refreshView() {
    // With no record the model is dropped, and resetRows then sets zero rows.
    if (record == null) {
      model = null;
    } else {
      model = new PriceEditModel(record);
      // The model is rebuilt on every refresh, so the hide-past flag must be applied to each new
      // instance.
      model.setHidePast(hidePast);
    }
    resetRows();
  }

  private void resetRows() {
    // There are two grid rows per date; for example, 3 model rows give 6 grid rows.
    priceGrid.setRowCount(model == null ? 0 : model.rowCount() * 2);
    priceGrid.redraw();
    if (editorMode) {
      addButton.setEnabled(model != null);
      // A new row count invalidates the old selection, so removal stays off until the next
      // selection event.
      removeButton.setEnabled(false);
    }
  }

  /** 端数行（本体価格の行）か */
  public boolean isFractionRow(int row) {
    // Odd rows are the without-tax rows; for example, grid row 5 is the fraction row of model row
    // 2.
    return row % 2 == 1;
  }

  @MethodAnnotation
  public void hidePastChanged(SelectionEvent e) {
    // The checkbox is read even with no goods shown, so the choice carries over to the next
    // refreshView.
    hidePast = hidePastCheck.getSelection();
    if (model == null) return;
    model.setHidePast(hidePast);
    // Hiding or showing past dates can change the number of model rows, so the grid is resized.
    resetRows();
  }

  @MethodAnnotation
  public void rowSelection(GridEvents.GridSelectionEvent e) {
    if (!editorMode || model == null) return;
    // Only rows from today on can be removed.
    removeButton.setEnabled(e.row >= 0 && model.rowAt(e.row / 2).getDate().compareTo(new EDate()) >= 0);
  }

  @MethodAnnotation
  public void addRow(SelectionEvent e) {
    if (model == null) return;
    // The picker returns null when cancelled.
    EDate date = DatePicker.pick(getShell(), DatePickerMode.DONTCARE);
    if (date == null) return;
    if (date.compareTo(new EDate()) < 0) {
      SwtUtils.showNotice(getShell(), "過去の日付は追加できません");
      return;
    }
    // A negative index means the model rejected the date as already present. Otherwise it is the
    // new model row, whose taxed row is grid row index * 2.
    int index = model.addRow(date);
    if (index < 0) {
      SwtUtils.showNotice(getShell(), "その日付は既にあります");
      return;
    }
    resetRows();
    // Selects the taxed row of the new date, in column 0.
    priceGrid.setSelection(index * 2, 0);
  }

  @MethodAnnotation
  public void removeRow(SelectionEvent e) {
    int row = priceGrid.getSelectedRow();
    if (model == null || row < 0) return;
    // Repeats the today-or-later rule from rowSelection, so a past date is not removed even if the
    // button state is stale.
    if (model.rowAt(row / 2).getDate().compareTo(new EDate()) < 0) return;
    if (!SwtUtils.askRetry(getShell(), model.rowAt(row / 2).getDate() + " の価格を削除しますか？")) return;
    // resetRows afterwards also disables the remove button until a new selection.
    model.removeRow(row / 2);
    resetRows();
  }

  /**
   * 編集結果を書き込む。編集モードでなければ何もしない。
   */
  @Override
  public RecordResult buildResult() {
    if (model != null && editorMode) {
      // 開いているセルの入力を取り込んでから書き込む
      if (priceGrid.canCloseEditor()) priceGrid.closeEditor();
      model.write();
    }
    // The record id is returned even in view mode, and it is null when no goods are set.
    return new ExistingRecordResult(record == null ? null : record.f_id);
  }

  /** 日付の列 */
  private Column dateColumn = new Column("適用開始日", "9999/99/99(税抜)") {
    @Override
    protected boolean isEditable() {
      return false;
    }
    @Override
    protected String getCellText(int row) {
      // The fraction row shows only a without-tax marker, so each date appears once per pair.
      if (isFractionRow(row)) return "　(税抜)";
      return model.rowAt(row / 2).getDate().toString();
    }
  };

  /** 粗利率の列。税込の行にだけ表示する */
  private Column profitColumn = new Column("粗利率", "100.0%") {
    @Override
    protected boolean isEditable() {
      return false;
    }
    @Override
    protected int getAlignment(int row) {
      return SWT.RIGHT;
    }
    @Override
    protected String getCellText(int row) {
      if (isFractionRow(row)) return "";
      // Shown only on taxed rows; for example, a rate of 25.04 prints as "25.0%".
      return String.format("%.1f%%", model.grossProfitRate(row / 2));
    }
  };

  /**
   * 価格種別の列。その日付に設定された価格だけを表示し、セルエディタで変更する。
   */
  public class KindColumn extends GridControl.Column {

    /**
     * Selects which cell of each model row this column reads and edits.
     */
    protected final PriceKind priceKind;

    public KindColumn(PriceKind priceKind, String name) {
      super(name, "999,999.99");
      this.priceKind = priceKind;
    }

    /** 行が編集できるか */
    protected boolean canEdit(int row) {
      // Subclasses can return false to lock a row, in which case createEditor gives no editor.
      return true;
    }

    @Override
    protected int getAlignment(int row) {
      return SWT.RIGHT;
    }

    @Override
    protected String getCellText(int row) {
      PriceEditModel.PriceRow priceRow = model.rowAt(row / 2);
      // The cell is blank when this date has no price of this kind.
      if (!priceRow.hasPrice(priceKind)) return "";
      PriceValue value = priceRow.cellFor(priceKind).getValue();
      // The taxed row shows the total, and the fraction row shows the price without tax.
      return isFractionRow(row) ? value.getPrice().toString() : value.getTotal().toString();
    }

    @Override
    protected CellEditor createEditor(final int row) {
      // A null editor leaves the cell read-only.
      if (!editorMode || !canEdit(row)) return null;
      return new CustomTextEditor(TextInput.class, null) {
        @Override
        protected void onBeginEdit(int r, int c) {
          // The edit starts from the displayed text, including any thousands separators that
          // onCommit strips.
          setText(getCellText(row));
        }
        @Override
        protected void onCommit(int r, int c) {
          // For example, " 1,980 " becomes "1980".
          String text = getText().trim().replace(",", "");
          GsPrice price;
          try {
            // Blank input counts as zero. Unparsable input beeps and returns, leaving the cell
            // unchanged.
            price = new GsPrice(text.length() == 0 ? "0" : text);
          } catch (NumberFormatException ex) {
            SwtUtils.beep(getShell());
            return;
          }
          if (log.isTraceEnabled()) log.trace("price " + priceKind + " " + row + " " + price);
          // The taxed row takes the total, and the cell keeps the price without tax.
          model.rowAt(row / 2).cellFor(priceKind).setPrice(!isFractionRow(row), price);
          // The whole grid is redrawn rather than one cell, so every column reading the changed
          // cell is repainted.
          priceGrid.redraw();
        }
      };
    }
  }
}
