/*
 * Defines the columns of a supplier spreadsheet preview, where each column gives a title, a
 * display width, a shift value and a text for each sheet row. DirectColumn reads cells through a
 * CellValueReader, while the BaseColumn subclasses work out their text from the row's JAN code by
 * looking up makers or goods in stores taken from the session. getDisplayText shows ERROR_STRING
 * wherever the row text is null, which is what the lookup columns return when the JAN code or its
 * match cannot be resolved.
 */
package com.cm55.gs.swt.supplier.excelmaker;

import com.cm55.gs.bl.supplier.xls.CellValueReader;
import com.cm55.gs.bl.supplier.xls.ColumnType;
import com.cm55.gs.bl.supplier.xls.SheetReader;
import com.cm55.gs.bl.supplier.xls.SheetRow;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.MakerBarcodes;
import com.cm55.gs.orm.Session;

/**
 * カラム定義
 */
public abstract class ColumnDefinition {

  /** エラー時のデフォルト文字列 */
  protected String ERROR_STRING = "----";

  public abstract String getTitle();

  public abstract int getWidth();

  public abstract int getShift();

  /** 当該カラムの、当該商品行の、Stringとしてのオリジナル値を取得する。処理工程に関わらず一定の値を返す */
  public abstract String getText(SheetRow row);

  /**
   * 当該カラムの、当該商品行の、Stringとしての表示値を取得する。
   * 計算済フラグ値などは、サブクラスでオーバーライドして、処理工程に従った変化する値を返す
   */
  public String getDisplayText(SheetRow row) {
    // The default display is the unchanged original text; only a null result is replaced, so an
    // empty string is shown as empty rather than as the error marker.
    String s = getText(row);
    if (s != null) return s;
    return ERROR_STRING;
  }

  @Override
  public String toString() {
    // Produces text such as "title:認識メーカー, width:10, shift:0" from the three abstract getters.
    return "title:" + getTitle() + ", width:" + getWidth() + ", shift:" + getShift();
  }

  /**
   * 直接列定義。コンストラクタで渡されたCellValueReaderを使用する
   */
  public static class DirectColumn extends ColumnDefinition {
    /**
     * Reads both the raw cell string used by getText and the converted value used by
     * getDisplayText.
     */
    protected CellValueReader<?> accessor;

    /**
     * Taken from the reader once, in the constructor, and supplies both the title (desc) and the
     * shift.
     */
    protected ColumnType info;

    protected int width;

    /**
     * colProc must be non-null, because getFunc is called on it straight away.
     */
    public DirectColumn(CellValueReader<?> colProc, int width) {
      this.accessor = colProc;
      info = colProc.getFunc();
      this.width = width;
    }

    @Override
    public String getTitle() {
      return info.desc;
    }

    @Override
    public int getWidth() {
      return width;
    }

    @Override
    public int getShift() {
      return info.shift;
    }

    @Override
    public String getText(SheetRow row) {
      // Returns the raw cell string with no conversion, so it stays the same whatever has been
      // done to the row.
      return accessor.getRawValue(row);
    }

    @Override
    public String getDisplayText(SheetRow row) {
      // The display uses the converted value instead of the raw string; a failed conversion (null)
      // shows ERROR_STRING, and any other value is shown through its toString by string
      // concatenation.
      Object value = accessor.convert(row);
      if (value == null) return ERROR_STRING;
      return "" + value; 
    }

  }

  /** 単純計算列 */
  public static abstract class BaseColumn extends ColumnDefinition{

    /** 列の説明 */
    protected String title;

    /** 表示幅 */
    protected int width;

    /** shiftビット */
    protected int shift;

    /**
     * Kept for subclasses, which take their stores from it in their own constructors.
     */
    protected Session session;

    protected BaseColumn(Session session, String title, int width, int shift) {
      this.title = title;
      this.width = width;
      this.shift = shift;
      this.session = session;
    }

    @Override
    public String getTitle() {
      return title;
    }

    @Override
    public int getWidth() {
      return width;
    }

    @Override
    public int getShift() {
      return shift;
    }

  }

	/**
	 * メーカー列
	 */
	public static class MakerColumn extends BaseColumn {

		/**
		 * Fetched once per column from the session and reused for every row.
		 */
		protected MakerBarcodes makerLookup;

		protected Maker.MakerStore makerDao;

		public MakerColumn(Session session, int width) {
			super(session, "認識メーカー", width, 0);
			makerLookup = MakerBarcodes.getInstance(session);
			makerDao = (Maker.MakerStore) session.getStore(Maker.class);
		}

		@Override
		public String getText(SheetRow row) {
			// The JAN code comes from converting the shared janCodeColumn reader, so a cell that
			// does not convert yields null and the column shows ERROR_STRING.
			String janCode = ((CellValueReader<String>)SheetReader.janCodeColumn).convert(row);
			if (janCode == null) return null;
			// Two lookups, barcode to maker id and then id to maker record; a miss at either step
			// returns null.
			Long makerId = makerLookup.findMakerId(janCode);
			if (makerId != null) {
				Maker maker = (Maker) makerDao.findById(makerId);
				if (maker != null) return maker.getName();
			}
			return null;
		}
	}

  /**
   * 商品とのルックアップ列
   */
  public static abstract class GoodsLookupColumn extends BaseColumn {

    /**
     * Fetched once from the session when the column is built; each findBarcode call uses it.
     */
    protected Goods.GoodsStore goodsBarcodeDao;

    protected GoodsLookupColumn(Session session, String title, int width, int shift) {
      super(session, title, width, shift);
      goodsBarcodeDao = (Goods.GoodsStore) session.getStore(Goods.class);
    }

    /**
     * 当該行にかかわる商品を取得する。
     * 未登録または一意に定まらなければnull、既登録であれば商品
     */
    protected Goods findBarcode(SheetRow row) {
      String janCode = ((CellValueReader<String>)SheetReader.janCodeColumn).convert(row);
      if (janCode == null) return null;
      // Both zero and several matches give null, so a JAN code shared by two goods is treated the
      // same as an unregistered one.
      Goods [] barcodes = goodsBarcodeDao.findByJan(janCode);
      if (barcodes.length != 1) return null;
      return barcodes[0];
    }

  }

  /**
   * システムで識別された商品名
   */
  public static class GoodsNameColumn extends GoodsLookupColumn {

    public GoodsNameColumn(Session session, int width) {
      super(session, "認識商品名", width, 0);
    }

    @Override
    public String getText(SheetRow row) {
      Goods gb = findBarcode(row);
      if (gb == null) return null;
      return gb.gds_name;
    }
  }

  /**
   * 未登録時概要
   */
  public static class UnregisteredColumn extends GoodsLookupColumn {

    /**
     * The title joins "認識" with the price kind's description, and the shift is fixed at 2 for
     * every price kind.
     */
    public UnregisteredColumn(Session session, int width, PriceSlot.PriceKind pt) {
      super(session, "認識" + pt.desc, width, 2);
    }

    @Override
    public String getText(SheetRow row) {
      // The text is the same for every row, so the row argument is not read.
      return "未作成";
    }

  }
}
