/*
 * Base class for processors that write goods data from the filtered rows of a goods list sheet
 * into the database. The constructor keeps the rows that the subclass's acceptsRow approves. It
 * also builds the required-column list, adding the tax-included or the tax-excluded selling price
 * column depending on the template. writeAll is the per-row entry point and calls the writers for
 * goods fields, order policy, prices, supplier code and image. Each writer is gated by the shared
 * OptionSet and reads the purchase and price dates, all of which must be set before a subclass's
 * loadGoods runs. exportToExcel writes the required columns of the filtered rows into a new
 * workbook.
 */
package com.cm55.gs.bl.supplier.xls;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsImage;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.maker.MakerBarcodes;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.value.GsValue;
import com.cm55.third.excel2.ExcelWriter;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.FileUtil;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

public abstract class GoodsProcessor extends SheetReader {

  private static final Logger log = LogFactory2.getLogger(GoodsProcessor.class);

  protected MakerBarcodes maker;
  protected boolean sellingIncIncluded;
  protected GsConsumptionTax consumptionTax;
  protected EDate processDate;
  protected CellValueReader<?>[] requiredColumns;

  /** モードによる行のフィルタリング */
  protected abstract boolean acceptsRow(GoodsList.Row detail);
  
  
  GoodsProcessor(GoodsList goodsSheet) {
    super(goodsSheet);

    this.maker = MakerBarcodes.getInstance(session);

    // フィルタリングによる行
    ArrayList<SheetRow> rowList = new ArrayList<>();
    for (int i = 0; i < goodsSheet.getRowCount(); i++) {
      GoodsList.Row detail = goodsSheet.getRow(i);
      // acceptsRow is called during construction, before subclass field initializers have run.
      if (!acceptsRow(detail)) continue;
      rowList.add(new SheetRow(detail));
    }
    super.rows = rowList.toArray(new SheetRow[0]);
    // This check is active only with assertions enabled; otherwise an empty row array passes
    // through.
    assert rows.length > 0;

    this.consumptionTax = GsConsumptionTax.getInstance(session);
    this.processDate = new EDate();

    // 必須列
    ArrayList<CellValueReader<?>> cols = new ArrayList<>(Arrays.asList(janCodeColumn, goodsNameColumn, goodsYomiColumn, itemsPerBoardColumn, itemsPerCaseColumn,
      stdPurchasePriceExcColumn, supplierCodeColumn));

    // 売価が外税か内税かを調べる
    Template template = goodsSheet.getTemplate();
    // When the template has a SELLING_PRICE_INC column, the tax-included selling price becomes
    // required; otherwise the tax-excluded one does.
    sellingIncIncluded = template.findColumn(ColumnType.SELLING_PRICE_INC) != null;
    if (sellingIncIncluded) cols.add(sellingPriceIncColumn);
    else cols.add(sellingPriceExcColumn);

    // This order also sets the header and column order in exportToExcel.
    requiredColumns = cols.toArray(new CellValueReader[0]);
  }

  /** 仕入れ発生日 */
  private EDate purchaseDate = new EDate();
  public void setPurchaseDate(EDate p) { purchaseDate = p; }
  public EDate getPurchaseDate() { return purchaseDate; }
  
  
  /** 価格発生日  */
  private EDate priceDate = new EDate();
  public void setPriceDate(EDate p) { priceDate = p; }
  public EDate getPriceDate() { return priceDate; } 
  
  /**
   * By default every ColumnOption is selected, so a caller must replace this to write fewer
   * columns.
   */
  private OptionSet options = new OptionSet(true);
  public void setOptions(OptionSet op) { this.options = op; }

  /**
   * Set of selected column options. The count methods intersect the selection with a fixed group.
   * For example, new OptionSet(GOODS_NAME, PURCHASE_PRICE, SELLING_PRICE) gives
   * countPurchaseOptions 1 and countPriceOptions 1.
   */
  public static class OptionSet {
    private static final EnumSet<ColumnOption> purchaseOptions = EnumSet.of(ColumnOption.PURCHASE_PRICE); // 仕入れ価格
    private static final EnumSet<ColumnOption> priceOptions = EnumSet.of(ColumnOption.MAKER_PRICE, ColumnOption.DISPLAY_PRICE, ColumnOption.SELLING_PRICE, ColumnOption.DISCOUNT_PRICE);

    final EnumSet<ColumnOption> selected;
    public OptionSet() { this(false); }
    public OptionSet(boolean on) {
      if (on) selected=EnumSet.allOf(ColumnOption.class); else selected=EnumSet.noneOf(ColumnOption.class);
    }
    public OptionSet(ColumnOption...opts) {
      selected = EnumSet.noneOf(ColumnOption.class);
      for (ColumnOption opt:opts) selected.add(opt);
    }
    public void add(ColumnOption opt) { selected.add(opt); }
    public boolean contains(ColumnOption opt) {
      return selected.contains(opt);
    }
    /** 選択された仕入れ価格項目の個数 */
    public int countPurchaseOptions() {
      // The selection is cloned so that retainAll does not shrink the selection itself.
      EnumSet<ColumnOption> r = selected.clone(); // 選択項目のセットのクローンに対し
      r.retainAll(purchaseOptions); // 仕入れ価格に関連する項目だけを残し
      return r.size(); // その数を数える
    }
    /** 選択された価格項目の個数 */
    public int countPriceOptions() {
      EnumSet<ColumnOption> r = selected.clone(); // 選択項目のセットのクローンに対し
      r.retainAll(priceOptions); // 価格に関連する項目だけを残す
      return r.size(); // その数を数える
    }
  }
  
  /** 商品に対し、各項目を全て書込む */
  protected void writeAll(ProgressTracker root, SheetRow row, Goods goods) {

    if (root == null) root = new ProgressTracker();
    // Five child steps, one for each writer called below.
    ProgressTracker c = root.createChild(null, 5);

    // 商品一般情報
    writeGoods(c.createChild("商品書込み", 1), row, goods);
    
    // 発注ポリシー
    writeOrderPolicy(c.createChild("発注ポリシー書込み", 1), row, goods);
    
    // 価格
    writePrices(c.createChild("価格書込み", 1), row, goods);

    writeSupplierCode(c.createChild("仕入先情報書込み", 1), row, goods);
    
    // 商品画像
    writeImage(c.createChild("商品画像書き込み", 1), row, goods);

    root.done();
  }
  
  protected Goods writeGoods(ProgressTracker root, SheetRow row, Goods goods) {

    if (root == null) root = new ProgressTracker();

    // Seven steps: six option checks plus the final write.
    ProgressTracker c = root.createChild(null, 7);
    
    if (log.isTraceEnabled()) log.trace("writeGoods");

    // 商品名
    if (options.contains(ColumnOption.GOODS_NAME)) {
      String v = goodsNameColumn.convert(row);
      // An empty or unconvertible cell leaves the existing name unchanged instead of clearing it,
      // and the same holds for the fields below.
      if (v != null) {
        if (log.isTraceEnabled()) log.trace(" writing name " + v);
        goods.gds_name = v;
      }
    }
    c.inc();

    // 商品読み
    if (options.contains(ColumnOption.GOODS_YOMI)) {
      String v = goodsYomiColumn.convert(row);
      if (v != null) {
        if (log.isTraceEnabled()) log.trace(" writing yomi " + v);
        goods.setYomi(v);
      }
    }
    c.inc();

    // メーカー
    if (options.contains(ColumnOption.MAKER)) {
      // The maker is looked up from the JAN column value of the row.
      String janCode = janCodeColumn.convert(row);
      if (log.isTraceEnabled()) log.trace(" writing maker-id");
      goods.gds_maker_id = maker.findMakerId(janCode);
    }
    c.inc();

    // ケース入数
    if (options.contains(ColumnOption.PER_CASE)) {
      Integer v = itemsPerCaseColumn.convert(row);
      if (v != null) {
        if (log.isTraceEnabled()) log.trace(" writing qty_per_case " + v);
        goods.gds_qty_per_case = v;
      }
    }
    c.inc();

    // ボール入数
    if (options.contains(ColumnOption.PER_BOARD)) {
      Integer v = itemsPerBoardColumn.convert(row);
      if (v != null) {
        if (log.isTraceEnabled()) log.trace(" writing qty_per_board " + v);
        goods.gds_qty_per_board = v;
      }
    }
    c.inc();

    // 商品に仕入先を設定
    if (options.contains(ColumnOption.SUPPLIER)) {
      // Every row gets the single supplier of the sheet's template.
      goods.gds_main_supplier_id = template.getSupplier().f_id;
      if (log.isTraceEnabled()) log.trace(" writing supplier ");
    }
    c.inc();
    
    // 商品書込み
    if (log.isTraceEnabled()) log.trace("writing goods " + goods);
    // The goods record is saved here, before the order policy, price, supplier code and image
    // writers, which all key their records by goods.f_id.
    goods.write(null);
    c.inc();

    root.done();

    return goods;
  }
  
  /**
   * 商品に紐づく発注ポリシーを書き込む。
   * @param row Excelの行データ
   * @param goods 商品
   */
  protected void writeOrderPolicy(ProgressTracker root, SheetRow row, Goods goods) {
    
    if (root == null) root = new ProgressTracker();
    ProgressTracker c = root.createChild(null, 4);
    
    // 発注ポリシーー項目が無いか、発注単位が登録されていなければ何もしない
    boolean noPolicy = !options.contains(ColumnOption.ORDER_UNIT) || itemOrderUnitColumn.convert(row)==null;
    if (noPolicy) return;
    c.inc();
    
    // 発注ポリシーレコードを作成する
    OrderPolicy.OrderPolicyStore store = session.getStore(OrderPolicy.class);
    // An existing policy for the goods is updated; otherwise a new one is created and linked to
    // the goods id.
    OrderPolicy policy = store.findByGoods(goods.f_id);
    if (policy == null) {
      policy = store.newRecord();
      policy.gop_goods_id = goods.f_id;
    }
    c.inc();

    // 発注単位が設定されていれば
    if (options.contains(ColumnOption.ORDER_UNIT)) {
      Integer v = itemOrderUnitColumn.convert(row);
      if (v != null) {
        if (log.isTraceEnabled()) log.trace(" writing order_unit " + v);
        policy.gop_order_unit = new GsQuantity(v);
      }
    }
    c.inc();

    // 発注ポリシーを書き込む
    policy.write(null);
    c.inc();

    root.done();
  }
    
  /**
   * 商品に紐づく価格レコードを書き込む。
   * @param row Excelの一行
   * @param goods 商品
   */
  protected void writePrices(ProgressTracker root, SheetRow row, Goods goods) {
    
    if (root == null) root = new ProgressTracker();
    ProgressTracker c = root.createChild(null, 5);

    // 仕入価格
    PriceSlot.PriceSlotDao store = session.getStore(PriceSlot.class);
    if (options.contains(ColumnOption.PURCHASE_PRICE)) {
      GsPrice price = stdPurchasePriceExcColumn.convert(row);
      if (price != null) {
        if (log.isTraceEnabled()) log.trace(" writing StdPurchase ");
        // The last argument is false, so the purchase price is stored in its tax-excluded form,
        // dated purchaseDate.
        store.historyOf(goods.f_id, PriceSlot.PriceKind.StdPurchase).forcePrice(purchaseDate, price, false);
      }
    }
    c.inc();

    // メーカー建値
    if (options.contains(ColumnOption.MAKER_PRICE)) {
      if (log.isTraceEnabled()) log.trace("writing maker price");
      writePrice(row, goods, PriceSlot.PriceKind.Maker, makerPriceExcColumn, makerPriceIncColumn, priceDate);
    }
    c.inc();
    
    // 表示価格
    if (options.contains(ColumnOption.DISPLAY_PRICE)) {
      if (log.isTraceEnabled()) log.trace("writing display price");
      writePrice(row, goods, PriceSlot.PriceKind.Display, displayPriceExcColumn, displayPriceIncColumn, priceDate);
    }
    c.inc();

    // 売価
    if (options.contains(ColumnOption.SELLING_PRICE)) {
      if (log.isTraceEnabled()) log.trace("writing selling price");
      writePrice(row, goods, PriceSlot.PriceKind.Selling, sellingPriceExcColumn, sellingPriceIncColumn, priceDate);
    }
    c.inc();

    // 値引き価格
    if (options.contains(ColumnOption.DISCOUNT_PRICE)) {
      if (log.isTraceEnabled()) log.trace("writing discount price");
      writePrice(row, goods, PriceSlot.PriceKind.Discount, discountPriceExcColumn, discountPriceIncColumn, priceDate);
    }
    c.inc();

    root.done();
  }
  
  /**
   * Writes one price kind from its tax-excluded or tax-included column. The boolean passed to
   * forcePrice is true only for the included column. For example, an empty Exc cell with a filled
   * Inc cell stores the Inc value with true.
   */
  private void writePrice(SheetRow row, Goods goods, PriceSlot.PriceKind kind, CellValueReader.PriceReader ext, CellValueReader.PriceReader inc, EDate newPriceDate) {
    GsPrice extPrice = ext.convert(row), incPrice = inc.convert(row);
    if (extPrice == null && incPrice == null) return;
    // A row may fill at most one of the two columns. With assertions off and both filled, the
    // tax-excluded value wins because it is checked first.
    assert extPrice == null || incPrice == null;
    PriceSlot.PriceSlotDao dao = session.getStore(PriceSlot.class);
    PriceSlot.PriceHistory history = dao.historyOf(goods.f_id, kind);
    if (extPrice != null) history.forcePrice(newPriceDate, extPrice, false);
    else {
      assert incPrice != null;
      history.forcePrice(newPriceDate, incPrice, true);
    }
  }

  
  /**
   * 税込価格の項目の中に端数があるかどうか
   */
  protected boolean hasFracSelling(SheetRow row) {
    if (options.contains(ColumnOption.MAKER_PRICE)) {
      GsPrice price = makerPriceIncColumn.convert(row);
      if (price != null && price.hasFraction()) return true;
    }
    if (options.contains(ColumnOption.DISPLAY_PRICE)) {
      GsPrice price = displayPriceIncColumn.convert(row);
      if (price != null && price.hasFraction()) return true;
    }
    if (options.contains(ColumnOption.SELLING_PRICE)) {
      GsPrice price = sellingPriceIncColumn.convert(row);
      if (price != null && price.hasFraction()) return true;
    }
    if (options.contains(ColumnOption.DISCOUNT_PRICE)) {
      GsPrice price = discountPriceIncColumn.convert(row);
      if (price != null && price.hasFraction()) return true;
    }
    return false;
  }
  
  protected void writeSupplierCode(ProgressTracker root, SheetRow row, Goods goods) {
    if (root == null) root = new ProgressTracker();
    if (!options.contains(ColumnOption.SUPPLIER_CODE)) return;
    String code = supplierCodeColumn.convert(row);
    // An empty supplier code cell leaves any stored code unchanged.
    if (code == null) return;
    
    Long supplierId = template.getSupplier().f_id;
    PurchasePrice.PurchasePriceStore store = session.getStore(PurchasePrice.class);
    // Any existing record for this supplier and goods pair is reused, so a repeat run rewrites the
    // code instead of adding a record.
    PurchasePrice e = store.getRecordWhere(
      "pcp_supplier_id=" + supplierId + " and pcp_goods_id=" + goods.f_id);
    if (e == null) {
      e = store.newRecord();
      e.pcp_supplier_id = supplierId;
      e.pcp_goods_id = goods.f_id;
    }
    e.pcp_goods_code = code;
    e.write(null);
    root.done();
  }

  
  /**
   * 商品画像を記録する
   * @param row Excelの行
   * @param goods 商品
   */
  protected void writeImage(ProgressTracker root, SheetRow row, Goods goods) {
    if (root == null) root = new ProgressTracker();
    
    // 画像項目が無い、画像パスが書いていない、画像ファイルパスの指すところにファイルが無い、
    // 画像データが読み取れない場合は何もしない
    if (!options.contains(ColumnOption.GOODS_IMAGE)) return;
    
    String imagePath = imagePathColumn.convert(row);
    if (imagePath==null) return;
    
    if (log.isTraceEnabled()) log.trace("imagePath " + imagePath);
    
    // 相対パスを、Excelのあるディレクトリ配下の相対パスだと考える
    File imageFile = row.getGoodsList().getFile();
    imageFile = new File(imageFile.getParentFile(), imagePath);

    if (!imageFile.exists()) return;

    // 画像ファイルをMaxサイズをつけて読み取る。失敗したらnull
    byte[] data;
    try {
      // Reads at most 300000 bytes. An IOException or a null result both return early and leave
      // any stored image unchanged.
      data = FileUtil.readBytes(imageFile, 300000);
    } catch (IOException e) {
      return;
    }
    if (data==null) return;

    // 既存の商品画像レコードがあればそれを使う
    GoodsImage.GoodsImageStore store = session.getStore(GoodsImage.class);
    GoodsImage image = store.findByGoodsId(goods.f_id);
    if (image == null) {
      image = store.newRecord();
      image.goi_goods_id = goods.f_id;
    }
    image.goi_image_data = data;
    // 画像を書き込む
    image.write(null);
    root.done();
  }  

  /**
   * Excelファイルにエクスポートする
   */
  public void exportToExcel(File file) throws IOException {
    if (log.isTraceEnabled()) log.trace("exportToExcel");
    
    // The converter returns toExcelValue() for GsValue instances and null for anything else.
    ExcelWriter wb = new ExcelWriter(new ExcelWriter.ValueConverter() {
      public Object convert(Object value) {
        if (value instanceof GsValue) return ((GsValue)value).toExcelValue();
        return null;
      }
    });
    
    wb.createSheet("新規登録リスト");

    HSSFCellStyle titleStyle = wb.createStyle(1);

    int row = 0, col;
    // 通常モードではヘッダのエクスポート
    if (true) {
      col=0;
      for (CellValueReader<?> proc:requiredColumns) {
        wb.setCell(row, col, titleStyle, proc.getFunc().desc);
        col++;
      }
      row++;
    }
    HSSFCellStyle normalStyle = wb.createStyle(0);
    HSSFCellStyle numberStyle = wb.createStyle(2);
    for (SheetRow wrappedRow:rows) {
      col = 0;
      for (CellValueReader<?> proc:requiredColumns) {
        Object object = proc.convert(wrappedRow);
        // Numeric values get style 2 and all other values get style 0.
        if (object instanceof Number) wb.setCell(row, col, numberStyle, object);
        else wb.setCell(row, col, normalStyle, object);
        col++;
      }
      row++;
    }

    wb.write(file);
  }
  
  /**
   * Column options that a user can select. desc is the display label, and funcs lists the sheet
   * column types the option covers. MAKER and SUPPLIER have null here because their values come
   * from the JAN lookup and the template rather than from a column.
   */
  public static enum ColumnOption {
    
    GOODS_NAME("商品名", new ColumnType[] {ColumnType.GOODS_NAME}), // 商品名
    GOODS_YOMI("商品よみ", new ColumnType[] {ColumnType.GOODS_YOMI}), // 商品読み
    MAKER("メーカー", null), // メーカー
    PER_CASE("ケース入数", new ColumnType[] {ColumnType.ITEMS_PER_CASE}), // ケース入数
    PER_BOARD("ボール入数", new ColumnType[] {ColumnType.ITEMS_PER_BOARD}), // ボール入数
    ORDER_UNIT("発注単位", new ColumnType[] {ColumnType.ITEM_ORDER_UNIT}),
    SUPPLIER("仕入先", null), // 仕入先指定
    PURCHASE_PRICE("仕入価格", new ColumnType[] {ColumnType.STD_PURCHASE_PRICE_EXC}), // 仕入価格
    SUPPLIER_CODE("仕入先品番", new ColumnType[]{ColumnType.SUPPLIER_CODE}), // 仕入先品番
    MAKER_PRICE("メーカー価格", new ColumnType[] {ColumnType.MAKER_PRICE_EXC, ColumnType.MAKER_PRICE_INC}), // メーカー建値
    DISPLAY_PRICE("表示価格", new ColumnType[] {ColumnType.DISPLAY_PRICE_EXC, ColumnType.DISPLAY_PRICE_INC}), // 表示価格
    SELLING_PRICE("売上価格", new ColumnType[] {ColumnType.SELLING_PRICE_EXC, ColumnType.SELLING_PRICE_INC}), // 売価
    DISCOUNT_PRICE("値引価格", new ColumnType[] {ColumnType.DISCOUNT_PRICE_EXC, ColumnType.DISCOUNT_PRICE_INC}), // 値引き価格
    GOODS_IMAGE("画像", new ColumnType[] {ColumnType.IMAGE_PATH}); // 商品画像

    public final String desc;

    public ColumnType[] funcs;
    
    private ColumnOption(String desc, ColumnType[] funcs) {
      this.desc = desc;
      this.funcs = funcs;
    }
    
    /**
     * Built once when the class is initialized, holding desc for each option in declaration order.
     */
    public static final String[] descriptions = new ArrayConverter<ColumnOption, String>(String.class) {
      @Override
      public String convert(ColumnOption option) {
        return option.desc;
      }
    }.convertToArray(ColumnOption.values());
    
  }
}
