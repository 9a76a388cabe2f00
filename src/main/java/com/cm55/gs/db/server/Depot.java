/*
 * Models a numbered, named depot belonging to one server, keyed by server id and number, and
 * builds two classification trees over it. getDepotClassTree loads, or creates and persists, a
 * tree whose root is named after the depot and whose items are the depot's locations.
 * getGoodsClassTree builds a fresh, unsaved virtual tree on each call, handled by
 * DepotTreeHandler. That handler copies the depot tree's folders, hangs one node per location
 * under them, fills those nodes with the goods stocked there, and turns item transfers into
 * creating, deleting or repointing GoodsLocation rows. DepotStore finds or creates depots by
 * number on the session's center server.
 */
package com.cm55.gs.db.server;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeStore;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.ClassTree.TreeTransfer;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.db.inventory.GoodsLocation.GoodsLocationStore;
import com.cm55.gs.db.server.DepotLocation.DepotLocationFactory;
import com.cm55.gs.db.server.Server.ServerFactory;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ArrayConverter;
import com.cm55.util.MultiMap;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * 一つのサーバによって管理されるデポ（倉庫、店棚など）を表す。
 * <p>
 * デポは名前と番号を持つ。
 *
 */
@TableMapping(
    tableName="gs_depot",
    keyClass=Depot.DepotStore.class,
    description="一つのサーバ内で管理される倉庫や店棚",
    primaryKeys="0:dpt_server_id,dpt_number",
    sequenceName="dpt"
)
public class Depot extends Record {

  private static final Log log = LogFactory.getLog(Depot.class);

  /**
   * Together with dpt_number this forms the primary key declared in TableMapping.
   */
  @Column(refClass=Server.class, description="このデポが所属するサーバ")
  public Long dpt_server_id;

  @Column(description="このデポの番号")
  public int dpt_number;

  @Column(size=30, description="この倉庫あるいは店棚の名称")
  public String dpt_name;

  /**
   * デポをノードとし、ロケをアイテムとする分類ツリーのId
   */
  @Column(refClass=ClassTree.class, description="デポをノードとして、ロケをアイテムとする分類ツリー", nullable= true)
  public Long dpt_depot_class_tree_id;

  /**
   * デポ・ロケをノードとし、商品をアイテムとする分類ツリーのId
   */
  @Column(refClass=ClassTree.class, description="デポ・ロケをノードとし、商品をアイテムとする分類ツリー", nullable= true)
  public Long dpt_goods_class_tree_id;

  /**
   * listDisplayed and listHidden select on this flag as 1 or 0; findOrCreateFrom leaves it false.
   */
  @Column(description="陳列用デポ")
  public boolean dpt_display;

  public String toString() {
    return dpt_name;
  }

  /**
   * Number and name pair consumed by DepotStore.findOrCreateFrom.
   */
  public static class DepotDef {

    public int number;
    public String name;

    public DepotDef(int number, String name) {
      this.number = number;
      this.name = name;
    }
  }

  /**
   * Delegates to DepotLocationFactory.findOrCreate, using this depot's f_id as the owner.
   */
  public DepotLocation createLocation(int number, String name) {
    DepotLocationFactory locStore = getSession().getStore(DepotLocation.class);
    return locStore.findOrCreate(f_id, number, name);
  }

  /**
   * ロケをアイテムとするこのデポの分類ツリーを返す。無ければ作成する
   */
  public ClassTree getDepotClassTree() {
    ClassTreeStore store = getSession().getStore(ClassTree.class);
    ClassTree classTree;

    // ツリーを新規作成するか、または存在するものを取得する
    if (dpt_depot_class_tree_id != null) {
      classTree = store.findRecord(dpt_depot_class_tree_id);
    } else {
      // The new tree targets the DepotLocation table's class index and is written first so that
      // its f_id can be copied into this depot; the depot is written afterwards so that the link
      // is stored.
      classTree = store.newRecord();
      classTree.ctr_target_table = EntityMapping.getMapping(DepotLocation.class).getClassIndex();
      classTree.write(null);
      dpt_depot_class_tree_id = classTree.f_id;
      write(null); // dpt_depot_class_tree_idを保存
    }

    // フォルダー名と、実行時に接続するハンドラをセットして終了
    classTree.getRoot().setName(dpt_name);
    classTree.setHandler(new DepotLocationIds(this, classTree));
    return classTree;
  }

  /**
   * Handler for the depot tree that reports, as its item ids, the ids of all gs_depot_loc rows
   * whose dpl_depot_id is this depot's id, read by a direct query.
   */
  private static class DepotLocationIds extends ClassTree.ClassTreeHandler {

    private Depot depot;

    private DepotLocationIds(Depot depot, ClassTree classTree) {
      super(classTree);
      this.depot = depot;
    }

    @Override
    protected Set<Long> getItemIds() {
      DepotLocationFactory locStore = session.getStore(DepotLocation.class);
      QueryResult qr = session.query("select f_id from gs_depot_loc where dpl_depot_id=" + depot.f_id);
      Set<Long> ids = new HashSet<Long>();
      try {
        while (qr.next()) ids.add((Long)qr.getObject(0));
      } finally {
        // Closing in finally releases the result even when reading a row throws.
        qr.close();
      }
      return ids;
    }
  }

  /**
   * デポのロケをノードとし、商品をアイテムとするツリーを返す
   */
  public ClassTree getGoodsClassTree() {
    ClassTreeStore store = getSession().getStore(ClassTree.class);
    // A new record on each call, which this method never writes. virtual is set before setHandler
    // because DepotTreeHandler's constructor asserts it, and depotId ties the tree back to this
    // depot.
    ClassTree classTree = store.newRecord();
    classTree.ctr_target_table = EntityMapping.getMapping(Goods.class).getClassIndex();
    classTree.ctr_system_use = true;
    classTree.ctr_duplicatable = true;
    classTree.ctr_name = dpt_name + "在庫";
    classTree.virtual = true;
    classTree.depotId = this.f_id;
    classTree.setHandler(new DepotTreeHandler(this, classTree));
    return classTree;
  }

  /**
   * 商品がおかれている商品ロケーションを簡潔に表す
   */
  public String describeLocations(Long goodsId) {

    // このデポ、商品にリンクしているGoodsLocationを取得する
    GoodsLocation locs[] = getGoodsLocations(goodsId);

    // With no linked GoodsLocation the answer is the depot name plus a no-location marker;
    // otherwise it is each location's code followed by a space, in the order findSortedByDepot
    // returns.
    if (locs.length == 0) return dpt_name+"(ﾛｹ無指定)";

    StringBuilder buf = new StringBuilder();
    for (GoodsLocation loc: locs) {
      buf.append(loc.getDepotLoc().getCode() + " ");
    }
    return buf.toString();
  }

  public GoodsLocation[] getGoodsLocations(Long goodsId) {

    GoodsLocationStore goodsLocStore =
        getSession().getStore(GoodsLocation.class);
    GoodsLocation locs[] = goodsLocStore.findSortedByDepot(f_id, goodsId);
    return locs;
  }

  public DepotLocation[] getLocationsOfGoods(Long goodsId) {

    // Maps each of this depot's GoodsLocation rows for the goods to its DepotLocation, keeping
    // their order.
    return new ArrayConverter<GoodsLocation, DepotLocation>(DepotLocation.class) {

      @Override
      public DepotLocation convert(GoodsLocation source) {
        return source.getDepotLoc();
      }
    }.convertToArray(getGoodsLocations(goodsId));
  }

  public static class DepotStore extends RecordStore<Depot> {

    public DepotStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /**
     * 唯一の表示対象デポを返す。無いか複数の場合はnullを返す。
     */
    public Depot findSoleDisplayed() {
      // Returns null both when no depot is displayed and when two or more are.
      Depot[] depots = listDisplayed();
      if (depots.length == 1) return depots[0];
      return null;
    }

    public Depot[] listDisplayed() {
      return getRecordsWhere(null, "dpt_display=1");
    }

    public Depot[] listHidden() {
      return getRecordsWhere(null, "dpt_display=0");
    }

    /**
     * One fresh virtual goods tree per depot, taken from getAllRecords and so not limited to the
     * center server.
     */
    public ClassTree[] listGoodsTrees() {
      Depot[] depots = getAllRecords(null);
      ClassTree[] trees = new ClassTree[depots.length];
      for (int i = 0; i < trees.length; i++) {
        trees[i] = depots[i].getGoodsClassTree();
      }
      return trees;
    }

    public Depot[] listByServer() {

      // このセッションに対応するサーバを取得する
      ServerFactory serverStore = session.getStore(Server.class);
      Server server = serverStore.getCenter();
      Depot[] depots = getRecordsWhere(null, "dpt_server_id="+server.f_id);
      Arrays.sort(depots, new Comparator<Depot>() {
        public int compare(Depot a, Depot b) {
          return a.dpt_number - b.dpt_number;
        }
      });
      return depots;
    }

    public Depot findByNumber(int number) {

      // このセッションに対応するサーバを取得する
      ServerFactory serverStore = session.getStore(Server.class);
      Server server = serverStore.getCenter();

      Depot depot = getRecordWhere("dpt_number="+number+" and dpt_server_id="+server.f_id);
      // A number with no depot on the center server trips this assert when assertions are enabled;
      // otherwise null is returned.
      assert depot != null;
      return depot;
    }

    public Depot findOrCreate(int number, String name, boolean display) {

      // このセッションに対応するサーバを取得する
      ServerFactory serverStore = session.getStore(Server.class);
      Server server = serverStore.getCenter();

      Depot depot = getRecordWhere("dpt_number="+number+" and dpt_server_id="+server.f_id);
      // An existing depot is returned as it is, so the name and display given here apply only to a
      // newly created one.
      if (depot != null) return depot;

      depot = newRecord();
      depot.dpt_server_id = server.f_id;
      depot.dpt_number = number;
      depot.dpt_name = name;
      depot.dpt_display = display;
      depot.write(null);
      return depot;
    }

    public Depot findOrCreateFrom(Server server, DepotDef def) {

      Depot recs[] = getRecordsWhere(null, "dpt_server_id="+server.f_id+" and dpt_number="+def.number);
      // Exactly one match is returned; with none, a depot is built from def under the given
      // server.
      if (recs.length == 1) return recs[0];
      assert recs.length == 0;

      // なければ生成
      Depot newDepot = newRecord();
      newDepot.dpt_server_id = server.f_id;
      newDepot.dpt_number = def.number;
      newDepot.dpt_name = def.name;
      newDepot.write(null);
      return newDepot;
    }
  }

  /**
   * デポのクラスツリーの変化を監視して、商品とロケの間にある在庫レコードを管理する
   *
   */
  public static class DepotTreeHandler extends ClassTree.ClassTreeHandler {

    /**
     * Taken from the tree in the constructor, so the handler's queries run in the tree's session.
     */
    protected Session session;
    protected Depot depot;

    public DepotTreeHandler(Depot depot, ClassTree classTree) {
      super(classTree);
      this.depot = depot;
      assert classTree.isVirtual();
      this.session = classTree.getSession();
    }

    @Override
    public boolean isEditable() {
      // Always false; the node structure comes from adjustNodes.
      return false;
    }

    /**
     * デポのクラスツリーを取得し、ツリーを構築
     */
    @Override
    public ClassTree.Node adjustNodes(Node aRoot) {

      // Callers must pass null. The nodes are built from scratch out of the depot's class tree,
      // which getDepotClassTree creates and saves if it is missing.
      assert aRoot == null;
      if (log.isTraceEnabled()) log.trace("adjustNodes ... ");
      ClassTree classifiedTree = depot.getDepotClassTree();

      // ロケ名を取得する
      QueryResult qr = session.query(
          "select f_id,dpl_name,dpl_number from gs_depot_loc where dpl_depot_id="+depot.f_id);
      Map<Long,String> _locMap = new HashMap<Long, String>();
      try {
        while (qr.next()) {
          Long id = (Long)qr.getObject(0);
          String name = (String)qr.getObject(1);
          int number = qr.getInt(2);
          // Labels read depot number, location number and name: depot 2 with location 5 named A
          // gives "2-5 A".
          _locMap.put(id, depot.dpt_number + "-" + number + " " + name);
        }
      } finally {
        qr.close();
      }
      // Copied into a final local so that the anonymous class below can read it.
      final Map<Long, String> locMap = _locMap;

      // ノード構造を複製し、各ロケをサブノードにする
      ClassTree.Node node = new Object() {

        // Recursively copies a node's name and child folders into new nodes of this tree, then
        // appends one leaf per location item after the copied children.
        ClassTree.Node buildTree(Node node) {

          // ノードを複製
          Node newNode = new Node(classTree);
          newNode.setName(node.getName());

          // 子が有れば複製して追加
          for (Node child: node.children()) {
            newNode.addChild(buildTree(child));
          }

          copyItemNames(node, newNode);
          return newNode;
        }

        /**
         * ロケ名を入れる。
         */
        void copyItemNames(Node node, Node newNode) {
          for (Item item: node.getItems()) {

            // ロケに対応するノードを生成
            Node subNode = new Node(classTree);
            // The leaf takes the location's id, which adjustItems matches against GoodsLocation
            // rows and endTransferItem reads as the source and destination id; a location missing
            // from locMap gets a null name.
            subNode.id = item.id;
            subNode.setName(locMap.get(item.id));
            newNode.addChild(subNode);
          }
        }
      }.buildTree(classifiedTree.getRoot());

      return node;
    }

    /**
     * 商品に対応する在庫を取得して、商品アイテムを加える
     */
    @Override
    protected void adjustItems(Node thisRoot) {

      if (log.isTraceEnabled()) log.trace("adjustItems depot " + depot.f_id);

      GoodsLocationStore goodsLocStore =
          session.getStore(GoodsLocation.class);

      // このデポに関連する在庫を列挙する。
      QueryResult qr = session.query(
          "select glc_depot_loc_id, glc_goods_id from gs_goods_loc G" +
          " left outer join gs_depot_loc L on L.f_id=G.glc_depot_loc_id" +
          " where L.dpl_depot_id="+depot.f_id);
      // The where clause on the joined location table keeps only rows whose location belongs to
      // this depot, and each such row adds its goods id under its location id, so one location can
      // hold many goods.
      final MultiMap<Long,Long> map = new MultiMap<Long,Long>(Long.class);
      try {
        while (qr.next()) {
          Long locId = (Long)qr.getObject(0);
          Long goodsId = (Long)qr.getObject(1);
          map.put(locId, goodsId);
        }
      } finally {
        qr.close();
      }

      new Object() {
        // Walks the whole tree, adding an Item for every goods id listed under the node's id;
        // goods stocked in several locations appear under each of those nodes.
        public void fillGoods(Node node) {
          for (Long id: map.getValues(node.id)) {
            Item item = new Item(classTree, id);
            node.getItemList().add(item);
          }
          for (Node child: node.children()) fillGoods(child);
        }
      }.fillGoods(thisRoot);
    }

    /**
     * 移動した商品に応じて、商品・ロケ間の在庫も連動して移動する
     *
     */
    @Override
    public void endTransferItem(TreeTransfer[] tts) {

      if (log.isTraceEnabled()) {
        log.trace("Handler.endTranderItem");
        for (TreeTransfer tt: tts) log.trace(" "+tt);
      }

      // このクラスツリーに対応するセッションを取得する
      Session session = classTree.getSession();
      GoodsLocationStore goodsLocStore = session.getStore(GoodsLocation.class);
      // Each transfer is applied in turn to GoodsLocation rows. APPEAR adds a row for the
      // destination location and the goods, DISAPPEAR deletes the row found by source location and
      // goods, MOVED repoints that row to the destination, and NOTHING changes nothing.
      for (TreeTransfer tt: tts) {
        switch(tt.getChangeKind()) {
        case APPEAR:
          {
            // GoodsLocationを新規作成する
            GoodsLocation goodsLoc = goodsLocStore.newRecord();
            goodsLoc.glc_depot_loc_id = tt.destination.id;
            goodsLoc.glc_goods_id = tt.item.id;
            goodsLoc.write(null);
            if (log.isTraceEnabled()) log.trace("create by APPEAR");
          }
          break;
        case DISAPPEAR:
          {
            // GoodsLocationを削除する
            GoodsLocation goodsLoc = goodsLocStore.findByLocAndGoods(tt.source.id, tt.item.id);
            goodsLoc.delete(null);
            if (log.isTraceEnabled()) log.trace("deleyed by DISAPPEAR");
          }
          break;
        case MOVED:
          {
            // GoodsLocationのdepotLocIdを差し替える
            if (!tt.source.id.equals(tt.destination.id)) {
              GoodsLocation goodsLoc = goodsLocStore.findByLocAndGoods(tt.source.id, tt.item.id);
              goodsLoc.glc_depot_loc_id = tt.destination.id;
              goodsLoc.write(null);
              if (log.isTraceEnabled()) log.trace("change locId by MOVED");
            }
          }
          break;
        case NOTHING:
          break;
        default:
          assert false;
        }
      }
    }
  }
}
