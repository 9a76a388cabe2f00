/*
 * Defines the goods-table variable columns that a grid can show, one nested class per column, each
 * turning a Goods record into one comparable value plus its display text. Simple columns override
 * getValue, which extractValue calls once per record. Bulk columns override loadValueMap to fetch
 * values for a whole set of goods IDs in one store call. columnClasses lists selectable classes,
 * while columnTree groups classes under labelled categories for a picker. getRecordTypes starts
 * from Goods and each subclass adds the record classes it reads, and transient lookup caches are
 * rebuilt lazily and dropped again by clearCache.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.ObjectTreeNode;
import com.cm55.gs.db.RootNodeHolder;
import com.cm55.gs.db.TableRegistry;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.counting.BuyingGoodsSum;
import com.cm55.gs.db.counting.BuyingGoodsSum.BuyingSumValue;
import com.cm55.gs.db.counting.Counting;
import com.cm55.gs.db.counting.Counting.CountingStore;
import com.cm55.gs.db.counting.Counting.SalesValue;
import com.cm55.gs.db.counting.CountingSpan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.goods.StapleKind;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.misc.Alignment;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.usercol.UserColDef;
import com.cm55.gs.db.usercol.UserColDef.UserColDefStore;
import com.cm55.gs.db.usercol.UserColString;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.value.TaxedPrice;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.props.PropertyInfo;
import com.cm55.util.Bean;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 商品テーブルに対する変動列。
 */
@Bean
public abstract class GoodsVarColumn<T extends Comparable<T>> extends VarColumn<Goods, T> {

  @SuppressWarnings("unused")
  private static final long serialVersionUID = 1L;

  /**
   * Shared by the aggregate sum columns, which emit a trace line before each bulk load.
   */
  private static final Logger logger = LogFactory2.getLogger(GoodsVarColumn.class);

  /**
   * 商品のバリアントコラムクラスリスト
   */
  @SuppressWarnings("unchecked")
  public static final Class<VarColumn<Goods, ?>>[] columnClasses = new Class[] {

      Name.class,
      Yomi.class,
      Code.class,
      Jan.class,
      JanOrInstore.class,
      Maker.class,
      Staple.class,
      OrderPoint.class,
      AdequateStock.class,
      OrderUnit.class,
      Inventory.class,
      OrderedUndone.class,
      PurchasePrice.class,
      SalesPrice.class,
      Carfare.class,
      Cost.class,
      Unit.class,
      QtyPerBoard.class,
      QtyPerCase.class,
      MainSupplier.class,
      MainSuppCode.class,
      RegisteredDate.class,
      GoodsGroup.class,
      Image.class,
      Height.class,
      Width.class,
      Depth.class,
      AltGoods.class,
      User1.class,
      User2.class,
      User3.class,
      User4.class,
      User5.class,

      SalesPriceSumInc.class,
      SalesQuantitySum.class,
      SalesCustomersSum.class,
      SalesGrossProfitSum.class,
      SalesGrossProfitRate.class,
      BuyingPriceSumExc.class,
      BuyingQuantitySum.class

  };

  /**
   * Category tree for choosing columns: inner nodes carry a string label and leaves carry a column
   * Class, in display order within each group. Some leaves, such as PriceChangeSched, MakerPrice,
   * DiscountPrice, GrossProfit and BasicTreePath, are not in columnClasses, so the two lists must
   * be kept apart when adding a column.
   */
  public static final RootNodeHolder columnTree = new RootNodeHolder(new ObjectTreeNode("ルート", new ObjectTreeNode[] {

      // 基本情報
      new ObjectTreeNode("基本情報", new ObjectTreeNode[] {
          new ObjectTreeNode(Code.class),
          new ObjectTreeNode(Name.class),
          new ObjectTreeNode(Yomi.class),
          new ObjectTreeNode(Jan.class),
          new ObjectTreeNode(JanOrInstore.class),
          new ObjectTreeNode(Maker.class),
          new ObjectTreeNode(Unit.class),
          new ObjectTreeNode(QtyPerBoard.class),
          new ObjectTreeNode(QtyPerCase.class),
          new ObjectTreeNode(RegisteredDate.class),
          new ObjectTreeNode(GoodsGroup.class),
          new ObjectTreeNode(Height.class),
          new ObjectTreeNode(Width.class),
          new ObjectTreeNode(Depth.class),
          new ObjectTreeNode(AltGoods.class)
      }),

      // 在庫情報
      new ObjectTreeNode("在庫情報", new ObjectTreeNode[] {
          new ObjectTreeNode(Inventory.class),
          new ObjectTreeNode(OrderedUndone.class)
      }),

      // 発注情報
      new ObjectTreeNode("発注情報", new ObjectTreeNode[] {
          new ObjectTreeNode(MainSupplier.class),
          new ObjectTreeNode(MainSuppCode.class),
          new ObjectTreeNode(Staple.class),
          new ObjectTreeNode(OrderPoint.class),
          new ObjectTreeNode(AdequateStock.class),
          new ObjectTreeNode(OrderUnit.class)
      }),

      // 価格情報
      new ObjectTreeNode("価格情報", new ObjectTreeNode[] {
          new ObjectTreeNode(PriceChangeSched.class),

          new ObjectTreeNode(MakerPrice.class),
          new ObjectTreeNode(DisplayPrice.class),
          new ObjectTreeNode(SalesPrice.class),
          new ObjectTreeNode(DiscountPrice.class),
          new ObjectTreeNode(PurchasePrice.class),
          new ObjectTreeNode(Carfare.class),
          new ObjectTreeNode(Cost.class),
          new ObjectTreeNode(GrossProfit.class),
          new ObjectTreeNode(GrossProfitRate.class)
      }),

      // 集計情報
      new ObjectTreeNode("集計情報（集計範囲指定が必要）", new ObjectTreeNode[] {
          new ObjectTreeNode(SalesPriceSumInc.class),
          new ObjectTreeNode(SalesQuantitySum.class),
          new ObjectTreeNode(SalesCustomersSum.class),
          new ObjectTreeNode(SalesGrossProfitSum.class),
          new ObjectTreeNode(SalesGrossProfitRate.class),
          new ObjectTreeNode(BuyingPriceSumExc.class),
          new ObjectTreeNode(BuyingQuantitySum.class)
      }),

      // その他
      new ObjectTreeNode("その他", new ObjectTreeNode[] {
          new ObjectTreeNode(Image.class),

          new ObjectTreeNode(BasicTreePath.class),
          new ObjectTreeNode(BasicTreeNode.class),
          new ObjectTreeNode(User1.class),
          new ObjectTreeNode(User2.class),
          new ObjectTreeNode(User3.class),
          new ObjectTreeNode(User4.class),
          new ObjectTreeNode(User5.class)
      }),
  })) {
    // A node counts as a leaf exactly when its object is a column Class; category labels are
    // strings and so are always branches.
    @Override
    public boolean isLeaf(Object object) {
      return object instanceof Class;
    }

    @Override
    public String getLabel(Object object) {
      if (object instanceof Class) {
        // Every Class placed in the tree must carry VarColumnInfo; without it annot is null and
        // calling name() throws a NullPointerException.
        VarColumnInfo annot = ((Class<?>) object).getAnnotation(VarColumnInfo.class);
        return annot.name();
      }
      // Category nodes show the string they were built with.
      return object.toString();
    }
  };

  @Override
  protected Class<Goods> getRecordClass() {
    // Ties every column here to Goods rows, so the record passed to getValue and extractValue is
    // always a Goods.
    return Goods.class;
  }

  /**
   * Fallback for columns that override neither getValue nor the bulk loader; with assertions
   * disabled it simply yields null for every record.
   */
  protected T getValue(Goods record) {
    // ここは呼ばれないはず
    assert false;
    return null;
  }

  /** 読み込んだ商品から値を取り出す。各カラムのgetValueによる */
  @Override
  protected T extractValue(Goods record) {
    // Delegates to getValue, so a per-record column only has to override getValue.
    return getValue(record);
  }

  @Override
  protected Set<Class<? extends Record>> getRecordTypes() {
    // Builds a new mutable set on each call, which lets subclasses call super and add their own
    // record classes without changing what other columns report.
    Set<Class<? extends Record>> set = new HashSet<>();
    set.add(Goods.class);
    return set;
  }

  /**
   * 名称 商品名称と規格
   */
  @VarColumnInfo(name = "商品名称", description = "商品の名称と規格")
  @Bean
  public static class Name extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    public Name() {
      super();
      title = "名称";
      width = 200;
    }

    @Override
    protected String getValue(Goods goods) {
      // Takes the combined name and specification text from the record rather than a single raw
      // field.
      return goods.getFullName();
    }
  }

  /**
   * 読み
   */
  @Bean
  @VarColumnInfo(name = "商品よみ", description = "商品の名称よみ")
  public static class Yomi extends GoodsVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public Yomi() {
      super();
      title = "よみ";
      width = 100;
    }

    @Override
    protected String getValue(Goods goods) {
      // Returns the raw reading field as stored on the record.
      return goods.gds_yomi;
    }
  }

  /**
   * 商品コード 商品のコード
   */
  @VarColumnInfo(name = "商品コード", description = "商品のコード")
  @Bean
  public static class Code extends GoodsVarColumn<Integer> {

    private static final long serialVersionUID = 1L;

    public Code() {
      super();
      title = "ｺｰﾄﾞ";
      width = 80;
    }

    @Override
    public Alignment getAlignment() {
      // Codes are integers, so they are right aligned like the other numeric columns.
      return Alignment.RIGHT;
    }

    @Override
    protected Integer getValue(Goods goods) {
      return goods.gds_code;
    }
  }

  /**
   * JANコード メーカーから渡されたJANコード
   */
  @VarColumnInfo(name = "JANコード", description = "メーカー側で設定されたJANコード")
  @Bean
  public static class Jan extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    public Jan() {
      super();
      title = "JAN";
      width = 100;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected String getValue(Goods goods) {
      // Returns only the maker-assigned JAN; goods without one are handled by JanOrInstore.
      return goods.getJanString();
    }
  }

  /**
   * JANまたはインストア
   */
  @VarColumnInfo(name = "JANかインストア", description = "メーカー側で設定されたJANコードか、商品コードから作成したインストアJAN")
  @Bean
  public static class JanOrInstore extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    public JanOrInstore() {
      super();
      title = "JANかインストア";
      width = 100;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    /**
     * Transient, so it is not serialized with the column; it is built from the session of the
     * first goods read and kept until clearCache runs.
     */
    private transient InstoreJan.Cache instoreJanCache;

    @Override
    protected String getValue(Goods goods) {
      // Lazily created once per cache lifetime, so rows after the first reuse the same converter
      // instead of reloading the in-store JAN settings.
      if (instoreJanCache == null) instoreJanCache = InstoreJan.get(goods.getSession()).getCache();
      String s = goods.getJanString();
      // A zero-length JAN string means no maker code, and the goods code is converted into an
      // in-store JAN instead; getJanString must return a non-null string for the length check to
      // work.
      if (s.length() == 0) s = instoreJanCache.toJanString(goods.gds_code);
      return s;
    }

    @Override protected void clearCache() {
      // Forces the next getValue to fetch a fresh cache from the current session.
      instoreJanCache = null;
    }
  }

  @VarColumnInfo(name = "メーカー名", description = "メーカー名称")
  @Bean
  public static class Maker extends GoodsVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public Maker() {
      super();
      title = "ﾒｰｶｰ";
      width = 100;
    }

    @Override
    protected String getValue(Goods goods) {
      // Appending an empty string makes the value a String; under Java's rules a null maker name
      // becomes the text "null".
      return goods.getMakerName() + "";
    }
  }

  @VarColumnInfo(name = "定番度", description = "商品の定番度")
  @Bean
  public static class Staple extends GoodsVarColumn<Long> { // long値はstapler ID
    private static final long serialVersionUID = 1L;

    public Staple() {
      super();
      title = "定番";
      width = 100;
    }

    @Override
    protected String valueToString(Long stapleId) {
      // Goods without a staple kind show this placeholder in the string form, but an empty cell in
      // toCellValue below.
      if (stapleId == null) return "(未設定)";
      // Resolves the staple kind record by its ID through the session on every call.
      StapleKind staple = getSession().getRecord(stapleId);
      return staple.stk_name;
    }

    @Override
    protected Object toCellValue(Long value) {
      // A missing staple gives an empty cell, while valueToString shows a placeholder instead.
      if (value == null) return "";
      StapleKind aStaple = getSession().getRecord(value);
      return aStaple.stk_name;
    }

    @Override
    protected Long getValue(Goods record) {
      // Goods without a staple kind yield null, which the string, cell and comparator paths each
      // treat separately.
      StapleKind staple = record.getStaple();
      if (staple == null) return null;
      return staple.f_id;
    }

    /**
     * 定番度は、定番情報の順に従う。
     */
    @Override
    public Comparator<Long> buildComparator(ProgressTracker progRoot, Set<Long> ids) {
      // Loads the staple ID for every goods ID once; the comparator then receives goods IDs and
      // looks them up in this map rather than comparing the staple IDs directly.
      Map<Long, Long> valueMap = loadValueMap(null, ids);

      return new Comparator<Long>() {
        @Override
        public int compare(Long aGoodsId, Long bGoodsId) {
          Long aStapleId = valueMap.get(aGoodsId);
          Long bStapleId = valueMap.get(bGoodsId);
          // Goods with no staple sort before any goods with one, and two such goods are equal.
          if (aStapleId == null && bStapleId == null) return 0;
          if (aStapleId == null) return -1;
          if (bStapleId == null) return 1;
          StapleKind aStaple = getSession().getRecord(aStapleId);
          StapleKind bStaple = getSession().getRecord(bStapleId);

          // Orders by the staple kind's order field, not by its ID; for orders 3 and 1 the result
          // is 2, so the first goods sorts after the second.
          return aStaple.stk_order - bStaple.stk_order; // 定番の順序
        }
      };
    }
  }

  @VarColumnInfo(name = "主仕入先", description = "商品の主仕入先")
  @Bean
  public static class MainSupplier extends GoodsVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public MainSupplier() {
      super();
      title = "主仕入先";
      width = 100;
    }

    @Override
    protected String getValue(Goods goods) {
      // The name comes through the goods record from its main supplier.
      return goods.getMainSupplierName();
    }

    @Override
    protected Set<Class<? extends Record>> getRecordTypes() {
      // Adds Supplier to the record types because the displayed name depends on supplier rows as
      // well as goods rows.
      Set<Class<? extends Record>> set = super.getRecordTypes();
      set.add(Supplier.class);
      return set;
    }
  }

  @VarColumnInfo(name = "主仕入先品番", description = "商品の主仕入先の品番")
  @Bean
  public static class MainSuppCode extends GoodsVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public MainSuppCode() {
      super();
      title = "主仕番";
      width = 100;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected String getValue(Goods goods) {
      // Looks up the code used by the main supplier for this goods, keyed by supplier ID and goods
      // ID, with one store call per record.
      com.cm55.gs.db.supplier.PurchasePrice.PurchasePriceStore infoStore = getSession().getStore(com.cm55.gs.db.supplier.PurchasePrice.class);
      return infoStore.getGoodsCode(goods.gds_main_supplier_id, goods.f_id);
    }

    @Override
    protected Set<Class<? extends Record>> getRecordTypes() {
      Set<Class<? extends Record>> set = super.getRecordTypes();
      // Declares the purchase price records, where the supplier codes are kept, as a further
      // source.
      set.add(com.cm55.gs.db.supplier.PurchasePrice.class);
      return set;
    }

    /**
     * 数値として解釈できる品番は数値順、どちらも数値でなければ文字列順に並べる。
     */
    @Override
    public Comparator<Long> buildComparator(ProgressTracker progRoot, Set<Long> ids) {
      // 商品番号を取り出し
      final Map<Long, String> valueMap = loadValueMap(null, ids);

      // Compares goods IDs by the supplier code loaded for each of them above.
      return new Comparator<Long>() {

        @Override
        public int compare(Long a, Long b) {
          String aStr = valueMap.get(a);
          String bStr = valueMap.get(b);

          // Goods without a code sort first, and two such goods are equal.
          if ((aStr == null) && (bStr == null)) return 0;
          if (aStr == null) return -1;
          if (bStr == null) return 1;

          // A null after parsing means the code is not a plain long integer; any exception, such
          // as for letters or an empty string, is swallowed here to mark that.
          Long aValue = null, bValue = null;
          try {
            aValue = Long.parseLong(aStr);
          } catch (Exception e) {}
          try {
            bValue = Long.parseLong(bStr);
          } catch (Exception e) {}

          // Two non-numeric codes compare as text, and a numeric code always sorts before a
          // non-numeric one; for "12" against "A1" the result is -1.
          if (aValue == null && bValue == null) return aStr.compareTo(bStr);
          if (aValue == null) return -1;
          if (bValue == null) return 1;
          // Numeric codes compare by value rather than text; "12" against "9" gives 12 - 9 = 3,
          // signum 1, so "12" sorts after "9" where text order would put it first.
          return (int) Math.signum(aValue - bValue);
        }
      };
    }
  }

  @VarColumnInfo(name = "発注点", description = "商品の発注点")
  @Bean
  public static class OrderPoint extends OrderPolicy {
    private static final long serialVersionUID = 1L;

    public OrderPoint() {
      // Only the title is set here; width and alignment come from OrderPolicy.
      title = "発注点";
    }

    @Override
    protected GsQuantity getValue(Goods goods) {
      // A goods with no order policy record shows an empty cell, because valueToString maps null
      // to "".
      com.cm55.gs.db.goods.OrderPolicy policy = findPolicy(goods);
      if (policy == null) return null;
      return policy.gop_order_point;
    }
  }

  @VarColumnInfo(name = "適正在庫数", description = "商品の適正在庫数")
  @Bean
  public static class AdequateStock extends OrderPolicy {
    private static final long serialVersionUID = 1L;

    public AdequateStock() {
      title = "適正在庫数";
    }

    @Override
    protected GsQuantity getValue(Goods goods) {
      // Same per-goods policy lookup as OrderPoint, reading the adequate stock quantity instead.
      com.cm55.gs.db.goods.OrderPolicy policy = findPolicy(goods);
      if (policy == null) return null;
      return policy.gop_adequate_stock;
    }
  }

  @VarColumnInfo(name = "発注単位", description = "商品の発注単位")
  @Bean
  public static class OrderUnit extends OrderPolicy {
    private static final long serialVersionUID = 1L;

    public OrderUnit() {
      title = "発注単位";
    }

    @Override
    protected GsQuantity getValue(Goods goods) {
      // Same per-goods policy lookup, reading the order unit quantity.
      com.cm55.gs.db.goods.OrderPolicy policy = findPolicy(goods);
      if (policy == null) return null;
      return policy.gop_order_unit;
    }
  }

  /**
   * {@link com.cm55.gs.db.goods.OrderPolicy}表示用バリアントコラム
   */
  @Bean
  public static class OrderPolicy extends GoodsVarColumn<GsQuantity> {
    private static final long serialVersionUID = 1L;

    /**
     * Sets the width shared by the three policy columns; each subclass sets its own title.
     */
    public OrderPolicy() {
      width = 60;
    }

    /**
     * 商品の発注ポリシーを取得する
     */
    protected com.cm55.gs.db.goods.OrderPolicy findPolicy(Goods goods) {
      // Fetches the policy from its store by goods ID, once for each record; the result may be
      // null, which callers return as null.
      com.cm55.gs.db.goods.OrderPolicy.OrderPolicyStore policyStore = getSession().getStore(com.cm55.gs.db.goods.OrderPolicy.class);
      return policyStore.findByGoods(goods.f_id);
    }

    @Override
    protected String valueToString(GsQuantity qty) {
      // Null quantities from goods without a policy show as blank text.
      if (qty == null) return "";
      return qty.toDisplayString();
    }

    @Override
    protected Set<Class<? extends Record>> getRecordTypes() {
      // Declares the goods order policy record as a source record type, in addition to Goods.
      Set<Class<? extends Record>> set = super.getRecordTypes();
      set.add(com.cm55.gs.db.goods.OrderPolicy.class);
      return set;
    }

    @Override
    public Alignment getAlignment() {
      // Right aligned because every policy value is a quantity.
      return Alignment.RIGHT;
    }
  }

  @VarColumnInfo(name = "実在庫", description = "商品の実在庫数")
  @Bean
  public static class Inventory extends GoodsVarColumn<GsQuantity> {
    private static final long serialVersionUID = 1L;

    public Inventory() {
      super();
      title = "実在庫";
      this.width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, GsQuantity> loadValueMap(ProgressTracker progRoot, Set<Long> ids) {
      GoodsInventory.GoodsInventoryStore invStore = getSession().getStore(GoodsInventory.class);
      return invStore.loadQuantities(null, ids);
    }

    @Override
    protected String valueToString(GsQuantity c) {
      // Goods with no inventory quantity in the map show as blank.
      if (c == null) return "";
      return c.toDisplayString();
    }

    @Override
    public boolean isReversed() {
      // Reports this column as reversed; the sales and buying sum columns set the same flag.
      return true;
    }

  }

  /**
   * 発注済未入荷
   *
   */
  @VarColumnInfo(name = "未入荷", description = "商品の発注済未入荷数")
  @Bean
  public static class OrderedUndone extends GoodsVarColumn<GsQuantity> {
    private static final long serialVersionUID = 1L;

    public OrderedUndone() {
      super();
      title = "未入荷";
      this.width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, GsQuantity> loadValueMap(ProgressTracker progRoot, Set<Long> ids) {
      // Loads, in one call, the quantity still outstanding on supplier orders for each requested
      // goods ID.
      SuppOrderGoods.Store store = getSession().getStore(SuppOrderGoods.class);
      return store.getRemainingQtyMap(ids);
    }

    @Override
    protected String valueToString(GsQuantity c) {
      // Goods with nothing outstanding and no map entry show as blank.
      if (c == null) return "";
      return c.toDisplayString();
    }

  }

  @VarColumnInfo(name = "価格変更予定", description = "商品の直近の価格変更予定日")
  @Bean
  public static class PriceChangeSched extends GoodsVarColumn<EDate> {
    private static final long serialVersionUID = 1L;

    public PriceChangeSched() {
      super();
      title = "価変日";
      width = 80;
    }

    @Override
    protected EDate getValue(Goods goods) {
      // Queries through the goods' own session, one SQL statement per record.
      Session session = goods.getSession();
      // Finds the earliest price slot dated on or after the date made by new EDate(); the goods ID
      // is inlined into the SQL and the date is bound as a parameter. SQL min over no rows gives
      // NULL, so goods with no upcoming change yield null.
      return (EDate) session.queryValue(
          "select min(prs_valid_date) from gs_price_slot " +

              " where prs_goods_id=" + goods.f_id + " and prs_valid_date>=?",
          new EDate());
    }
  }

  @VarColumnInfo(name = "税込メーカー価格", description = "商品の税込メーカー価格")
  @Bean
  public static class MakerPrice extends AbstractSellingPrice {
    private static final long serialVersionUID = 1L;

    public MakerPrice() {
      // Only the title differs between the selling price columns; width, alignment, loading and
      // formatting come from AbstractSellingPrice.
      title = "ﾒｰｶｰ(込)";
    }

    @Override
    protected PriceKind getPriceKind() {
      // Selects which price kind the shared bulk loader reads.
      return PriceKind.Maker;
    }
  }

  @VarColumnInfo(name = "税込表示価格", description = "商品の税込表示価格")
  @Bean
  public static class DisplayPrice extends AbstractSellingPrice {
    private static final long serialVersionUID = 1L;

    public DisplayPrice() {
      title = "表示(込)";
    }

    @Override
    protected PriceKind getPriceKind() {
      // Selects the display price kind for the shared loader.
      return PriceKind.Display;
    }
  }

  @VarColumnInfo(name = "税込売上価格", description = "商品の税込売上価格")
  @Bean
  public static class SalesPrice extends AbstractSellingPrice {
    private static final long serialVersionUID = 1L;

    public SalesPrice() {
      title = "売価(込)";
    }

    @Override
    protected PriceKind getPriceKind() {
      // Selects the selling price kind for the shared loader.
      return PriceKind.Selling;
    }
  }

  @Bean
  protected static abstract class AbstractSellingPrice extends GoodsVarColumn<GsPrice> {
    private static final long serialVersionUID = 1L;

    /**
     * Each concrete subclass names one price kind; it is the only thing that varies between them.
     */
    protected abstract PriceKind getPriceKind();

    public AbstractSellingPrice() {
      // Shared width for all tax-included price columns.
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, GsPrice> loadValueMap(ProgressTracker progRoot, Set<Long> ids) {
      PriceSlotDao priceStore = getSession().getStore(PriceSlot.class);
      // One store call fetches the price of the chosen kind for all requested goods, as of the
      // date made by new EDate().
      Map<Long, TaxedPrice> taxedPrices = priceStore.priceValuesByGoods(ids, getPriceKind(), new EDate());
      // Presized to the request so that every ID gets an entry.
      Map<Long, GsPrice> result = new HashMap<>(ids.size());
      for (Long id : ids) {
        TaxedPrice taxedPrice = taxedPrices.get(id);
        // Goods with no price of this kind are stored with a null value rather than left out, so
        // the result has exactly the requested IDs as keys.
        if (taxedPrice == null) {
          result.put(id, null);
          continue;
        }
        // Stores the GsPrice obtained from the taxed price through getGsPrice.
        result.put(id, taxedPrice.getGsPrice());
      }
      return result;
    }

    @Override
    protected String valueToString(GsPrice c) {
      // Null prices show as blank text.
      if (c == null) return "";
      return c.toDisplayString();
    }
  }

  @VarColumnInfo(name = "税込値引価格", description = "商品の税込値引価格")
  @Bean
  public static class DiscountPrice extends AbstractSellingPrice {
    private static final long serialVersionUID = 1L;

    public DiscountPrice() {
      title = "値引(込)";
    }

    @Override
    protected PriceKind getPriceKind() {
      // Selects the discount price kind for the shared loader.
      return PriceKind.Discount;
    }
  }

  /**
   * 現在日における、税別の基準仕入価格。
   */
  @VarColumnInfo(name = "税別商品標準仕入価格", description = "商品の税別標準仕入価格")
  @Bean
  public static class PurchasePrice extends GoodsVarColumn<GsPrice> {
    private static final long serialVersionUID = 1L;

    public PurchasePrice() {
      super();
      title = "仕入(別)";
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, GsPrice> loadValueMap(ProgressTracker progRoot, Set<Long> ids) {
      PriceSlotDao priceStore = getSession().getStore(PriceSlot.class);
      // Same bulk pattern as AbstractSellingPrice, but with the standard purchase price kind.
      Map<Long, TaxedPrice> taxedPrices = priceStore.priceValuesByGoods(ids, PriceKind.StdPurchase, new EDate());
      Map<Long, GsPrice> result = new HashMap<>(ids.size());
      for (Long id : ids) {
        TaxedPrice taxedPrice = taxedPrices.get(id);
        if (taxedPrice == null) {
          result.put(id, null);
          continue;
        }
        // Takes getPriceValue from the taxed price here, where the selling price columns take
        // getGsPrice.
        result.put(id, taxedPrice.getPriceValue());
      }
      return result;
    }

    @Override
    protected String valueToString(GsPrice c) {
      if (c == null) return "";
      return c.toDisplayString();
    }
  }

  @VarColumnInfo(name = "税別運賃", description = "商品の税別運賃")
  @Bean
  public static class Carfare extends GoodsVarColumn<GsPrice> {
    private static final long serialVersionUID = 1L;

    public Carfare() {
      super();
      title = "運賃(別)";
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected GsPrice getValue(Goods goods) {
      PriceSlotDao slotStore = goods.getSession().getStore(PriceSlot.class);
      // Loads one price per record, dereferencing the result of priceOfKind directly, so that call
      // must return an object even when the goods has no carfare slot.
      return slotStore.priceOfKind(goods, PriceKind.Carfare, new EDate()).getPriceValue();
    }

    @Override
    protected String valueToString(GsPrice c) {
      if (c == null) return "";
      // Null values show as blank text.
      return c.toDisplayString();
    }

  }

  @VarColumnInfo(name = "税別原価(仕入価格＋運賃)", description = "商品の税別標準仕入価格＋運賃")
  @Bean
  public static class Cost extends GoodsVarColumn<GsPrice> {
    private static final long serialVersionUID = 1L;

    public Cost() {
      super();
      title = "原価(別)";
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected GsPrice getValue(Goods goods) {
      PriceSlotDao slotStore = goods.getSession().getStore(PriceSlot.class);
      // Asks the store for the standard cost as of the date made by new EDate() and takes its
      // price value; this too relies on a non-null result from the store.
      return slotStore.standardCost(goods, new EDate()).getPriceValue();
    }

    @Override
    protected String valueToString(GsPrice c) {
      if (c == null) return "";
      return c.toDisplayString();
    }

  }

  @VarColumnInfo(name = "商品幅", description = "商品の幅(mm)")
  @Bean
  public static class Width extends GoodsVarColumn<Integer> {
    private static final long serialVersionUID = 1L;

    public Width() {
      title = "幅";
      width = 60;
    }

    @Override
    protected Integer getValue(Goods goods) {
      // Reads the width field from the goods record without conversion.
      return goods.gds_width;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }
  }

  @VarColumnInfo(name = "商品奥行き", description = "商品の奥行き(mm)")
  @Bean
  public static class Depth extends GoodsVarColumn<Integer> {
    private static final long serialVersionUID = 1L;

    public Depth() {
      super();
      title = "奥行き";
      width = 60;
    }

    @Override
    protected Integer getValue(Goods goods) {
      // Reads the depth field from the goods record without conversion.
      return goods.gds_depth;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

  }

  @VarColumnInfo(name = "商品高さ", description = "商品の高さ(mm)")
  @Bean
  public static class Height extends GoodsVarColumn<Integer> {
    private static final long serialVersionUID = 1L;

    public Height() {
      super();
      title = "高さ";
      width = 60;
    }

    @Override
    protected Integer getValue(Goods goods) {
      // Reads the height field from the goods record without conversion.
      return goods.gds_height;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }
  }

  @VarColumnInfo(name = "商品画像", description = "商品画像（エクスポート時のみ有効）")
  @Bean
  public static class Image extends GoodsVarColumn<VarColumnValues.ImageRef> {
    private static final long serialVersionUID = 1L;

    public Image() {
      title = "画像";
      width = 40;
    }

    @Override
    protected VarColumnValues.ImageRef getValue(Goods goods) {
      // Stays null when the goods has no image row, so the reference still exists but points
      // nowhere.
      Long imageId = null;
      // Runs one query per goods and reads only the first row, so with several images only the
      // first returned ID is used.
      QueryResult qr = goods.getSession()
          .query("select f_id from gs_goods_image where goi_goods_id=" + goods.f_id);
      try {
        if (qr.next()) {
          imageId = (Long) qr.getObject(0);
        }
      } finally {
        // Closing in finally releases the query result even when reading or the cast to Long
        // throws.
        qr.close();
      }
      return new VarColumnValues.ImageRef(imageId);
    }

    @Override
    protected String valueToString(VarColumnValues.ImageRef image) {
      // Shows a circle mark when an image exists and nothing otherwise; the value is never null
      // because getValue always builds an ImageRef.
      return image.imageId != null ? "○" : "";
    }
  }

  @VarColumnInfo(name = "代替商品", description = "代替商品の商品コード")
  @Bean
  public static class AltGoods extends GoodsVarColumn<Integer> {
    private static final long serialVersionUID = 1L;

    public AltGoods() {
      title = "代替商品";
      width = 60;
    }

    @Override
    protected Integer getValue(Goods goods) {
      Goods altGoods = goods.getAltGoods();
      // Shows the substitute goods' own code, or null when no substitute is set.
      return altGoods == null ? null : altGoods.gds_code;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }
  }

  @VarColumnInfo(name = "ボール入数", description = "商品のボール入数")
  @Bean
  public static class QtyPerBoard extends GoodsVarColumn<Integer> {
    private static final long serialVersionUID = 1L;

    public QtyPerBoard() {
      super();
      title = "ﾎﾞｰﾙ";
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Integer getValue(Goods goods) {
      // Reads the per-board quantity field from the goods record.
      return goods.gds_qty_per_board;
    }

    @Override
    protected String valueToString(Integer i) {
      // Zero and null are both shown blank: 0 gives "" and 12 gives "12".
      if ((i == null) || (i == 0)) return "";
      return i.toString();
    }
  }

  @VarColumnInfo(name = "ケース入数", description = "商品のケース入数")
  @Bean
  public static class QtyPerCase extends GoodsVarColumn<Integer> {
    private static final long serialVersionUID = 1L;

    public QtyPerCase() {
      super();
      title = "ｹｰｽ";
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Integer getValue(Goods goods) {
      return goods.gds_qty_per_case;
    }

    @Override
    protected String valueToString(Integer i) {
      // Same rule as QtyPerBoard: zero or null gives blank text.
      if ((i == null) || (i == 0)) return "";
      return i.toString();
    }
  }

  @VarColumnInfo(name = "登録日", description = "商品の登録日")
  @Bean
  public static class RegisteredDate extends GoodsVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public RegisteredDate() {
      super();
      title = "登録日";
      width = 100;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected String getValue(Goods goods) {
      // Goods without a date show the placeholder; because the value type is String, this column
      // compares its values as text rather than as dates.
      if (goods.gds_registered_date == null) return "----";
      return goods.gds_registered_date.toString();
    }
  }

  @VarColumnInfo(name = "単位", description = "商品の単位")
  @Bean
  public static class Unit extends GoodsVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public Unit() {
      super();
      title = "単位";
      width = 60;
    }

    @Override
    protected String getValue(Goods goods) {
      // Reads the unit field from the goods record as stored.
      return goods.gds_unit;
    }
  }

  @VarColumnInfo(name = "グループ", description = "商品のグループ")
  @Bean
  public static class GoodsGroup extends GoodsVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public GoodsGroup() {
      super();
      title = "グループ";
      width = 100;
    }

    @Override
    protected String getValue(Goods goods) {
      com.cm55.gs.db.goods.GoodsGroup group = goods.getGoodsGroup();
      // Goods with no group show an empty string rather than null.
      if (group == null) return "";
      return group.ggr_name;
    }

  }

  @VarColumnInfo(name = "粗利額", description = "商品の粗利額")
  @Bean
  public static class GrossProfit extends GoodsVarColumn<GsPrice> {
    private static final long serialVersionUID = 1L;

    public GrossProfit() {
      super();
      title = "粗利";
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, GsPrice> loadValueMap(ProgressTracker progRoot, Set<Long> ids) {
      PriceSlotDao priceStore = getSession().getStore(PriceSlot.class);
      // The store computes profit for all requested goods in one call, from the selling price as
      // of the date made by new EDate().
      return priceStore.profitByGoods(ids, new EDate(), PriceKind.Selling);
    }

    @Override
    protected String valueToString(GsPrice c) {
      if (c == null) return "";
      return c.toDisplayString();
    }

  }

  @VarColumnInfo(name = "粗利率", description = "商品の粗利率")
  @Bean
  public static class GrossProfitRate extends GoodsVarColumn<Float> {

    private static final long serialVersionUID = 1L;

    public GrossProfitRate() {
      super();
      title = "粗利率";
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, Float> loadValueMap(ProgressTracker progRoot, Set<Long> ids) {
      PriceSlotDao priceStore = getSession().getStore(PriceSlot.class);
      // Loads profit rates in bulk, on the same selling price basis as GrossProfit.
      return priceStore.profitRateByGoods(ids, new EDate(), PriceKind.Selling);
    }

    @Override
    protected String valueToString(Float c) {
      if (c == null) return "";
      // Rounds to the nearest whole number, so 23.6 shows as "24"; a rate that rounds to zero,
      // such as 0.4 or -0.4, gives "0" and is then shown blank.
      String r = Math.round(c) + "";
      if (r.equals("0")) return "";
      return r;
    }
  }

  @VarColumnInfo(name = "仕入金額(別)", description = "商品の指定集計範囲の合計仕入金額(別)")
  @Bean
  public static class BuyingPriceSumExc extends BuyingSum<GsMoney> {

    private static final long serialVersionUID = 1L;

    public BuyingPriceSumExc() {
      super();
      title = "仕入(別)";
      width = 80;
    }

    @Override
    protected Map<Long, GsMoney> loadValueMap(ProgressTracker progRoot, Set<Long> ids) {
      if (logger.isTraceEnabled()) logger.trace("SalesSumInc.createValueMap");
      // Only goods present in the sum map get an entry; with no counting span the map is empty and
      // every cell is blank.
      Map<Long, BuyingSumValue> sumMap = createSumMap(progRoot, ids);
      Map<Long, GsMoney> result = new HashMap<>(sumMap.size());
      for (Map.Entry<Long, BuyingSumValue> e : sumMap.entrySet()) {
        // Converts the summed price into money for display and sorting.
        result.put(e.getKey(), e.getValue().price.toMoney());
      }
      return result;
    }

    @Override
    protected String valueToString(GsMoney c) {
      if (c == null) return "";
      // Goods with no buying in the span show as blank text.
      return c.toDisplayString();
    }

    @Override
    public boolean isReversed() {
      return true;
    }
  }

  @VarColumnInfo(name = "仕入数量", description = "商品の指定集計範囲の合計仕入数量")
  @Bean
  public static class BuyingQuantitySum extends BuyingSum<GsQuantity> {

    private static final long serialVersionUID = 1L;

    public BuyingQuantitySum() {
      super();
      title = "仕入数量";
      width = 60;
    }

    @Override
    protected Map<Long, GsQuantity> loadValueMap(ProgressTracker progRoot, Set<Long> ids) {
      if (logger.isTraceEnabled()) logger.trace("SalesSumInc.createValueMap");
      // Same sum map as BuyingPriceSumExc, taking the quantity part instead of the price.
      Map<Long, BuyingSumValue> sumMap = createSumMap(progRoot, ids);
      Map<Long, GsQuantity> result = new HashMap<>(sumMap.size());
      for (Map.Entry<Long, BuyingSumValue> e : sumMap.entrySet()) {
        result.put(e.getKey(), e.getValue().quantity);
      }
      return result;
    }

    @Override
    protected String valueToString(GsQuantity c) {
      if (c == null) return "";
      return c.toDisplayString();
    }

    @Override
    public boolean isReversed() {
      return true;
    }
  }

  @Bean
  public static abstract class BuyingSum<U extends Comparable<U>> extends GoodsVarColumn<U> {
    private static final long serialVersionUID = 1L;

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    /**
     * Shared loader for the buying sum columns; the span comes from the owner field, which must be
     * set before values are loaded.
     */
    protected Map<Long, BuyingSumValue> createSumMap(ProgressTracker progRoot, Set<Long> ids) {
      CountingSpan countingSpan = owner.getCountingSpan();
      // With no counting span chosen, returns an empty map without querying, which leaves every
      // buying sum cell blank.
      if (countingSpan == null) return new HashMap<>();
      BuyingGoodsSum.BuyingGoodsSumDao sumStore = getSession().getStore(BuyingGoodsSum.class);
      // One store call sums buying per goods over the span for the whole ID set.
      return sumStore.sumByGoods(ids, countingSpan);
    }
  }

  @VarColumnInfo(name = "売上金額(込)", description = "商品の指定集計範囲の合計売上金額(込)")
  @Bean
  public static class SalesPriceSumInc extends SalesSum<GsMoney> {

    private static final long serialVersionUID = 1L;

    public SalesPriceSumInc() {
      super();
      title = "売上(込)";
      width = 80;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, GsMoney> loadValueMap(ProgressTracker progRoot, Set<Long> ids) {
      if (logger.isTraceEnabled()) logger.trace("SalesSumInc.createValueMap");
      // Only goods with sales in the span get an entry; the others stay missing and show blank.
      Map<Long, SalesValue> sumMap = createSumMap(progRoot, ids);
      Map<Long, GsMoney> result = new HashMap<>(sumMap.size());
      for (Map.Entry<Long, SalesValue> e : sumMap.entrySet()) {
        // Takes the tax-included sales amount from the sum and converts it to money.
        result.put(e.getKey(), e.getValue().salesPriceInc.toMoney());
      }
      return result;
    }

    @Override
    protected String valueToString(GsMoney c) {
      if (c == null) return "";
      return c.toDisplayString();
    }

    @Override
    public boolean isReversed() {
      return true;
    }
  }

  @VarColumnInfo(name = "売上粗利", description = "商品の指定集計範囲の合計売上粗利")
  @Bean
  public static class SalesGrossProfitSum extends SalesSum<GsMoney> {

    private static final long serialVersionUID = 1L;

    public SalesGrossProfitSum() {
      super();
      title = "売上粗利";
      width = 80;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, GsMoney> loadValueMap(ProgressTracker progRoot, Set<Long> ids) {
      if (logger.isTraceEnabled()) logger.trace("SalesSumInc.createValueMap");
      Map<Long, SalesValue> sumMap = createSumMap(progRoot, ids);
      Map<Long, GsMoney> result = new HashMap<>(sumMap.size());
      for (Map.Entry<Long, SalesValue> e : sumMap.entrySet()) {
        // Takes the gross profit part of the same sales sum.
        result.put(e.getKey(), e.getValue().grossProfit.toMoney());
      }
      return result;
    }

    @Override
    protected String valueToString(GsMoney c) {
      // Zero profit is blank as well as null, and this column uses toString rather than
      // toDisplayString.
      if ((c == null) || (c.isZero())) return "";
      return c.toString();
    }

    @Override
    public boolean isReversed() {
      return true;
    }
  }

  @VarColumnInfo(name = "売上粗利率", description = "商品の指定集計範囲の平均売上粗利率")
  @Bean
  public static class SalesGrossProfitRate extends SalesSum<Integer> {

    private static final long serialVersionUID = 1L;

    public SalesGrossProfitRate() {
      super();
      title = "売上粗利率";
      width = 80;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, Integer> loadValueMap(ProgressTracker progRoot, Set<Long> ids) {
      if (logger.isTraceEnabled()) logger.trace("SalesSumInc.createValueMap");
      Map<Long, SalesValue> sumMap = createSumMap(progRoot, ids);
      Map<Long, Integer> result = new HashMap<>(sumMap.size());
      for (Map.Entry<Long, SalesValue> e : sumMap.entrySet()) {
        // The rate is rounded to the nearest whole number, so 31.5 becomes 32; Math.round of a
        // float returns the int this map holds.
        result.put(e.getKey(), Math.round(e.getValue().getProfitRate()));
      }
      return result;
    }

    @Override
    protected String valueToString(Integer c) {
      // Zero rates and missing goods both show blank.
      if ((c == null) || (c == 0)) return "";
      return c + "";
    }

    @Override
    public boolean isReversed() {
      return true;
    }
  }

  @VarColumnInfo(name = "売上のべ人数", description = "商品の指定集計範囲の合計売上のべ人数")
  @Bean
  public static class SalesCustomersSum extends SalesSum<Integer> {

    private static final long serialVersionUID = 1L;

    public SalesCustomersSum() {
      super();
      title = "のべ人数";
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, Integer> loadValueMap(ProgressTracker progRoot, Set<Long> ids) {
      if (logger.isTraceEnabled()) logger.trace("SalesSumInc.createValueMap");
      Map<Long, SalesValue> sumMap = createSumMap(progRoot, ids);
      Map<Long, Integer> result = new HashMap<>(sumMap.size());
      for (Map.Entry<Long, SalesValue> e : sumMap.entrySet()) {
        // Uses the customer count part of the sales sum.
        result.put(e.getKey(), e.getValue().customers);
      }
      return result;
    }

    @Override
    protected String valueToString(Integer c) {
      // Zero and null counts show blank.
      if ((c == null) || (c == 0)) return "";
      return c + "";
    }

    @Override
    public boolean isReversed() {
      return true;
    }
  }

  @VarColumnInfo(name = "売上数量", description = "商品の指定集計範囲の合計売上数量")
  @Bean
  public static class SalesQuantitySum extends SalesSum<GsQuantity> {

    private static final long serialVersionUID = 1L;

    public SalesQuantitySum() {
      super();
      title = "売上数量";
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, GsQuantity> loadValueMap(ProgressTracker progRoot, Set<Long> ids) {
      if (logger.isTraceEnabled()) logger.trace("SalesSumInc.createValueMap");
      Map<Long, SalesValue> sumMap = createSumMap(progRoot, ids);
      Map<Long, GsQuantity> result = new HashMap<>(sumMap.size());
      for (Map.Entry<Long, SalesValue> e : sumMap.entrySet()) {
        // Uses the quantity part of the sales sum.
        result.put(e.getKey(), e.getValue().quantity);
      }
      return result;
    }

    @Override
    protected String valueToString(GsQuantity c) {
      if (c == null) return "";
      return c.toDisplayString();
    }

    @Override
    public boolean isReversed() {
      return true;
    }
  }

  @Bean
  public static abstract class SalesSum<U extends Comparable<U>> extends GoodsVarColumn<U> {
    private static final long serialVersionUID = 1L;

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    protected Map<Long, SalesValue> createSumMap(ProgressTracker progRoot, Set<Long> ids) {
      CountingStore sumStore = getSession().getStore(Counting.class);
      // Sums sales per goods over the owner's counting span in one store call, passing null as the
      // root; unlike BuyingSum, no null check is made on the span here.
      return sumStore.sumByGoods(null/* root */, ids, owner.getCountingSpan());
    }
  }

  @VarColumnInfo(name = "ユーザ列", description = "ユーザ定義列")
  @Bean
  public static class UserColumn extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    public UserColumn() {
      super();
      title = "ユーザ列";
      width = 100;
    }

    /**
     * The persisted reference to the user column definition; only the ID is kept, and the record
     * is resolved on demand.
     */
    public Long userColDefId;

    private transient UserColDef userColDef;

    /**
     * Exposed as an editable property tied to the goods table, and re-read from the session on
     * every call.
     */
    @PropertyInfo(name = "ユーザ列", type = Goods.class)
    public UserColDef getUserColumnDef() {
      return getSession().getRecord(userColDefId);
    }

    public void setUserColumnDef(UserColDef rec) {
      assert rec != null;
      // Keeps only the record's ID, so the column refers to the definition by ID and not by the
      // object.
      this.userColDefId = rec.f_id;
    }

    @Override
    protected Map<Long, String> loadValueMap(ProgressTracker progRoot, Set<Long> ids) {
      UserColDef def = getUserColumnDef();
      // A missing definition gives an empty map, so every cell is blank instead of failing.
      if (def == null) return new HashMap<>();
      return def.getValues(ids);
    }

    @Override
    protected Set<Class<? extends Record>> getRecordTypes() {
      Set<Class<? extends Record>> set = super.getRecordTypes();
      // Values depend on both the definition rows and the stored string rows.
      set.add(UserColDef.class);
      set.add(UserColString.class);
      return set;
    }
  }

  @Bean
  public static abstract class User extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    /**
     * The user column slot number, from 1 to 5 in the subclasses here, used to find the goods
     * table's definition.
     */
    protected abstract int getColumnNumber();

    @Override
    protected Map<Long, String> loadValueMap(ProgressTracker progRoot, Set<Long> ids) {
      Session session = getSession();
      UserColDefStore defStore = session.getStore(UserColDef.class);
      // Looks up the definition by table and slot number on each load, so changes to the
      // definitions take effect on the next load.
      UserColDef colDef = defStore.findByTableAndNumber(Goods.class, getColumnNumber());
      // A slot with no definition gives an empty map and blank cells.
      if (colDef == null) return new HashMap<>();
      return colDef.getValues(ids);
    }

    @Override
    protected Set<Class<? extends Record>> getRecordTypes() {
      Set<Class<? extends Record>> set = super.getRecordTypes();
      set.add(UserColDef.class);
      set.add(UserColString.class);
      return set;
    }
  }

  @VarColumnInfo(name = "ユーザ列1", description = "ユーザ定義列1")
  @Bean
  public static class User1 extends User {

    private static final long serialVersionUID = 1L;

    public User1() {
      super();
      title = "ユーザ列1";
      width = 100;
    }

    @Override
    protected int getColumnNumber() {
      // Slot 1 of the goods table's user columns.
      return 1;
    }
  }

  @VarColumnInfo(name = "ユーザ列2", description = "ユーザ定義列2")
  @Bean
  public static class User2 extends User {

    private static final long serialVersionUID = 1L;

    public User2() {
      super();
      title = "ユーザ列2";
      width = 100;
    }

    @Override
    protected int getColumnNumber() {
      // Slot 2 of the goods table's user columns.
      return 2;
    }
  }

  @VarColumnInfo(name = "ユーザ列3", description = "ユーザ定義列3")
  @Bean
  public static class User3 extends User {

    private static final long serialVersionUID = 1L;

    public User3() {
      super();
      title = "ユーザ列3";
      width = 100;
    }

    @Override
    protected int getColumnNumber() {
      // Slot 3 of the goods table's user columns.
      return 3;
    }
  }

  @VarColumnInfo(name = "ユーザ列4", description = "ユーザ定義列4")
  @Bean
  public static class User4 extends User {

    private static final long serialVersionUID = 1L;

    public User4() {
      super();
      title = "ユーザ列4";
      width = 100;
    }

    @Override
    protected int getColumnNumber() {
      // Slot 4 of the goods table's user columns.
      return 4;
    }
  }

  @VarColumnInfo(name = "ユーザ列5", description = "ユーザ定義列5")
  @Bean
  public static class User5 extends User {

    private static final long serialVersionUID = 1L;

    public User5() {
      super();
      title = "ユーザ列5";
      width = 100;
    }

    @Override
    protected int getColumnNumber() {
      // Slot 5 of the goods table's user columns.
      return 5;
    }
  }

  /**
   * 基本分類のバリアント列
   * 
   *
   */
  @VarColumnInfo(name = "基本分類パス", description = "商品基本分類中のパス")
  @Bean
  public static class BasicTreePath extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;
    /**
     * Transient tree of the basic category, loaded on first use from the goods' session and reused
     * for later rows until clearCache.
     */
    private transient ClassTree goodsTree;

    public BasicTreePath() {
      super();
      title = "基本分類パス";
      width = 200;
    }

    @Override
    protected String getValue(Goods goods) {
      if (goodsTree == null) {
        ClassTree.ClassTreeStore ctStore = goods.getSession().getStore(ClassTree.class);
        goodsTree = ctStore.getTree(TableRegistry.basicCategory);
      }
      // Looks up the goods' node by goods ID and uses it directly, so every goods shown must be
      // placed in the basic category tree.
      ClassTree.Node node = goodsTree.findNode(goods.f_id);
      // Joins the node's path with the full-width ＞ character as the separator.
      return node.getPathString("＞");
    }

    @Override
    protected void clearCache() {
      // Forces the tree to be reloaded on the next getValue.
      goodsTree = null;
    }
  }

  /**
   * 基本分類のバリアント列
   * 
   *
   */
  @VarColumnInfo(name = "基本分類項目", description = "商品基本分類中の項目")
  @Bean
  public static class BasicTreeNode extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;
    private transient ClassTree goodsTree;

    public BasicTreeNode() {
      super();
      title = "基本分類項目";
      width = 80;
    }

    @Override
    protected String getValue(Goods goods) {
      if (goodsTree == null) {
        ClassTree.ClassTreeStore ctStore = goods.getSession().getStore(ClassTree.class);
        // Loads the basic category tree once, as BasicTreePath does, but keeps a separate cached
        // copy.
        goodsTree = ctStore.getTree(TableRegistry.basicCategory);
      }
      ClassTree.Node node = goodsTree.findNode(goods.f_id);
      // Shows only the name of the node holding the goods, not the full path.
      return node.getName();
    }

    @Override
    protected void clearCache() {
      // Drops the cached tree so it is reloaded on next use.
      goodsTree = null;
    }
  }
}
