/*
 * Catalogues the column kinds a goods import can map. Each nested class is a ColumnFunc subclass
 * labelled by @ColumnFuncName, and its no-argument constructor passes a fixed shift, plus a group
 * number for some, up to ColumnFunc. The four price kinds come as Inc and Exc twins: they carry
 * GROUP_INC or GROUP_EXC and name each other through getPairedFunc, while the board and case
 * quantities share GROUP_QTY. Package-level static arrays then fix which columns each layout
 * offers and in what order; the bargain, buying, EDLP and free-order templates each return one of
 * them from getFuncClasses. How shift and group are used is left to ColumnFunc.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ColumnFuncName;
import com.cm55.util.Bean;

@Bean
public class GoodsColumnFunc extends ColumnFunc {

  /**
   * Every nested class repeats serialVersionUID = 1L; changing any of them makes its serialized
   * form incompatible with instances written before.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Group numbers for the two-argument constructor: 1 marks the four Inc price columns and 2 their
   * Exc twins.
   */
  static private final int GROUP_INC = 1;
  static private final int GROUP_EXC = 2;
  /**
   * Shared only by QtyPerBoard and QtyPerCase. Neither overrides getPairedFunc, so the group
   * number is their only link.
   */
  static private final int GROUP_QTY = 3;
  
  
  /**
   * For columns that take no group. The shift is forwarded unchanged, and every subclass here
   * passes either 0 or 2.
   */
  protected GoodsColumnFunc(int shift) {
    super(shift);
  }

  /**
   * Called only by the two quantity columns and the eight Inc/Exc price columns.
   */
  protected GoodsColumnFunc(int shift, int group) {
    super(shift, group);
  }

  /**
   * 商品コード
   */
  @ColumnFuncName(name="商品コード")
  @Bean
  public static class Code extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Code() {
      // Shift 2, as most columns use. Only the fourteen columns Name, Yomi, MakerName, Class1–5,
      // ImagePath and User1–5 pass 0.
      super(2);
    }
  }

  /**
   * 商品名称
   */
  @ColumnFuncName(name="商品名称")
  @Bean
  public static class Name extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Name() {
      super(0);
    }
  }

  /**
   * 商品名よみ
   */
  @ColumnFuncName(name="商品名よみ")
  @Bean
  public static class Yomi extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Yomi() {
      super(0);
    }
  }

  /**
   * 規格
   */
  @ColumnFuncName(name="規格")
  @Bean
  public static class Spec extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Spec() {
      super(2);
    }
  }
  
  /**
   * JANコード
   */
  @ColumnFuncName(name="JANコード")
  @Bean
  public static class JanCode extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public JanCode() {
      super(2);
    }
  }

  /**
   * メーカー名称
   */
  @ColumnFuncName(name="メーカー名称")
  @Bean
  public static class MakerName extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public MakerName() {
      super(0);
    }
  }

  /**
   * ボール入数
   */
  @ColumnFuncName(name="ボール入数")
  @Bean
  public static class QtyPerBoard extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public QtyPerBoard() {
      // GROUP_QTY ties this column to QtyPerCase. The two sit next to each other in defaultColumns
      // and forcedCodeColumns, at indexes 7 and 8.
      super(2, GROUP_QTY);
    }
  }

  /**
   * ケース入数
   */
  @ColumnFuncName(name="ケース入数")
  @Bean
  public static class QtyPerCase extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public QtyPerCase() {
      super(2, GROUP_QTY);
    }
  }

  /**
   * 高さ
   */
  @ColumnFuncName(name="高さ")
  @Bean
  public static class Height extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Height() {
      super(2);
    }
  }

  /**
   * 幅
   */
  @ColumnFuncName(name="幅")
  @Bean
  public static class Width extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Width() {
      super(2);
    }
  }

  /**
   * 奥行き
   */
  @ColumnFuncName(name="奥行き")
  @Bean
  public static class Depth extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Depth() {
      super(2);
    }
  }

  /**
   * 発注点
   */
  @ColumnFuncName(name="発注点")
  @Bean
  public static class OrderPoint extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public OrderPoint() {
      super(2);
    }
  }

  /**
   * 適正在庫数
   */
  @ColumnFuncName(name="適正在庫数")
  @Bean
  public static class AdequateStock extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public AdequateStock() {
      super(2);
    }
  }

  /**
   * 発注単位
   */
  @ColumnFuncName(name="発注単位")
  @Bean
  public static class OrderUnit extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public OrderUnit() {
      super(2);
    }
  }

  /**
   * 仕入先品番
   */
  @ColumnFuncName(name="仕入先品番")
  @Bean
  public static class SuppCode extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public SuppCode() {
      // Closes the block of identity columns that opens the buying, order, bargain, EDLP and stock
      // lists.
      super(2);
    }
  }

  /**
   * 在庫数量
   */
  @ColumnFuncName(name="在庫数量")
  @Bean
  public static class Inventory extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Inventory() {
      super(2);
    }
  }
  
  /**
   * デポ番号
   */
  @ColumnFuncName(name="デポ番号")
  @Bean
  public static class Depot extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Depot() {
      super(2);
    }
  }

  /**
   * ロケ番号
   */
  @ColumnFuncName(name="ロケ番号")
  @Bean
  public static class Location extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Location() {
      // Listed just before Inventory in stockColumns, the only array here that holds either of
      // them.
      super(2);
    }
  }

  
  /**
   * メーカー価格(込)
   */
  @ColumnFuncName(name="メーカー価格(込)")
  @Bean
  public static class MakerPriceInc extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public MakerPriceInc() {
      // GROUP_INC here; the MakerPriceExc twin uses GROUP_EXC with the same shift of 2.
      super(2,GROUP_INC);
    }
    
    /**
     * Points to the Exc twin. Each of the eight price classes returns its opposite, which gives
     * four two-way links (Maker, Display, Selling, Discount), so renaming or removing one side
     * means updating the other side's override too.
     */
    @Override
    public Class<? extends ColumnFunc> getPairedFunc() {
      return MakerPriceExc.class;
    }
    
  }

  /**
   * 表示価格(込)
   */
  @ColumnFuncName(name="表示価格(込)")
  @Bean
  public static class DisplayPriceInc extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public DisplayPriceInc() {
      super(2,GROUP_INC);
    }
    @Override
    public Class<? extends ColumnFunc> getPairedFunc() {
      // Inverse of DisplayPriceExc.getPairedFunc.
      return DisplayPriceExc.class;
    }
  }

  /**
   * 売上価格(込)
   */
  @ColumnFuncName(name="売上価格(込)")
  @Bean
  public static class SellingPriceInc extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public SellingPriceInc() {
      super(2,GROUP_INC);
    }
    @Override
    public Class<? extends ColumnFunc> getPairedFunc() {
      // Inverse of SellingPriceExc.getPairedFunc.
      return SellingPriceExc.class;
    }
  }

  /**
   * 値引価格(込)
   */
  @ColumnFuncName(name="値引価格(込)")
  @Bean
  public static class DiscountPriceInc extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public DiscountPriceInc() {
      super(2,GROUP_INC);
    }
    @Override
    public Class<? extends ColumnFunc> getPairedFunc() {
      // Inverse of DiscountPriceExc.getPairedFunc.
      return DiscountPriceExc.class;
    }
  }

  /**
   * メーカー価格(別)
   */
  @ColumnFuncName(name="メーカー価格(別)")
  @Bean
  public static class MakerPriceExc extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public MakerPriceExc() {
      super(2,GROUP_EXC);
    }
    /**
     * Mirrors MakerPriceInc.getPairedFunc, which closes the two-way link.
     */
    @Override
    public Class<? extends ColumnFunc> getPairedFunc() {
      return MakerPriceInc.class;
    }
  }

  /**
   * 表示価格(別)
   */
  @ColumnFuncName(name="表示価格(別)")
  @Bean
  public static class DisplayPriceExc extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public DisplayPriceExc() {
      super(2,GROUP_EXC);
    }
    @Override
    public Class<? extends ColumnFunc> getPairedFunc() {
      return DisplayPriceInc.class;
    }
  }

  /**
   * 売上価格(別)
   */
  @ColumnFuncName(name="売上価格(別)")
  @Bean
  public static class SellingPriceExc extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public SellingPriceExc() {
      super(2,GROUP_EXC);
    }
    @Override
    public Class<? extends ColumnFunc> getPairedFunc() {
      return SellingPriceInc.class;
    }
  }

  /**
   * 値引価格(別)
   */
  @ColumnFuncName(name="値引価格(別)")
  @Bean
  public static class DiscountPriceExc extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public DiscountPriceExc() {
      super(2,GROUP_EXC);
    }
    @Override
    public Class<? extends ColumnFunc> getPairedFunc() {
      return DiscountPriceInc.class;
    }
  }
  
  /**
   * 標準仕入価格(別)
   */
  @ColumnFuncName(name="標準仕入価格(別)")
  @Bean
  public static class StdPurchasePrice extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public StdPurchasePrice() {
      // Its label says (別), but it is built without a group and has no getPairedFunc, so it stays
      // outside the Inc/Exc pairing. Carfare below is built the same way.
      super(2);
    }
  }
  
  /**
   * 標準運賃(別)
   */
  @ColumnFuncName(name="標準運賃(別)")
  @Bean
  public static class Carfare extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Carfare() {
      super(2);
    }
  }

  /**
   * Class1 to Class5 differ only in their label. All pass shift 0, and they are gathered in
   * classColumns in numeric order.
   */
  @ColumnFuncName(name="分類1")
  @Bean
  public static class Class1 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Class1() {
      super(0);
    }
  }
  @ColumnFuncName(name="分類2")
  @Bean
  public static class Class2 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Class2() {
      super(0);
    }
  }
  @ColumnFuncName(name="分類3")
  @Bean
  public static class Class3 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Class3() {
      super(0);
    }
  }
  @ColumnFuncName(name="分類4")
  @Bean
  public static class Class4 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Class4() {
      super(0);
    }
  }
  @ColumnFuncName(name="分類5")
  @Bean
  public static class Class5 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public Class5() {
      super(0);
    }
  }
  /**
   * Sits between Class5 and User1 in defaultColumns and forcedCodeColumns, at index 30.
   */
  @ColumnFuncName(name="画像パス")
  @Bean
  public static class ImagePath extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public ImagePath() {
      super(0);
    }
  }
  /**
   * User1 to User5 likewise differ only in their label and are gathered in userColumns.
   */
  @ColumnFuncName(name="ユーザ1")
  @Bean
  public static class User1 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public User1() {
      super(0);
    }
  }
  @ColumnFuncName(name="ユーザ2")
  @Bean
  public static class User2 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public User2() {
      super(0);
    }
  }
  @ColumnFuncName(name="ユーザ3")
  @Bean
  public static class User3 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public User3() {
      super(0);
    }
  }
  @ColumnFuncName(name="ユーザ4")
  @Bean
  public static class User4 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public User4() {
      super(0);
    }
  }
  @ColumnFuncName(name="ユーザ5")
  @Bean
  public static class User5 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public User5() {
      super(0);
    }
  }

  /**
   * A raw new Class[] is assigned to Class<GoodsColumnFunc>[], which is why the unchecked warning
   * is suppressed. The elements are subclasses, not GoodsColumnFunc itself. Index N-1 holds
   * ClassN, so index 2 is Class3.
   */
  @SuppressWarnings("unchecked")
  static Class<GoodsColumnFunc> [] classColumns = new Class[] {
    Class1.class,
    Class2.class,
    Class3.class,
    Class4.class,
    Class5.class,
  };
  /**
   * Same layout for the user columns: index 0 is User1 and index 4 is User5.
   */
  @SuppressWarnings("unchecked")
  static Class<GoodsColumnFunc> [] userColumns= new Class[] {
    User1.class,
    User2.class,
    User3.class,
    User4.class,
    User5.class,
  };
  
  /**
   * 仕入価格
   */
  @ColumnFuncName(name="仕入価格")
  @Bean
  public static class BuyingPrice extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    /**
     * BuyingPrice and BuyingQuantity appear only in buyingColumns.
     */
    public BuyingPrice() {
      super(2);
    }
  }

  /**
   * 仕入数量
   */
  @ColumnFuncName(name="仕入数量")
  @Bean
  public static class BuyingQuantity extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public BuyingQuantity() {
      super(2);
    }
  }

  /**
   * Buying layout: the six identity columns Code, Name, Yomi, MakerName, JanCode and SuppCode,
   * then BuyingPrice and BuyingQuantity. Spec is absent, unlike in the bargain and EDLP lists.
   */
  @SuppressWarnings("unchecked")
  static Class<GoodsColumnFunc>[] buyingColumns = new Class[] {
    Code.class,
    Name.class,
    Yomi.class,
    MakerName.class,
    JanCode.class,
    SuppCode.class,
    BuyingPrice.class,
    BuyingQuantity.class,
  };
  
  /**
   * 発注価格
   */
  @ColumnFuncName(name="発注価格")
  @Bean
  public static class OrderPrice extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public OrderPrice() {
      super(2);
    }
  }

  /**
   * 発注数量
   */
  @ColumnFuncName(name="発注数量")
  @Bean
  public static class OrderQuantity extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public OrderQuantity() {
      super(2);
    }
  }
  
  /**
   * Order layout: the same six identity columns as buyingColumns, in the same order, then
   * OrderPrice and OrderQuantity.
   */
  @SuppressWarnings("unchecked")
  static Class<GoodsColumnFunc>[] orderColumns = new Class[] {
    Code.class,
    Name.class,
    Yomi.class,
    MakerName.class,
    JanCode.class,
    SuppCode.class,
    OrderPrice.class,
    OrderQuantity.class,
  };
  
  /**
   * 特売価格
   */
  @ColumnFuncName(name="特売価格")
  @Bean
  public static class BargainPrice extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public BargainPrice() {
      super(2);
    }
  }

  /**
   * チラシ番号
   */
  @ColumnFuncName(name="チラシ番号")
  @Bean
  public static class FlyerNumber extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public FlyerNumber() {
      super(2);
    }
  }
  
  /**
   * 日替・時間限定１
   */
  @ColumnFuncName(name="日替・時間限定１")
  @Bean
  public static class SpecialPrice1 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public SpecialPrice1() {
      // SpecialPrice1 to SpecialPrice3 appear in both bargainColumns and specialPriceColumns as
      // the same Class objects.
      super(2);
    }
  }
  
  /**
   * 日替・時間限定２
   */
  @ColumnFuncName(name="日替・時間限定２")
  @Bean
  public static class SpecialPrice2 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public SpecialPrice2() {
      super(2);
    }
  }

  /**
   * 日替・時間限定３
   */
  @ColumnFuncName(name="日替・時間限定３")
  @Bean
  public static class SpecialPrice3 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public SpecialPrice3() {
      super(2);
    }
  }
  
  /**
   * Bargain layout: the identity columns with Spec inserted after Yomi (seven in all), then
   * BargainPrice, FlyerNumber and SpecialPrice1 to SpecialPrice3, for twelve entries.
   */
  @SuppressWarnings("unchecked")
  static Class<GoodsColumnFunc>[] bargainColumns = new Class[] {
    Code.class,
    Name.class,
    Yomi.class,
    Spec.class,
    MakerName.class,
    JanCode.class,
    SuppCode.class,
    BargainPrice.class,
    FlyerNumber.class,
    SpecialPrice1.class,
    SpecialPrice2.class,
    SpecialPrice3.class,
  };
  
  /**
   * Holds the last three entries of bargainColumns, in the same order, as a separate array.
   */
  @SuppressWarnings("unchecked")
  static Class<GoodsColumnFunc> [] specialPriceColumns = new Class[] {
    SpecialPrice1.class,
    SpecialPrice2.class,
    SpecialPrice3.class,
  };
  
  /**
   * EDLP1
   */
  @ColumnFuncName(name="EDLP1")
  @Bean
  public static class EDLP1 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public EDLP1() {
      // EDLP1 to EDLP5 differ only in their label and fill the last five slots of edlpColumns.
      super(2);
    }
  }

  /**
   * EDLP2
   */
  @ColumnFuncName(name="EDLP2")
  @Bean
  public static class EDLP2 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public EDLP2() {
      super(2);
    }
  }

  /**
   * EDLP3
   */
  @ColumnFuncName(name="EDLP3")
  @Bean
  public static class EDLP3 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public EDLP3() {
      super(2);
    }
  }
  
  /**
   * EDLP4
   */
  @ColumnFuncName(name="EDLP4")
  @Bean
  public static class EDLP4 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public EDLP4() {
      super(2);
    }
  }
  
  /**
   * EDLP5
   */
  @ColumnFuncName(name="EDLP5")
  @Bean
  public static class EDLP5 extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public EDLP5() {
      super(2);
    }
  }
  
  /**
   * EDLP layout: the same seven identity columns as bargainColumns, then EDLP1 to EDLP5, for
   * twelve entries.
   */
  @SuppressWarnings("unchecked")
  static Class<GoodsColumnFunc>[] edlpColumns = new Class[] {
      Code.class,
      Name.class,
      Yomi.class,
      Spec.class,
      MakerName.class,
      JanCode.class,
      SuppCode.class,
      EDLP1.class,
      EDLP2.class,
      EDLP3.class,
      EDLP4.class,
      EDLP5.class
  };
  
  /**
   * 商品コード(強制)
   */
  @ColumnFuncName(name="商品コード(強制)")
  @Bean
  public static class ForcedCode extends GoodsColumnFunc {
    private static final long serialVersionUID = 1L;
    public ForcedCode() {
      // Takes Code's place at index 0 of forcedCodeColumns, with the same shift of 2 and no group.
      super(2);
    }
  }

  /**
   * Matches defaultColumns entry for entry, except that index 0 is ForcedCode instead of Code.
   * Both hold 36 entries, and an edit to one leaves the other unchanged, so their positions line
   * up only while both are changed together.
   */
  @SuppressWarnings("unchecked")
  static Class<GoodsColumnFunc>[] forcedCodeColumns = new Class[] {
    ForcedCode.class,
    Name.class,
    Yomi.class,
    Spec.class,
    MakerName.class,
    JanCode.class,
    SuppCode.class,
    QtyPerBoard.class,
    QtyPerCase.class,
    Height.class,
    Width.class,
    Depth.class,
    OrderPoint.class,
    AdequateStock.class,
    OrderUnit.class,
    MakerPriceInc.class,
    DisplayPriceInc.class,
    SellingPriceInc.class,
    DiscountPriceInc.class,
    MakerPriceExc.class,
    DisplayPriceExc.class,
    SellingPriceExc.class,
    DiscountPriceExc.class,
    StdPurchasePrice.class,
    Carfare.class,
    Class1.class,
    Class2.class,
    Class3.class,
    Class4.class,
    Class5.class,
    ImagePath.class,
    User1.class,
    User2.class,
    User3.class,
    User4.class,
    User5.class,
  };

  /**
   * Full goods layout of 36 columns. The Inc prices come before the Exc prices, so each twin sits
   * four slots from its partner: MakerPriceInc is at index 15 and MakerPriceExc at 19.
   */
  @SuppressWarnings("unchecked")
  static Class<GoodsColumnFunc> [] defaultColumns = new Class[] {
    Code.class,
    Name.class,
    Yomi.class,
    Spec.class,
    MakerName.class,
    JanCode.class,
    SuppCode.class,
    QtyPerBoard.class,
    QtyPerCase.class,
    Height.class,
    Width.class,
    Depth.class,
    OrderPoint.class,
    AdequateStock.class,
    OrderUnit.class,
    MakerPriceInc.class,
    DisplayPriceInc.class,
    SellingPriceInc.class,
    DiscountPriceInc.class,
    MakerPriceExc.class,
    DisplayPriceExc.class,
    SellingPriceExc.class,
    DiscountPriceExc.class,
    StdPurchasePrice.class,
    Carfare.class,
    Class1.class,
    Class2.class,
    Class3.class,
    Class4.class,
    Class5.class,
    ImagePath.class,
    User1.class,
    User2.class,
    User3.class,
    User4.class,
    User5.class,
  };
  
  /**
   * Stock layout: the six identity columns without Spec, then Location and Inventory.
   */
  @SuppressWarnings("unchecked")
  static Class<GoodsColumnFunc> [] stockColumns = new Class[] {
    Code.class,
    Name.class,
    Yomi.class,
    MakerName.class,
    JanCode.class,
    SuppCode.class,
    Location.class,
    Inventory.class,
  };
}
