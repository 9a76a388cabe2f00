/*
 * Sets the sales prices of many goods in one grid, with one row per goods and columns for code,
 * name, maker, display, selling and discount prices, error mark, cost, margin, margin rate and a
 * future-change mark. The dialog passes goods ids to load, which builds a GoodsPriceTable; every
 * column, the date button, the bulk margin-rate button and the price-copy button read or change
 * that table, and each change ends in a grid redraw. The tax radio buttons only change how prices
 * are formatted when cells are drawn. Selecting a row notifies the goods store so the info panel
 * can follow it, and save confirms with the user and reports goods whose prices could not be
 * written.
 */
package com.cm55.gs.swt.goodsprice;

import com.cm55.gs.bl.pricing.GoodsPriceTable;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.value.TaxedPrice;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.dialog.IntInputDialog;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.gs.swt.lock.date.DatePicker.DatePickerMode;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ChoiceVar;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.ui.RightAligned;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;

/**
 * 販売価格設定<br>
 * 全商品の販売価格を設定する。<br>
 * 
 */
public class SalesPriceEditor extends BasePanel {

  /**
   * Dialog wrapper: the input is an array of goods ids passed to load, and the output is whatever
   * save returns, null when the user declines and true otherwise.
   */
  public static class SalesPriceDialog extends BasePanel.InputResultDialog<SalesPriceEditor, Long[], Boolean> {
    /**
     * 売価設定ダイアログを初期化します。
     */
    public SalesPriceDialog(Control pc) {
      super(pc, "売価設定", new SalesPriceEditor());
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
  
  private static final Logger log = LogFactory2.getLogger(SalesPriceEditor.class);

  /**
   * Null until load runs, and read by every column, so rows can only be drawn after load.
   */
  private GoodsPriceTable salesPrices;
  
  /**
   * Index 0 formats prices without tax and any other index formats them with tax; initControls
   * selects index 1.
   */
  @FieldMarker public RowPanel taxRadios; // 税種別

  @FieldMarker public GridControl2 grid;

  // 商品情報画面を表示する
  private GoodsInfoPanel infoButton;
  
  /**
   * 商品の価格改変適用日付
   */
  @FieldMarker public Label2 salesDateLabel;
  
  /**
   * ソース
   */
  @FieldMarker public Combo copySrcCombo;

  @FieldMarker public Combo copyDstCombo;

  /**
   * The combo entries are built from this array in the same order, so a combo's selection index is
   * used directly as an index into it.
   */
  private static final PriceKind priceKinds[] = {
    PriceKind.Maker, PriceKind.Display, PriceKind.Selling, PriceKind.Discount
  };
 
  /**
   * 商品価格設定画面のヘルプページを返す
   */
  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/common/GoodsOperation.html#SalesPrice");
  }
  
  /////////////////////////////////////////////////////////////////////////////////
  public SalesPriceEditor() {
    // The info panel is a child panel whose item sits in the bottom row under the "情報" label.
    addChild(infoButton = new GoodsInfoPanel());
    Item2 infoItem = new TextItem(null, "情報", infoButton.createItem());
    
    // One display name per entry of priceKinds, taken from each kind's desc, in the same order.
    String kindNames[] = new ArrayConverter<PriceKind, String>(String.class) {
      @Override public String convert(PriceKind kind) { return kind.desc; }
    }.convertToArray(priceKinds);
    
    // The two combos are bound to the copySrcCombo and copyDstCombo fields, and the button calls
    // copySalesPrices by name.
    Item2 copyItem = new TextItem(null, "売価コピー",
        new HorizontalAttachments(
            null,
            new ItemGroup(
                new Item2[] {
                    new HorizontalAttachments(null, 
                        new ChoiceVar("copySrcCombo", kindNames, null),
                        new NamedLabel(null, "から")
                        ),
                    new HorizontalAttachments(null, 
                        new ChoiceVar("copyDstCombo", kindNames, null),
                        new NamedLabel(null, "へ")
                     ),
                }
            ),
            new UDButton(null, "コピー", "copySalesPrices")
        ));
    
    Item2 otherItem = new TextItem(null, "全粗利率",
        new UDButton(null, "全率設定", "setGrossProfitRate"));
    
    Item2 salesDateItem = new TextItem(null, "販売価格適用日付",
        new HorizontalAttachments(
            new UDButton(null, "選択", "salesDateSelection"),
            new NamedLabel("salesDateLabel", ""),
            null
        ));
    
    // The radio item calls taxChanged when the choice changes; the grid fills the middle, and the
    // legend line plus the row of info, copy, margin-rate and date controls sit below it.
    panelItem = new ControllerItem(
        this, 
        new VerticalAttachments(
            new RadioItem("taxRadios", new String[]{"税別", "税込"}, "taxChanged"),
            new Bind("grid", GridControl2.class),
            new ItemList(
                new Item2[]{
                    new LabelItem(null, "異常：×印は価格異常状態を示します。　　予定：※印は明日以降に何からの価格変更予定があります。"),
                    new HorizontalAttachments(
                        infoItem,
                        new HorizontalAttachments(null, 
                            new RightAligned(copyItem),
                            otherItem
                            ),
                        salesDateItem
                    )
                }
            )
        )
    );
  }

  ////////////////////////////////////////////////////////////////////////////////////
  @Override
  protected void initControls() {
    // デフォルト：税込
    taxRadios.select(1);
    
    String priceWidth = "1234567890";
    
    // Multi-select is turned on for the grid; gridSelection still uses only the event's single
    // row.
    grid.setMultiSelect(true);
    grid.setColumns(new Column[] {
        new NumberColumn("ｺｰﾄﾞ", "12345678") {
          protected Number getNumber(int r) {
            return salesPrices.getSlot(r).getGoods().gds_code;
          }
        },
        new Column("商品", null) {
          protected String getCellText(int r) {
            return salesPrices.getSlot(r).getGoods().getFullName(); 
          }
        },
        new PriceColumn("ﾒｰｶｰ", PriceKind.Maker),
        new PriceColumn("表示", PriceKind.Display),
        new PriceColumn("売上", PriceKind.Selling),
        new PriceColumn("値引", PriceKind.Discount),
        new TextColumn("異常", priceWidth) { 
          @Override protected String getCellText(int r) {
            // Shows × when the row's isPriceInverted is true, which matches the legend's meaning
            // of a price error.
            if (salesPrices.getSlot(r).isPriceInverted()) return "×"; else return "";
          }
        },
        new RightAlignedColumn("原価", priceWidth) {
          @Override protected String getCellText(int r) {
            TaxedPrice p = salesPrices.getSlot(r).getCost();
            // Cost follows the tax radio the same way as the price columns: index 0 shows the
            // amount without tax.
            if (taxRadios.getSelectionIndex() == 0) 
              return p.withoutTax().format();
            return p.withTax().format();
          }
        },
        new RightAlignedColumn("粗利", priceWidth) {
          @Override protected String getCellText(int r) {
            // Margin is shown as the slot returns it, with no switch on the tax radio.
            return salesPrices.getSlot(r).getMarginPrice().format();
          }
        },
        new RightAlignedColumn("粗利率", priceWidth) {
          @Override protected String getCellText(int r) {
            // The rate is an int printed as plain digits, with no percent sign.
            int rate = salesPrices.getSlot(r).getMarginRate();
            return ""+rate;
          }
        },
        new TextColumn("予定", "変更　") {
          protected String getCellText(int r) {
            // Shows ※ when the row's hasKnownGoods is true; the legend text calls this a change
            // planned from tomorrow on.
            if (salesPrices.getSlot(r).hasKnownGoods()) return "※"; else return "";
          }
        }
    });
    
    // The listener is named by method, so gridSelection must keep that name.
    grid.addListener(GridSelectionEvent.class, this, "gridSelection");
  }
  
  /**
   * One column per price kind, drawn from the row's price for that kind under the current tax
   * choice, in the alert colour when the slot marks that kind invalid.
   */
  private class PriceColumn extends RightAlignedColumn {
    private PriceColumn(String name, PriceKind pk) {
      super(name, "123456789012");
      this.kind = pk;
    }
    PriceKind kind;

    @Override protected String getCellText(int r) {
      TaxedPrice p = salesPrices.getSlot(r).getPrice(kind);
      if (taxRadios.getSelectionIndex() == 0) 
        return p.withoutTax().format();
      return p.withTax().format();
    }

    @Override protected Color getForeground(int r) {
      if (salesPrices.getSlot(r).isInvalid(kind))
        return ColorDefs.ALERT;
      // Null is returned for valid prices, leaving the grid's normal colour.
      return null;
    }

  }
  
  
  //////////////////////////////////////////////////////////////////////////////
  
  private final void placeholder() {}
  
  /**
   * 画面初期化時
   * @param gids
   */
  public void load(Long gids[]) {
    // Replaces any earlier table, so edits made before a second load are dropped; the label and
    // row count then follow the new table.
    salesPrices = new GoodsPriceTable(db, gids);
    
    // 表示の開始日を変更する
    salesDateLabel.setText(salesPrices.getDate().toString());
    
    // グリッドの行を設定する
    grid.setRowCount(salesPrices.size());
  }
  
  /**
   * Formats a row's price of one kind with the same tax rule as PriceColumn.
   */
  private String priceText(int r, PriceKind kind) {
    TaxedPrice p = salesPrices.getSlot(r).getPrice(kind);
    if (taxRadios.getSelectionIndex() == 0) return p.withoutTax().format();
    return p.withTax().format();
  }
  
  /**
   * 税の種別が変化
   */
  @MethodAnnotation
  public void taxChanged(SelectionEvent e) {
    // Only a redraw is needed, because every price cell reads the radio selection when it is
    // drawn.
    grid.redraw();
  }
  
  /**
   * 価格適用開始日付選択ボタン<br>
   */
  @MethodAnnotation
  public void salesDateSelection(SelectionEvent e) {
    // The picker opens on the table's current date, and a null result means cancel, which leaves
    // the date unchanged.
    EDate newDate = DatePicker.pick(getShell(), DatePickerMode.DONTCARE, salesPrices.getDate());
    if (newDate == null) return;
    salesPrices.setDate(newDate);
    // The label is re-read from the table after setDate rather than set from newDate, so it shows
    // whatever date the table actually kept.
    salesDateLabel.setText(salesPrices.getDate().toString());
    grid.redraw();
  }
  
  /**
   * 粗利率一括変更
   */
  @MethodAnnotation
  public void setGrossProfitRate(SelectionEvent e) {
    IntInputDialog d = new IntInputDialog(getShell(), "全商品に適用する粗利率");
    Integer i = d.open();
    if (i == null) return;
    // Only rates from 0 to 99 inclusive are applied; for example 100 or -1 returns silently with
    // nothing changed.
    if (i < 0 || i > 99) return;
    salesPrices.applyRate(i);
    grid.redraw();
  }
  
  /**
   * 価格コピー
   */
  @MethodAnnotation
  public void copySalesPrices(SelectionEvent e) {
    // どこから、どこにコピーする
    int srcIndex = copySrcCombo.getSelectionIndex();
    int dstIndex = copyDstCombo.getSelectionIndex();
    // Refused when either combo has no selection, which gives -1, or when both name the same kind,
    // since copying a kind onto itself is blocked.
    if (srcIndex < 0 || dstIndex < 0 || (srcIndex == dstIndex)) { 
      SwtUtils.showNotice(getShell(), "コピーできません");
      return;
    }
    PriceKind srcKind = priceKinds[srcIndex];
    PriceKind dstKind = priceKinds[dstIndex];
    // The confirmation names both kinds through their desc text, and the copy covers every goods
    // row in the table.
    boolean yes = SwtUtils.askRetry(getShell(), "全商品の" + srcKind.desc + "を、" + dstKind.desc  + "にコピーします");
    if (!yes) return;
    
    salesPrices.copyPrice(srcKind, dstKind);
    grid.redraw();
  }
  
  @MethodAnnotation
  public void gridSelection(GridSelectionEvent e) {
    // A negative row means no row is selected, and the event is then ignored.
    if (e.row < 0) return;
    // 情報パネルの商品を変更
    Goods g = salesPrices.getSlot(e.row).getGoods();
    // 情報更新
    Goods.GoodsStore gs = db.getStore(Goods.class);
    // The selected goods is announced through the goods store's change notification rather than by
    // calling the info panel directly.
    gs.fireChangedRecord(null, g);
  }
  
  /**
   * 書き込みを行う
   * @return
   */
  public Boolean save() {
    StringBuilder sb = new StringBuilder();
    // The effective-date line is added only when some price was modified, so an unmodified table
    // gets just the plain write question.
    if (salesPrices.isAnyModified()) 
      sb.append("販売価格の変更があります。この変更は "+salesPrices.getDate()+" から有効です。\n");
    boolean yes = SwtUtils.askRetry(getShell(), sb + "書き込みを行います。よろしいですか？");
    if (!yes) return null;
    // A positive count produces a notice saying how many goods kept their old prices because
    // another terminal held the lock, yet true is still returned.
    int errors = salesPrices.countSaveFailures();
    if (errors > 0) {
      SwtUtils.showProblem(getShell(),  "他の端末がロック中のため、" + errors  + " 件の商品の価格変更は行われませんでした。");
    }
    return true;
  }

}
