/*
 * Totals inventory body price, tax and carfare for each class-tree node on a chosen day, using the
 * per-goods inventory data that loadForDate loads. Changing the date, tree, nodes or maximum level
 * only clears the cached slot list. ensureComputed rebuilds the totals lazily on the next
 * slotCount, getSlot, getRootSlot or getMessage call. Each selected node becomes a PriceSlot,
 * built recursively, that holds its own goods' sums plus those of all its descendants. A root slot
 * adds the selected nodes together.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.inventory.InventoryLog;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 棚卸集計。
 * <p>
 * PriceSlotインスタンスが、合計値を保持している。
 * <ul>
 * <li>各個体の集計 ... GoodsInvから集計
 * <li>各分類の集計   ... 自分が保持する個体の集計値と、子分類slotの集計値を集計
 * <li>子分類slotの集計値 ... 子分類のもつ個体の集計値 + さらにその子分類の集計値
 * </ul>
 * これによりツリー状の集計となる。
 * 
 */
public class InventoryPriceView {
  
  private static final Logger log = LogFactory2.getLogger(InventoryPriceView.class);
  
  /** ORMセッション */
  private Session session;
  
  /** 集計基準日 */
  private EDate date;
  
  /** 内訳表示最大レベル。マイナスであれば制限なし */
  private int maxLevel = -1;
  
  /** 対象の分類ツリー */
  private ClassTree tree;
  
  /** 対象となる分類。複数選択が可能 */
  private ClassTree.Node[] nodes = new ClassTree.Node[0];

  /** 棚卸日時における商品ごとの在庫情報。【key:商品id, value:在庫情報】 */
  private Map<Long, InventoryLog.GoodsInv> goodsInvs; 
  
  /** 警告メッセージテキスト */
  private String message = "";

  /** スロットのFlatなリスト */
  private PriceSlot[] slots;
  
  /** ルートとなるスロット */
  private PriceSlot rootSlot;
  
  /** コンストラクタ */
  public InventoryPriceView(Session session) { 
    // The session is assigned first because loadForDate(null) uses it at once to compute today's
    // data.
    this.session = session;
    // 初期値は当日の現在取得inventryLog
    loadForDate(null);
  }

  /**
   * 指定した日付の内容を取得する
   * @return true/成功。false/日付に該当ログが無かった。
   */
  public boolean loadForDate(EDate date) {
    
    this.date = date;
    this.goodsInvs = null;
    
    // Clears the cached slots so that the next read recomputes against the newly loaded goods
    // data.
    reset();
    
    // 当日の場合は、現在取得のinventryLogを使用できる
    InventoryLog.InventoryLogStore logStore = session.getStore(InventoryLog.class);
    // A null date or today's date uses the live computation instead of a stored log.
    if (this.date == null || this.date.equals(new EDate())) {
      goodsInvs = logStore.computeDayData().goodsMap; // 現時点のもの
      return true;
    }
    InventoryLog invLog = logStore.findByDate(date); // 指定日のもの
    // goodsInvs stays null here, so ensureComputed reports missing data instead of totals.
    if (invLog == null) return false;
    
    InventoryLog.DayData toData = invLog.getDayData();
    goodsInvs = toData.goodsMap ;
    return true;
  }

  /** 集計基準日 取得 */
  public EDate getDate() { return date; }
  
  /** 内訳最大表示レベル いっぱい表示するには -1 とする */
  public void setMaxLevel(int value) {
    this.maxLevel = value;
    reset();
  }
  
  /** 内訳最大表示レベル */
  public int getMaxLevel() { return maxLevel; } 
  
  /** ツリー・ノードを設定する。 */
  public void setTree(ClassTree tree, ClassTree.Node[] nodes) {
    this.tree = tree; 
    this.nodes = nodes;
    reset();
  }
  
  /** 対象のツリーを取得する */
  public ClassTree getTree() { return tree; } 
  
  /** 対象とする分類ノードを取得する */
  public ClassTree.Node[] getNodes() {return nodes;}
  
  /** 各ノードの合計値を計算するオブジェクト */
  public class PriceSlot {
    
    final private int level;
    final private ClassTree.Node node;
    
    // 最終集計値(自分及び「以下」のノードを集計)
    private GsPrice bodyPrice = GsPrice.ZERO;  
    private GsPrice taxPrice = GsPrice.ZERO;
    private GsPrice carfare = GsPrice.ZERO;
    
    /** コンストラクタ */
    private PriceSlot() {
      this.level = -1;
      this.node = null;
    }
    
    /** コンストラクタ */
    private PriceSlot(int level, ClassTree.Node node) {
      this.level = level;
      this.node = node;
    }
    
    /** 集計値を取得する */
    public GsPrice getBodyPrice() { return bodyPrice; }
    public GsPrice getTaxPrice() { return taxPrice; }
    public GsPrice getCarfare() {return carfare; }
    
    /** カウントした個体集計 */
    private void addGoodsInv(InventoryLog.GoodsInv goodsInv) {
      bodyPrice = bodyPrice.add(goodsInv.bodyPrice);
      taxPrice = taxPrice.add(goodsInv.taxPrice);
      carfare = carfare.add(goodsInv.carfare);
    }

    /** 下位スロットの集計をマージ */
    private void addSlot(PriceSlot slot) {
      bodyPrice = bodyPrice.add(slot.bodyPrice);
      taxPrice = taxPrice.add(slot.taxPrice);
      carfare = carfare.add(slot.carfare);
    }
    
    /** このスロットのラベル。すなわち分類名のセット */
    public String getLabel() {
      // Indents by one full-width space per step of distance from the selected node, and numbers
      // by tree level plus one. For example, level 2 on a node of tree level 3 named X gives two
      // spaces followed by "4.X".
      return new String("　　　　　　　　　　　　　　　　　　　　　　　".substring(0, level)+(node.getLevel()+1)+"."+node.getName());
    }
  }
  
  /** リセット */
  public void reset() { this.slots = null; }

  /** 必要なら集計を行う */
  private void ensureComputed() {
    // A non-null slot array means the cached totals are current; reset sets it back to null.
    if (this.slots != null) return;
    
    this.message = "";
    
    if (this.tree == null || this.nodes.length == 0) {
      this.slots = new PriceSlot[0];
      this.message = "分類あるいは項目が指定されていません";
      return;
    }
    if (this.goodsInvs == null) {
      this.slots = new PriceSlot[0];
      this.message = "指定日付の在庫データがありません";
      return;
    }

    // 集計対象となるスロットのリスト
    final List<PriceSlot> slotList = new ArrayList<>();
    
    // 最上位のスロットを作成。これは対象選択項目の複数選択のためである。
    rootSlot = new PriceSlot();
    
    // 対象選択項目のノードに対してそれぞれ集計する
    for (ClassTree.Node node: this.nodes) {

      // An anonymous object supplies a recursive helper that can read slotList, maxLevel and
      // goodsInvs.
      PriceSlot nodeSlot = new Object() {
        /** スロットを構築する */
        protected PriceSlot buildSlot(int distance, ClassTree.Node node) {

          PriceSlot nodeSlot = new PriceSlot(distance, node);
          // The level limit only hides slots from the list. Deeper slots are still built and
          // summed into their parents, so with maxLevel 1 a distance-2 slot is not listed, but its
          // totals appear in its distance-1 parent. Parents are listed before their children.
          if (maxLevel < 0 || distance <= maxLevel) slotList.add(nodeSlot);
          
          // このノードに属する商品について、GoodsInvより集計する。
          for (Long itemId: node.getGoodsIds()) {
            InventoryLog.GoodsInv goodsInv = goodsInvs.get(itemId);
            // Goods with no entry for the day add nothing to the totals.
            if (goodsInv != null) nodeSlot.addGoodsInv(goodsInv);
          }
          
          // 子ノードがある場合、これにより再帰的に集計を行う
          for (int i = 0; i < node.getChildCount(); i++) {
            PriceSlot childSlot = buildSlot(distance + 1, node.getChildAt(i));
            // The child's totals are added only after the recursive call has summed its whole
            // subtree.
            nodeSlot.addSlot(childSlot);
          }
          return nodeSlot;
        }
      }.buildSlot(0, node); 
      // The root slot holds the sum across all selected nodes, and getTotalsText reports it.
      rootSlot.addSlot(nodeSlot);
    }
    slots = slotList.toArray(new PriceSlot[]{});
    
    // 重複可能なツリーだとすると誤差が生じ得るので警告する
    if (tree.ctr_duplicatable) message = "※重複可能分類です。集計値は正しくありません";
  }
  
  /** 分類単位の合計集計されたスロットが並ぶ  */
  public int slotCount() { ensureComputed(); return slots.length; }
  public PriceSlot getSlot(int index) { ensureComputed(); return slots[index]; }
  public PriceSlot getRootSlot() { ensureComputed(); return rootSlot; } 
  
  /** 最上位分類の合計を表示 */
  public String getTotalsText() {
        
    PriceSlot root = getRootSlot();
    // Reads the root through getRootSlot so that stale totals are recomputed first.
    return "商品合計："+root.bodyPrice.getAmount().toString()
          +"　税額合計："+root.taxPrice.getAmount().toString()
          +"　運賃(込)合計："+root.carfare.getAmount().toString();
  }
  
  /** 警告メッセージを取得 */
  public String getMessage() { ensureComputed(); return message; }

}
