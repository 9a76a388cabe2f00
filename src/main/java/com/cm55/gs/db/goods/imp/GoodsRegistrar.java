/*
 * Imports one parsed update row at a time into goods data. registerRowFor opens a transaction per
 * row, gets the Goods record through findOrCreateGoods, and then writes the supplier code, order
 * policy, prices, image, class-tree placement and user columns for that record. Most lookups pass
 * through filterColumn, which drops a column when the template lacks it or the settings' allowed
 * set excludes it. The class tree is locked at most once per registrar, and the result is kept in
 * treeState across rows. The tree is saved only when commitClassTree is called after the rows have
 * been registered.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeHandler;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.GoodsImage;
import com.cm55.gs.db.goods.GoodsImage.GoodsImageStore;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.goods.OrderPolicy.OrderPolicyStore;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceHistory;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc.*;
import com.cm55.gs.db.goods.imp.GoodsUpdateImportModel.UpdateRow;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.PurchasePrice.PurchasePriceStore;
import com.cm55.gs.db.usercol.UserColDef;
import com.cm55.gs.db.usercol.UserColDef.UserColDefStore;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ObjectUtil;
import com.cm55.util.TextUtil;

import java.util.Set;

/** インポート用商品登録処理 */
class GoodsRegistrar {

  /** 商品コードを強制指定するかどうかを持つ設定 */
  public interface ForcedCodeSettings extends RegistrarSettings {
    /**
     * Read only when a new goods is created. Settings used for new rows must implement this
     * interface, or the cast in findOrCreateGoods throws ClassCastException.
     */
    boolean isForcedCode();
  }

  public interface RegistrarSettings {
    /**
     * The node under which imported class paths are built. Its tree is also the one that
     * commitClassTree saves.
     */
    ClassTree.Node getClassNode();
    boolean isWriteSupplier();
    boolean isWriteMaker();
    /**
     * Date at which the tax-distinguished prices are forced into their history.
     */
    EDate getPriceStartDate();
    /**
     * Date at which the untaxed prices (standard purchase price and carfare) are forced into their
     * history.
     */
    EDate getPriceEndDate();
    
    /** 登録対象とするカラムクラスを返す。nullなら全カラム */
    Set<Class<? extends GoodsColumnFunc>> getAllowedColumns();
  }

  public interface SettingsSnapshot extends RegistrarSettings {
  }

  /**
   * Used only for trace output, and each call is guarded by isTraceEnabled so no message string is
   * built when tracing is off.
   */
  private static final Logger log = LogFactory2.getLogger(GoodsRegistrar.class);

  /**
   * Shared by every write in this class. Each registerRowFor call begins its own transaction on
   * it.
   */
  private Session session;

  /**
   * Consulted through lacksFunc to skip columns the import file does not carry.
   */
  private ImportTemplate template;

  private RegistrarSettings settings;
  
  /** 分類ツリーのロック・書き込み状態 */
  private enum TreeState {
    /** 未ロック */
    NONE,
    /** ロックに失敗 */
    FAILED,
    /** ロック済み */
    LOCKED,
    /** ツリーノードが書き込まれた */
    WRITTEN
  }
  /**
   * Lives as long as the registrar, so a lock taken or failed on one row decides tree handling for
   * every later row.
   */
  private TreeState treeState = TreeState.NONE;

  /**
   * Stores the collaborators only. The class tree is neither locked nor touched until the first
   * row that carries a class column.
   */
  public GoodsRegistrar(Session session, ImportTemplate template, RegistrarSettings settings) {
    if (log.isTraceEnabled()) log.trace("GoodsRegistrar");
    this.session = session;
    this.template = template;
    this.settings = settings;
  }

  /** 分類ツリーに書き込みがあった場合、ツリーを保存する */
  public void commitClassTree() {
    // Rows that only locked the tree, or that found the goods already in place, leave the state
    // below WRITTEN, so nothing is saved.
    if (treeState != TreeState.WRITTEN) return;
    ClassTree tree = settings.getClassNode().getTree();
    try {
      tree.write(null);
    } catch (DbException dbe) {
      throw dbe;
    }
  }

  /**
   * Treats the row as a new goods.
   */
  public void registerRow(UpdateRow<?> row) {
    registerRowFor(row, null);
  }

  /** 商品IDが指定されていればその商品を、nullなら新規の商品を登録対象とする */
  public void registerRowFor(UpdateRow<?> row, Long f_id) {

    // The per-row steps below run in a fixed order because every later writer keys its records on
    // goods.f_id, which findOrCreateGoods supplies.
    if (log.isTraceEnabled()) log.trace("register " + row);

    // 例外発生時はロールバックする
    Transaction tx = session.beginTransaction();
    try {

      // 既存の商品ならば取得、新規ならば保存する。
      Goods goods = findOrCreateGoods(row, f_id);

      // 業者の商品コードを書き込む
      writeSupplierInfo(row, goods);

      // 発注方針
      writePolicy(row, goods);

      // 各種価格を書き込む
      writeTaxedPrice(row, goods, PriceKind.Maker, MakerPriceExc.class, MakerPriceInc.class);
      writeTaxedPrice(row, goods, PriceKind.Display, DisplayPriceExc.class, DisplayPriceInc.class);
      writeTaxedPrice(row, goods, PriceKind.Selling, SellingPriceExc.class, SellingPriceInc.class);
      writeTaxedPrice(row, goods, PriceKind.Discount, DiscountPriceExc.class, DiscountPriceInc.class);
      writePrice(row, goods, PriceKind.StdPurchase, StdPurchasePrice.class);
      writePrice(row, goods, PriceKind.Carfare, Carfare.class);

      // 商品画像を書き込む
      writeImage(row, goods);

      // 分類ツリーを書き込む
      writeClassTreeNode(row, goods);

      // ユーザー定義欄を処理する。
      writeUserColumns(row, goods);

      tx.commit();
    } finally {
      tx.rollback();
    }
  }

  /**
   * 商品IDが指定されていればその商品を取得し、なければ新規に作成する。
   * 行の値で各項目を更新し、変更があれば書き込む。
   * 
   * @param row 行
   * @param f_id 商品ID
   * @return 商品。
   */
  private Goods findOrCreateGoods(UpdateRow<?> row, Long f_id) {

    // 商品ストアを取得する
    GoodsStore goodsStore = session.getStore(Goods.class);

    Goods goods;

    // Set when any field differs from the stored goods, or always for a new goods, so that the
    // record is written only when needed.
    boolean changed = false;

    if (f_id != null) {

      // すでに商品が決まっている
      goods = (Goods) session.findById(f_id);
      
    } else {

      // 商品新規生成
      goods = goodsStore.createNew();

      // コードが必要かどうか
      Integer forceCode = null;
      // forceCode stays null when forcing is off or the row has no code, which sends control to
      // generateCode below.
      if (((ForcedCodeSettings) settings).isForcedCode()) forceCode = row.getInteger(Code.class);
      
      // コード指定あり。既に使われているコード（ファイル内の前の行や既存の商品）には他のコードを割り当てる
      if (forceCode != null && goodsStore.findByCode(forceCode) == null) {
        goodsStore.registerUsedCode(forceCode);
        goods.gds_code = forceCode;
        
      } else {
        // コードを自動生成する
        goods.gds_code = goodsStore.generateCode();
      }
      changed = true;  
    }

    // 商品名
    String name = row.getString(filterColumn(Name.class));
    // Whitespace is collapsed before the comparison, so values that differ only in spacing do not
    // count as a change.
    name = TextUtil.collapseWhitespace(name);
    if (name != null && !name.equals(goods.gds_name)) {
      goods.gds_name = name;
      changed = true;
    }

    // フリガナ
    String yomi = row.getString(filterColumn(Yomi.class));
    yomi = TextUtil.collapseWhitespace(yomi);
    if (yomi != null && !yomi.equals(goods.gds_yomi)) {
      goods.setYomi(yomi);
      changed = true;
    }

    // 商品仕様
    String spec = row.getString(filterColumn(Spec.class));
    spec = TextUtil.collapseWhitespace(spec);
    if (spec != null && !spec.equals(goods.gds_spec)) {
      goods.setSpec(spec);
      changed = true;
    }

    // JANコード
    String jan = row.getString(filterColumn(JanCode.class));
    if (jan != null && !jan.equals(goods.getJanString())) { // 空文字列も設定する
      goods.setJanCode(jan);
      changed = true;
    }

    // 各種数
    Integer qtyPerBoard = row.getInteger(filterColumn(QtyPerBoard.class));
    if (qtyPerBoard != null && qtyPerBoard.intValue() != goods.gds_qty_per_board) {
      goods.gds_qty_per_board = qtyPerBoard;
      changed = true;
    }
    Integer qtyPerCase = row.getInteger(filterColumn(QtyPerCase.class));
    if (qtyPerCase != null && qtyPerCase.intValue() != goods.gds_qty_per_case) {
      goods.gds_qty_per_case = qtyPerCase;
      changed = true;
    }

    // 各種サイズ
    Integer height = row.getInteger(filterColumn(Height.class));
    if (height != null && height.intValue() != goods.gds_height) {
      goods.gds_height = height;
      changed = true;
    }
    Integer width = row.getInteger(filterColumn(Width.class));
    if (width != null && width.intValue() != goods.gds_width) {
      goods.gds_width = width;
      changed = true;
    }
    Integer depth = row.getInteger(filterColumn(Depth.class));
    if (depth != null && depth.intValue() != goods.gds_depth) {
      goods.gds_depth = depth;
      changed = true;
    }

    // メイン業者IDの変更
    if (settings.isWriteSupplier() && row.getSource().getSupplier() != null) {
      if (!ObjectUtil.equals(goods.gds_main_supplier_id, row.getSource().getSupplier().f_id)) {
        goods.gds_main_supplier_id = row.getSource().getSupplier().f_id;
        changed = true;
      }
    }
    
    // メーカーの変更
    if (settings.isWriteMaker() && row.getMakerId() != null) {
      if (!ObjectUtil.equals(goods.gds_maker_id, row.getMakerId())) {
        goods.gds_maker_id = row.getMakerId();
        changed = true;
      }
    }
    
    // Nothing is written when no field differs, which keeps reimports of unchanged rows cheap. A
    // DbException here is rethrown, so the row is not committed.
    if (changed) {
      try {
        goods.write(null);
      } catch (DbException dbe) {
        throw dbe;
      }
    }
    return goods;
  }

  /** この商品の業者情報を書き込む。 */
  private void writeSupplierInfo(UpdateRow<?> row, Goods goods) {
    if (log.isTraceEnabled()) log.trace("writeSuppGoodsInfo");

    // 業者の商品コード
    String supplierCode = row.getString(filterColumn(SuppCode.class));
    // Returns early when the row yields no supplier code, including when filterColumn has excluded
    // the column.
    if (supplierCode == null) return;

    // 業者がない場合
    if (row.getSource().getSupplier() == null) return;
    // Records are keyed by the pair of supplier ID and goods ID.
    Long f_supplier_id = row.getSource().getSupplier().f_id;
    
    if (log.isTraceEnabled()) log.trace(" writing [" + supplierCode + "]");
    PurchasePriceStore suppGoodsStore = session.getStore(PurchasePrice.class);

    PurchasePrice suppGoods = suppGoodsStore.findBySupplierAndGoods(f_supplier_id, goods.f_id);
    if (suppGoods == null) {
      suppGoods = suppGoodsStore.createNew();
      suppGoods.pcp_supplier_id = f_supplier_id;
      suppGoods.pcp_goods_id = goods.f_id;
    } else {
      // An existing record with the same code is left unwritten.
      if (ObjectUtil.equals(suppGoods.pcp_goods_code, supplierCode)) return;
    }
    suppGoods.pcp_goods_code = supplierCode;
    try {
      suppGoods.write(null);
    } catch (DbException dbe) {
      // A failed write is printed and swallowed, so the rest of the row still runs.
      dbe.printStackTrace();
    }
  }

  /** 発注方針の書き込み */
  private void writePolicy(UpdateRow<?> row, Goods goods) {
    OrderPolicyStore store = session.getStore(OrderPolicy.class);
    OrderPolicy policy = store.findByGoods(goods.f_id);
    // A goods without a policy gets one here. The policy is then written even when none of the
    // three columns below has a value.
    if (policy == null) {
      policy = store.createNew();
      policy.gop_goods_id = goods.f_id;
    }
    Integer i;

    // 発注点在庫
    i = row.getInteger(filterColumn(OrderPoint.class));
    if (i != null) policy.gop_order_point = new GsQuantity(i);

    // 適正在庫
    i = row.getInteger(filterColumn(AdequateStock.class));
    if (i != null) policy.gop_adequate_stock = new GsQuantity(i);

    // 発注ロット
    i = row.getInteger(filterColumn(OrderUnit.class));
    if (i != null) policy.gop_order_unit = new GsQuantity(i);
    // Any DbException from the policy write is ignored.
    try {
      policy.write(null);
    } catch (DbException dbe) {
    }
  }

  /** 税区分つき価格。どちらかを指定する */
  private void writeTaxedPrice(UpdateRow<?> row, Goods goods, PriceKind priceKind,
      Class<? extends GoodsColumnFunc> exc, Class<? extends GoodsColumnFunc> inc) {
    
    Double withoutTax = row.getDouble(filterColumn(exc));
    Double withTax = row.getDouble(filterColumn(inc));
    // For example, a row with the Display including-tax column set to 1080 and no excluding-tax
    // value reaches the else branch below, which calls forcePrice(start date, 1080, true).
    if (withoutTax == null && withTax == null) return;
    // With assertions off, a row that has both values takes the excluding-tax branch.
    assert withoutTax == null || withTax == null;
    
    PriceSlotDao dao = session.getStore(PriceSlot.class);
    PriceHistory history = dao.historyOf(goods.f_id, priceKind);
    if (withoutTax != null) {
      history.forcePrice(settings.getPriceStartDate(), new GsPrice(withoutTax), false);
    } else {
      assert withTax != null;
      history.forcePrice(settings.getPriceStartDate(), new GsPrice(withTax), true);
    }
  }

  /** 各種の税区分なし価格を書き込む */
  private void writePrice(UpdateRow<?> row, Goods goods, PriceKind priceKind,
      Class<? extends GoodsColumnFunc> valueField) {
    // Only one column feeds these kinds, and its price is always recorded with the tax flag false.
    Double value = row.getDouble(filterColumn(valueField));
    if (value == null) return;
    PriceSlotDao dao = session.getStore(PriceSlot.class);
    PriceHistory history = dao.historyOf(goods.f_id, priceKind);
    history.forcePrice(settings.getPriceEndDate(), new GsPrice(value), false);
  }

  /** 商品画像の書き込み */
  private void writeImage(UpdateRow<?> row, Goods goods) {
    
    if (log.isTraceEnabled()) log.trace("writeGoodsImage " + goods.getFullName());

    // 商品画像ファイルパス
    String imagePath = row.getString(filterColumn(ImagePath.class));
    if (imagePath == null) return;

    // このパスの先の画像を読み込む
    byte[] imageData = row.readBytes(imagePath);
    if (imageData == null) return;
    

    if (log.isTraceEnabled()) log.trace("got image bytes " + imageData.length);
    GoodsImageStore imageStore = session.getStore(GoodsImage.class);

    // 画像取得or新規生成
    GoodsImage image = imageStore.findByGoodsId(goods.f_id);
    if (image == null) {
      if (log.isTraceEnabled()) log.trace("not found new image");
      image = imageStore.createNew();
      image.goi_goods_id = goods.f_id;
    }
    // An existing image for the goods is replaced rather than added to.
    image.goi_image_data = imageData;
    try {
      if (log.isTraceEnabled()) log.trace("writing image");

      image.write(null);
    } catch (DbException dbe) {}
    if (log.isTraceEnabled()) log.trace("written");
  }

  // ツリーに登録する
  private void writeClassTreeNode(UpdateRow<?> row, Goods goods) {
    if (log.isTraceEnabled()) log.trace("writeClassTreeNode");

    // 第一カラムが存在しない場合は何もしない
    if (filterColumn(Class1.class) == null) return;
    // After one failed lock, every later row skips the tree without retrying.
    if (treeState == TreeState.FAILED) return;

    // ノードを取得する
    Node startNode = settings.getClassNode();

    // 分類ツリー
    ClassTree tree = startNode.getTree();

    // ロックが未実施ならここでやってみる
    if (treeState == TreeState.NONE) {
      // ロックできなければ以降ツリーは処理しない
      if (tree.lock(null) != null) {
        if (log.isTraceEnabled()) log.trace("treeLockFailed");
        treeState = TreeState.FAILED;
        return;
      }
      treeState = TreeState.LOCKED;
    }


    // 分類（１、２，...）を受け取る
    String classNames[] = new String[GoodsColumnFunc.classColumns.length];
    for (int i = 0; i < classNames.length; i++) {
      // A filtered-out column contributes whatever the row returns for null, and that value is
      // what ends the path walk below.
      classNames[i] = row.getString(filterColumn(GoodsColumnFunc.classColumns[i]));
    }
    if (log.isTraceEnabled()) {
      StringBuilder str = new StringBuilder();
      for (int i = 0; i < classNames.length; i++) str.append(classNames[i] + "　");
      log.trace("classes ... " + str);
    }
    
    ClassTreeHandler cth = tree.getHandler();
    Node dst = startNode;
    // The walk stops at the first null level. For example, Class1 "Food", Class2 null and Class3
    // "Snack" place the goods under Food, and Snack is ignored.
    for (int i = 0; i < classNames.length; i++) {
      if (classNames[i] == null) break;
      dst = findOrCreateChildNode(cth, dst, classNames[i]);
    }
    if (log.isTraceEnabled())
      log.trace("dstNode:" + dst.getName() + " " + dst.getNodeId());
    // Nodes that already hold this goods ID. They are compared with dst by reference.
    Node[] nodeSet = tree.findNodesOf(goods.f_id);

    // 既に登録されているノード
    for (Node node: nodeSet) {
      if (node == dst) return; // 同じところなら処理を中断する
    }

    // ツリーの書き込み
    if (!tree.ctr_duplicatable) {
      if (nodeSet.length > 0) {
        Node src = nodeSet[0];
        if (log.isTraceEnabled())
          log.trace(("moving id " + src + " to " + dst));
        tree.moveItems(src, new Long[] {goods.f_id}, dst, -1);
      } else {
        Item item = cth.createItem();
        item.id = goods.f_id;
        dst.getItems().add(item);
      }
    } else {
      // 複数関係のみ
      Item item = cth.createItem();
      item.id = goods.f_id;
      dst.getItems().add(item);
    }
    // Marks the tree dirty so that commitClassTree will save it.
    treeState = TreeState.WRITTEN;

  }

  /** ユーザー定義欄 */
  private void writeUserColumns(UpdateRow<?> row, Goods goods) {
    if (log.isTraceEnabled())
      log.trace(("writeUserColumns " + goods.getFullName()));

    UserColDefStore userColStore = session.getStore(UserColDef.class);
    for (int i = 0; i < GoodsColumnFunc.userColumns.length; i++) {
      Class<? extends GoodsColumnFunc> cls = GoodsColumnFunc.userColumns[i];
      // Unlike the other writers, this check skips only columns the template lacks. The
      // allowed-column setting is not applied here.
      if (template.lacksFunc(cls)) continue;
      String text = row.getString(cls);
      if (text == null) continue;

      if (log.isTraceEnabled())
        log.trace((" writing userColumn:" + (i + 1) + ", value:" + text));
      // User column numbers are 1-based, so userColumns[0] is stored as column 1.
      userColStore.setColumnValue(Goods.class, goods.f_id, i + 1, text);
    }
  }

  /** 指定名のノードを探し、なければ作成して返す */
  private Node findOrCreateChildNode(ClassTreeHandler cth, Node parent, String name) {
    Node children[] = parent.getChildren();

    // 存在すれば、それを返す
    for (Node child : children) {
      // Names must match exactly, and the first match wins.
      if (child.getName().equals(name)) return child;
    }

    // 存在しないので作成
    Node child = cth.createNode();
    child.setName(name);
    parent.addChild(child);
    
    if (log.isTraceEnabled())
      log.trace(("node creation:" + name));
    return child;
  }

  /** テンプレートと設定で対象外のカラムならnullを返す */
  private Class<? extends GoodsColumnFunc> filterColumn(Class<? extends GoodsColumnFunc> cls) {
    if (template.lacksFunc(cls)) return null;
    // A null allowed set means no restriction beyond the template.
    if (settings.getAllowedColumns() == null) return cls;
    if (settings.getAllowedColumns().contains(cls)) return cls;
    return null;
  }

}
