/*
 * Totals goods inventory value (body price, tax and carfare, each times quantity) over selected
 * class-tree nodes and flattens them into indented rows. load gathers item ids from every node and
 * reads their inventory records into a map keyed by goods id. It then walks each node depth-first,
 * emitting a row per node before its children, adding its own items' records and then its
 * children's totals. root sums the top nodes, and results stay cached until setTreeNodes or reset.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TreeSummaryModel {

  private static final Logger log = LogFactory2.getLogger(TreeSummaryModel.class);

  protected Session session;

  protected ClassTree tree;

  /**
   * Empty until setTreeNodes is called.
   */
  protected ClassTree.Node[] nodes = new ClassTree.Node[0];

  protected TreeSlot[] slots;

  protected TreeSlot root;

  public TreeSummaryModel(Session session) {
    this.session = session;
  }

  public void setTreeNodes(ClassTree tree, ClassTree.Node[] nodes) {
    this.tree = tree;
    this.nodes = nodes;
    reset();
  }

  public ClassTree getTree() {
    return tree;
  }

  public ClassTree.Node[] getNodes() {
    return nodes;
  }

  public int size() {
    load(null);
    return slots.length;
  }

  public TreeSlot getSlot(int index) {
    load(null);
    return slots[index];
  }
  
  public TreeSlot getRoot() {
    load(null);
    return root;
  }
  
  /**
   * getRoot is called for its loading side effect; the totals are then read from root.
   */
  public String getTotalText() {
    getRoot();
    return "商品合計：" + root.bodyPrice.rounded().toString()
        + "　税額合計：" + root.taxPrice.rounded().toString()
        + "　運賃(込)合計：" + root.carfare.rounded().toString();
        
  }

  public void reset() {
    slots = null;
  }

  public class TreeSlot {

    public int level;

    public String name;

    public GsPrice bodyPrice = GsPrice.ZERO;

    public GsPrice taxPrice = GsPrice.ZERO;

    public GsPrice carfare = GsPrice.ZERO;

    /**
     * Used only for root, which is never placed in slots.
     */
    private TreeSlot() {
      level = -1;
      name = "";
    }

    private TreeSlot(int level0, String name0) {
      level = level0;
      name = name0;
    }

    /**
     * Each unit amount is multiplied by quantity before adding, e.g. body price 100 at quantity 3
     * adds 300.
     */
    private void addRecord(GoodsInventory rec) {
      bodyPrice = bodyPrice.add(rec.giv_body_price.multiply(rec.giv_quantity));
      taxPrice = taxPrice.add(rec.giv_tax_price.multiply(rec.giv_quantity));
      carfare = carfare.add(rec.giv_carfare.multiply(rec.giv_quantity));
    }

    private void addSlot(TreeSlot slot) {
      bodyPrice = bodyPrice.add(slot.bodyPrice);
      taxPrice = taxPrice.add(slot.taxPrice);
      carfare = carfare.add(slot.carfare);
    }

    public String getIndentedName() {
      // Takes level full-width spaces from the literal; level must lie between zero and the
      // literal's length or substring throws.
      return "\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000".substring(0, level) + name;
    }
  }

  public void load(ProgressTracker progInfo) {

    // A cached result returns at once without touching the tracker.
    if (slots != null) return;
    if (progInfo == null) progInfo = new ProgressTracker();
    // ロード中

    ProgressTracker progressArray = progInfo.createChild(null, 3);

    // A set so that item ids shared by several nodes are read only once.
    Set<Long> idSet = new HashSet<Long>();
    ProgressTracker nodeCounter = progressArray.createChild("対象商品集合取得", nodes.length);
    for (ClassTree.Node node : nodes) {
      nodeCounter.inc();
      idSet.addAll(node.getAllItemIds());
    }
    nodeCounter.done();

    Map<Long, GoodsInventory> recMap = new HashMap<Long, GoodsInventory>(idSet.size());

    // まず在庫レコードをごっそり読み込み、ハッシュ
    final GoodsInventory.GoodsInventoryStore invStore = session.getStore(GoodsInventory.class);

    Set<Long> targetIds = session.queryLongSet("select giv_goods_id from gs_goods_inventory");
    // Only goods that have an inventory record remain; this count sizes the progress step below.
    targetIds.retainAll(idSet);

    final ProgressTracker invProgress = progressArray.createChild("在庫記録取得", targetIds.size());
    // The id array is bound to the bracketed in-list; each returned record is fetched by id and
    // keyed by goods id, so a later record for the same goods replaces an earlier one.
    session.queryEach(null, "select f_id from gs_goods_inventory where giv_goods_id in ([)",
        new Object[] {idSet.toArray(new Long[0])}, new QueryResult.ResultHandler() {

          @Override
          public void handle(QueryResult qr) {
            invProgress.inc();
            Long id = (Long)qr.getObject(0);
            GoodsInventory rec = invStore.findById(id);
            recMap.put(rec.giv_goods_id, rec);
          }
        });
    invProgress.done();

    // 出来る限りツリー集計
    ArrayList<TreeSlot> slotList = new ArrayList<TreeSlot>();

    final ProgressTracker sumCounter = progressArray.createChild("集計中", nodes.length);
    root = new TreeSlot();
    for (ClassTree.Node node: nodes) {
      sumCounter.inc();

      // The parent row is added before recursing, so slotList is in pre-order with each node
      // followed by its descendants; child totals are added after each call returns, so a parent's
      // totals cover its whole subtree.
      TreeSlot nodeSlot = new Object() {
        protected TreeSlot build(int level, ClassTree.Node node) {

          // とりあえず現在のツリーノードをそのまま格納
          TreeSlot parentSlot = new TreeSlot(level, node.getName());
          slotList.add(parentSlot);

          // 中にレコードが存在するならば、レコード加算
          for (Long itemId: node.getItemIds()) {
            sumCounter.reportActivity();
            GoodsInventory rec = recMap.get(itemId);
            // Items with no inventory record add nothing.
            if (rec == null) continue;
            parentSlot.addRecord(rec);
          }

          // 子に対して再帰
          for (int j = 0; j < node.getChildCount(); j++) {
            sumCounter.reportActivity();
            TreeSlot childSlot = build(level + 1, node.getChild(j));
            parentSlot.addSlot(childSlot);
          }

          return parentSlot;
        }
      }.build(0, node);
      // root accumulates the totals of each top-level selected node.
      root.addSlot(nodeSlot);
    }
    sumCounter.done();
    slots = slotList.toArray(new TreeSlot[0]);
    progressArray.done();
  }
}
