/*
 * Persists a classification tree: a hierarchy of Node objects whose Item entries hold record IDs
 * from one target table. The hierarchy is serialized into ctr_data when the tree is written.
 * getRoot lazily restores or creates the root and attaches every node and item back to this tree.
 * Edits go through the tree, which asks its ClassTreeHandler to accept and copy the items, reports
 * each change as a TreeTransfer, then writes and publishes events through fireChanged. Predefined
 * trees are TreeDef entries looked up by kind number; Store.getTree loads or creates the record
 * for a definition, installs that definition's handler and calls build to reconcile nodes and
 * items.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.table.TableRef;
import com.cm55.util.EventBus2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ObjectSerializer;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 分類ツリー。
 * <p>
 * ノードの階層と、各ノードに所属する項目（対象テーブルのレコードID）を持つ。
 * 階層と項目はシリアライズしてctr_dataに格納する。
 * 仮想ツリーは保存されず、ハンドラ（{@link ClassTreeHandler}）が他のテーブルから構築する。
 * 定義済みのツリーは{@link TreeDef}で表され、種類番号ctr_kindで識別される。
 */
@TableMapping(
  tableName="br_class_tree",
  keyClass=ClassTree.ClassTreeStore.class,
  description="分類ツリー",
  sequenceName="ctr"
)
public class ClassTree extends Record {

  private static final Logger log = LogFactory2.getLogger(ClassTree.class);

  @Column(description="分類名", size=80)
  public String ctr_name = "";

  /**
   * getDef resolves this to a TreeDef, and TableTreeObtainer treats a non-null value as
   * predefined, so it skips such trees when listing user-made ones.
   */
  @Column(description="定義済みツリーの種類番号。利用者が作成したツリーはnull", nullable=true)
  public Integer ctr_kind;

  /**
   * Class index from EntityMapping: getTargetClass maps it back through getMappingByIndex, and
   * findByTarget queries on it.
   */
  @Column(description="項目の対象テーブル番号")
  public int ctr_target_table;

  @Column(description="システム使用。利用者は削除できない")
  public boolean ctr_system_use;

  /**
   * When false, addItems detaches each incoming ID from every node holding it before inserting it.
   * When true, a node that already holds the ID is skipped.
   */
  @Column(description="項目の重複可能。一つの項目が複数のノードに所属できる")
  public boolean ctr_duplicatable;

  /**
   * Read only by getRoot while rootNode is still null; write refreshes it from rootNode only once
   * the root has been loaded or set.
   */
  @Column(description="ノード階層と項目のデータ", nullable=true)
  public byte[] ctr_data;

  /** 仮想ツリー。保存されない */
  public transient boolean virtual;

  /** デポの在庫ツリーの場合のデポID */
  public transient Long depotId;

  /** ルートノード */
  private transient Node rootNode;

  /** ハンドラ */
  private transient ClassTreeHandler handler;

  /** イベント */
  private transient EventBus2 eventBus;

  /////////////////////////////////////////////////////////////////////////////
  // 定義済みツリー
  /////////////////////////////////////////////////////////////////////////////

  /** 住所分類。項目は場所(Location) */
  public static final TreeDef LOCATION = new TreeDef("住所分類", ClassTreeHandler.class, Location.class, false).kind(1);
  /**
   * These aliases refer to the same LOCATION instance, so they share kind 1, and any change to its
   * kind shows through every alias.
   */
  public static final TreeDef LOCATION_KIND = LOCATION;
  public static final TreeDef LOCATION_TREE = LOCATION;
  public static final TreeDef LOCATION_BASIC = LOCATION;
  public static final TreeDef ADDRESS_ROOT = LOCATION;
  /** 住所の編集で使うルートのツリー */
  public static final TreeDef root = LOCATION;

  /** 組織分類。項目は人員 */
  public static final TreeDef GROUP_TREE = new TreeDef("組織", Group2.GroupNodeFactory.class, Person.class, true).kind(2);

  /** 登録された定義。種類番号→定義 */
  private static final Map<Integer, TreeDef> defMap = new HashMap<>();
  static {
    // Registers the two built-in definitions by kind; register can later replace entries that use
    // the same kind.
    defMap.put(LOCATION.kind, LOCATION);
    defMap.put(GROUP_TREE.kind, GROUP_TREE);
  }

  /**
   * 定義済みツリーを登録する。定義の種類番号はgroupIdに配列のインデックスを加えたもの。
   * 配列のnullは番号を飛ばすためのもの。
   */
  public static synchronized void register(int groupId, TreeDef[] defs) {
    // Each non-null entry's kind is overwritten. For example, groupId 100 with {a, null, c} gives
    // a kind 100 and c kind 102. An existing map entry with that kind is replaced.
    for (int i = 0; i < defs.length; i++) {
      if (defs[i] == null) continue;
      defs[i].kind = groupId + i;
      defMap.put(defs[i].kind, defs[i]);
    }
  }

  /** 種類番号の定義 */
  public static synchronized TreeDef getDef(Integer kind) {
    // User-made trees have a null ctr_kind, so they get null without a map lookup.
    if (kind == null) return null;
    return defMap.get(kind);
  }

  /////////////////////////////////////////////////////////////////////////////
  // ツリー
  /////////////////////////////////////////////////////////////////////////////

  public boolean isVirtual() { return virtual; }

  /** 項目が複数ノードに重複できるか */
  public boolean allowsDuplicateItems() { return ctr_duplicatable; }

  public void setDuplicatable(boolean value) { ctr_duplicatable = value; }

  /** メーカー別のツリーか */
  public boolean isMakerTree() {
    // True only for a registered definition that has a target class and whose name starts with the
    // maker prefix.
    return getDef(ctr_kind) != null && getDef(ctr_kind).targetClass != null
        && getDef(ctr_kind).name.startsWith("メーカー");
  }

  public String getDisplayName() { return ctr_name; }
  public String getName() { return ctr_name; }

  /** 名称を設定する。ルートノードの名称も同じ */
  public void setName(String name) {
    ctr_name = name;
    // getRoot runs first, so the saved hierarchy is restored or created before its root name is
    // overwritten.
    getRoot().name = name;
  }

  /** ルートノード。無ければ作成する */
  public Node getRoot() {
    // The root is built once per instance: it is deserialized from ctr_data when present,
    // otherwise it is a fresh node named after the tree. attach then walks the whole hierarchy,
    // because the tree links of nodes and items are transient fields.
    if (rootNode == null) {
      if (ctr_data != null) {
        rootNode = ObjectSerializer.deserialize(ctr_data);
      }
      if (rootNode == null) {
        rootNode = new Node(this);
        rootNode.name = ctr_name;
      }
      rootNode.attach(this);
    }
    return rootNode;
  }

  public Node getRootNode() { return getRoot(); }

  /** ルートを置き換える */
  public void setRoot(Node newRoot) {
    // A null root is accepted; the next getRoot then rebuilds the root from ctr_data or creates an
    // empty one.
    rootNode = newRoot;
    if (rootNode != null) rootNode.attach(this);
  }

  public ClassTreeHandler getHandler() {
    // Falls back to the default handler when none was installed; Store.getTree replaces it with
    // the definition's own handler.
    if (handler == null) handler = new ClassTreeHandler(this);
    return handler;
  }

  public ClassTreeHandler getNodeFactory() { return getHandler(); }

  public void setHandler(ClassTreeHandler handler) {
    this.handler = handler;
  }

  /** 項目の対象レコードのクラス */
  @SuppressWarnings("unchecked")
  public Class<? extends Record> getTargetClass() {
    return (Class<? extends Record>)EntityMapping.getMappingByIndex(ctr_target_table).getEntityClass();
  }

  /** 項目の対象レコードのストア */
  public RecordStore<? extends Record> getTargetStore() {
    return getSession().getStore(getTargetClass());
  }

  public RecordStore<? extends Record> getStore() { return getTargetStore(); }

  /** ロックする。他が保持していればその保持者、そうでなければnull */
  public Object lock(Object arg) {
    // Virtual trees are never stored, so they take no lock and report no holder.
    if (virtual) return null;
    return tryLock(arg);
  }

  /** ノード階層と項目をctr_dataに格納して保存する。仮想ツリーは保存しない */
  @Override
  public void write(Object arg) {
    // Virtual trees return before ctr_data or the record is touched. If rootNode was never loaded,
    // ctr_data keeps the bytes it was read with, so the saved hierarchy is preserved.
    if (virtual) return;
    if (rootNode != null) ctr_data = DayDataConverter.toBytes(rootNode);
    super.write(arg);
  }

  /////////////////////////////////////////////////////////////////////////////
  // 検索
  /////////////////////////////////////////////////////////////////////////////

  /**
   * idを持つノード（グループ・メーカーのノード）、無ければ項目idを持つ最初のノード（商品・場所）。無ければnull
   */
  public Node findNode(Long id) {
    // Node IDs are checked first, so a node whose own id equals the given ID wins over a node that
    // holds it as an item.
    Node node = findNodeById(id);
    if (node != null) return node;
    Node[] nodes = findNodes(id);
    return nodes.length == 0 ? null : nodes[0];
  }

  /** 項目idを持つすべてのノード。ツリー順 */
  public Node[] findNodes(Long id) {
    List<Node> list = new ArrayList<>();
    // A null id yields an empty array without walking the tree. Nodes are collected in pre-order,
    // so a parent comes before its children.
    if (id != null) getRoot().collectNodesOf(id, list);
    return list.toArray(new Node[0]);
  }

  /** いずれかの項目idを持つすべてのノード */
  public Node[] findNodes(Collection<Long> ids) {
    // The LinkedHashSet keeps first-seen order and drops repeats. For example, IDs 1 and 2 both
    // held by node A return A once.
    LinkedHashSet<Node> set = new LinkedHashSet<>();
    if (ids != null) for (Long id : ids) set.addAll(Arrays.asList(findNodes(id)));
    return set.toArray(new Node[0]);
  }

  public Node[] findNodesOf(Long id) { return findNodes(id); }
  public Node[] getNodes(Long id) { return findNodes(id); }
  public Node[] getOwnerNodes(Long id) { return findNodes(id); }

  /** ノードIDでノードを探す */
  public Node findNodeById(Long nodeId) {
    // Linear pre-order scan over all nodes; a null nodeId never matches, so the result is null.
    for (Node n : getRoot().descendants()) if (nodeId != null && nodeId.equals(n.id)) return n;
    return null;
  }

  /** 項目IDをツリー順（ノード順、ノード内の順）に並べる。ツリーに無いものは最後 */
  public Long[] sortInTreeOrder(Long[] ids) {
    // rest starts with the requested IDs in input order, with duplicates collapsed. Each ID moves
    // to the result at its first appearance. For example, ids {5,7,9}, with root child A holding 7
    // and A's child B holding 5, give {7,5,9}, because 9 is in no node.
    Set<Long> rest = new LinkedHashSet<>(Arrays.asList(ids));
    List<Long> result = new ArrayList<>();
    for (Node n : getRoot().descendants()) {
      for (Item item : n.items) {
        if (rest.remove(item.id)) result.add(item.id);
      }
    }
    result.addAll(rest);
    return result.toArray(new Long[0]);
  }

  /////////////////////////////////////////////////////////////////////////////
  // 編集
  /////////////////////////////////////////////////////////////////////////////

  public Item createItem() { return getHandler().createItem(); }
  public Item newItem() { return createItem(); }

  /**
   * 項目をノードに追加する。
   * @param items 項目
   * @param node 追加先
   * @param index 追加位置。負なら最後
   * @param notify 変更を通知するか
   */
  public void addItems(Item[] items, Node node, int index, boolean notify) {
    // The handler may return fewer or different items; null rejects the whole add, with no change
    // and no event.
    Item[] accepted = getHandler().cloneItems(null, items, node);
    if (accepted == null) return;
    List<TreeTransfer> transfers = new ArrayList<>();
    // A negative or too-large index appends. For example, index -1 with 3 items gives pos 3.
    int pos = index < 0 || index > node.items.size() ? node.items.size() : index;
    for (Item item : accepted) {
      // Removing the ID from the target node itself can shrink node.items below pos, so pos is
      // clamped to the new size. One transfer is recorded for each old node.
      if (!ctr_duplicatable) {
        // 重複不可なら既存の所属から外す
        for (Node old : findNodes(item.id)) {
          old.removeItemId(item.id);
          if (old == node && pos > node.items.size()) pos = node.items.size();
          transfers.add(new TreeTransfer(item, old, node));
        }
      } else if (node.hasItem(item.id)) {
        // With duplicates allowed, an ID already present in the target node is skipped, and no
        // transfer is recorded for it.
        continue;
      }
      // The accepted item is linked to this tree. pos advances after each insert, so several items
      // keep their given order.
      item.tree = this;
      node.items.add(pos++, item);
      // An appear transfer is added only if no move was just recorded for this same item, so an
      // item pulled from old nodes is not also reported as new.
      if (transfers.isEmpty() || transfers.get(transfers.size() - 1).item != item)
        transfers.add(new TreeTransfer(item, null, node));
    }
    // The handler receives every transfer of the batch at once, even an empty array, before
    // listeners are notified.
    getHandler().endTransferItems(transfers.toArray(new TreeTransfer[0]));
    if (notify) fireChanged();
  }

  public void insertItems(Item[] items, Node node, int index, boolean notify) {
    addItems(items, node, index, notify);
  }

  /** ノード間で項目を移動する */
  public void moveItems(Node src, Long[] ids, Node dst, int index) {
    Item[] items = new Item[ids.length];
    // Items are rebuilt from bare IDs, and the handler decides which of them actually move.
    for (int i = 0; i < ids.length; i++) items[i] = new Item(this, ids[i]);
    Item[] accepted = getHandler().cloneItems(src, items, dst);
    if (accepted == null) return;
    List<TreeTransfer> transfers = new ArrayList<>();
    int pos = index < 0 || index > dst.items.size() ? dst.items.size() : index;
    for (Item item : accepted) {
      // Removal from src comes first; when src and dst are the same node this shifts its items, so
      // pos is clamped before the insert.
      src.removeItemId(item.id);
      if (pos > dst.items.size()) pos = dst.items.size();
      // An ID already in dst is not added again, but it is still removed from src and a transfer
      // is still recorded.
      if (!dst.hasItem(item.id)) dst.items.add(pos++, item);
      transfers.add(new TreeTransfer(item, src, dst));
    }
    getHandler().endTransferItems(transfers.toArray(new TreeTransfer[0]));
    // Unlike addItems, this always writes and fires events.
    fireChanged();
  }

  /** 項目idをすべてのノードから取り除く */
  public void removeItem(Long id) {
    List<TreeTransfer> transfers = new ArrayList<>();
    // One disappear transfer is recorded per node that held the id. An id held by no node still
    // leads to a write and change events, with an empty transfer list.
    for (Node n : findNodes(id)) {
      n.removeItemId(id);
      transfers.add(new TreeTransfer(new Item(this, id), n, null));
    }
    getHandler().endTransferItems(transfers.toArray(new TreeTransfer[0]));
    fireChanged();
  }

  /** レコードをすべてのノードから取り除く */
  public void removeRecord(Record rec) {
    removeItem(rec.f_id);
  }

  /** ノードの項目を並べ替える */
  public void sortItems(Node node, Comparator<Item> comparator) {
    // Neither sort variant calls the handler; they only reorder the items, then write and notify.
    node.items.sort(comparator);
    fireChanged();
  }

  /** ノードの項目を指定された順に並べ替える */
  public void sortItems(Node node, Item[] sorted) {
    // Replaces the contents wholesale with the given items, which need not match the node's
    // previous ones.
    node.items.clear();
    node.items.addAll(Arrays.asList(sorted));
    fireChanged();
  }

  public void sortItems(Node node, Long[] ids) { sortItemsByIds(node, ids); }

  /** ノードの項目を指定されたIDの順に並べ替える。指定に無い項目は最後 */
  public void sortItemsByIds(Node node, Long[] ids) {
    // Items are mapped by ID so that each listed ID is taken at most once. For example, items
    // a(1), b(2), c(3) with ids {3,1} become c, a, b.
    Map<Long, Item> map = new HashMap<>();
    for (Item item : node.items) map.put(item.id, item);
    ArrayList<Item> list = new ArrayList<>();
    for (Long id : ids) {
      Item item = map.remove(id);
      if (item != null) list.add(item);
    }
    // Unlisted items follow the listed ones and keep their original relative order.
    for (Item item : node.items) if (map.containsKey(item.id)) list.add(item);
    node.items.clear();
    node.items.addAll(list);
    fireChanged();
  }

  public void reorderItems(Node node, Long[] ids) { sortItemsByIds(node, ids); }

  /** 子ノードを並べ替える */
  public void sortChildren(Node parent, Comparator<Node> comparator) {
    parent.sortChildren(comparator);
    // The handler is told that the hierarchy changed, given the whole root rather than only the
    // parent, before the write and events.
    getHandler().nodesChanged(getRoot());
    fireChanged();
  }

  /** ノードを追加する */
  public void addChild(Node parent, Node child) {
    parent.addChild(child);
    // As with sortChildren, the handler is notified with the whole root, and then the tree is
    // written and events fire.
    getHandler().nodesChanged(getRoot());
    fireChanged();
  }

  /////////////////////////////////////////////////////////////////////////////
  // イベント
  /////////////////////////////////////////////////////////////////////////////

  private EventBus2 getEventBus() {
    // The bus is created on the first listener call; the fire methods return early while it is
    // still null.
    if (eventBus == null) eventBus = new EventBus2();
    return eventBus;
  }

  public void addListener(Class<?> eventType, Object target, String method) {
    getEventBus().addListener(eventType, target, method);
  }

  public void removeListener(Class<?> eventType, Object target) {
    getEventBus().removeListener(eventType, target);
  }

  /** ツリーの変更を書き込み（画面のセーブポイントは閉じる時にコミットされる）、通知する */
  public void fireChanged() {
    // Every edit is persisted at once through write, even when no listener exists; virtual trees
    // skip storage inside write. Two event types are then fired in turn, so listeners may
    // subscribe to either one.
    write(null);
    if (eventBus == null) return;
    eventBus.fire(new ChangeEvent(this));
    eventBus.fire(new ClassTreeListener(this));
  }

  /** メッセージを通知する。nullはメッセージの消去 */
  public void fireMessage(boolean error, String message) {
    if (eventBus == null) return;
    // With no listener registered, the message is dropped.
    eventBus.fire(new MessageEvent(error, message));
  }

  /** 変更イベント */
  public static class ChangeEvent {
    public final ClassTree classTree;
    public ChangeEvent(ClassTree classTree) { this.classTree = classTree; }
  }

  /** ツリーの変更を受けるリスナーに送られるイベント */
  public static class ClassTreeListener {
    public final ClassTree classTree;
    public ClassTreeListener(ClassTree classTree) { this.classTree = classTree; }
  }

  /** メッセージイベント */
  public static class MessageEvent {
    public final boolean error;
    public final String message;
    public MessageEvent(boolean error, String message) {
      this.error = error;
      this.message = message;
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // 補助
  /////////////////////////////////////////////////////////////////////////////

  /** 項目のIDの配列 */
  public static Long[] toIds(Collection<Item> items) {
    // The collection's iteration order fixes the array order; null IDs are copied as they are.
    Long[] ids = new Long[items.size()];
    int i = 0;
    for (Item item : items) ids[i++] = item.id;
    return ids;
  }

  /** IDの集合をリストにする。nullは除く */
  public static List<Long> collectIds(Collection<Long> ids) {
    List<Long> list = new ArrayList<>();
    // Nulls are skipped, but duplicates are kept.
    for (Long id : ids) if (id != null) list.add(id);
    return list;
  }

  @Override
  public String toString() {
    return ctr_name;
  }

  /////////////////////////////////////////////////////////////////////////////
  // ノード・項目
  /////////////////////////////////////////////////////////////////////////////

  /**
   * ノード。名称、任意のID、番号、子ノード、項目を持つ。
   */
  public static class Node extends TreeNode<Node> {

    private static final long serialVersionUID = 1L;

    /** 所属ツリー */
    protected transient ClassTree tree;

    /** ノードに対応するレコードなどのID。無ければnull */
    public Long id;

    /** 名称 */
    public String name = "";

    /** 番号 */
    public int number;

    /**
     * Item order matters: sortInTreeOrder and the sort methods treat it as the order within the
     * node. getItems exposes this list for direct changes.
     */
    protected final ArrayList<Item> items = new ArrayList<>();

    public Node(ClassTree tree) {
      this.tree = tree;
    }

    /** 読み込み後、ツリーを設定する */
    void attach(ClassTree tree) {
      // Recursively restores the tree link of this node, its items and all its children. It is
      // needed after deserialization and whenever a subtree is inserted.
      this.tree = tree;
      for (Item item : items) item.tree = tree;
      for (Node child : children) child.attach(tree);
    }

    @Override
    public Node[] createArray() { return children.toArray(new Node[0]); }

    @Override
    public void insertChild(int index, Node child) {
      // The inserted child is re-attached, so a subtree taken from another tree points to this
      // node's tree.
      super.insertChild(index, child);
      child.attach(tree);
    }

    public ClassTree getTree() { return tree; }
    public ClassTree getClassTree() { return tree; }

    public Long getNodeId() { return id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Node[] getChildren() { return createArray(); }
    public Node getChildAt(int index) { return getChild(index); }
    public int indexOf(Node child) { return indexOfChild(child); }

    public void delete() { removeFromParent(); }

    /** 項目IDのこのノードでの位置。無ければ-1 */
    public int indexOf(Long itemId) {
      // Null item IDs are skipped, so searching for null returns -1.
      for (int i = 0; i < items.size(); i++) if (items.get(i).id != null && items.get(i).id.equals(itemId)) return i;
      return -1;
    }

    /** このノードと子孫ノード。ツリー順 */
    public List<Node> descendants() {
      // Builds a fresh pre-order list that starts with this node on each call.
      List<Node> list = new ArrayList<>();
      collect(list);
      return list;
    }

    private void collect(List<Node> list) {
      list.add(this);
      for (Node child : children) child.collect(list);
    }

    /** 項目 */
    public ArrayList<Item> getItems() { return items; }
    public ArrayList<Item> getItemList() { return items; }
    public ArrayList<Item> items() { return items; }
    public int getItemCount() { return items.size(); }

    public boolean hasItem(Long itemId) {
      for (Item item : items) if (item.id != null && item.id.equals(itemId)) return true;
      return false;
    }

    void removeItemId(Long itemId) {
      // Removes every item with the ID, not only the first one.
      items.removeIf(item -> item.id != null && item.id.equals(itemId));
    }

    void collectNodesOf(Long itemId, List<Node> list) {
      // Pre-order, so in the result a parent comes before its descendants.
      if (hasItem(itemId)) list.add(this);
      for (Node child : children) child.collectNodesOf(itemId, list);
    }

    /** このノードの項目ID */
    public Set<Long> getItemIds() {
      // The LinkedHashSet keeps item order and collapses duplicate IDs; a null ID can be included.
      Set<Long> set = new LinkedHashSet<>();
      for (Item item : items) set.add(item.id);
      return set;
    }
    public Set<Long> getIdSet() { return getItemIds(); }
    public Long[] getIds() { return toIds(items); }
    public Long[] getIdArray() { return toIds(items); }
    public Long[] getRecordIds() { return toIds(items); }
    public Set<Long> getGoodsIds() { return getItemIds(); }

    /** このノードと子孫ノードの項目ID */
    public Set<Long> getAllItemIds() {
      Set<Long> set = new LinkedHashSet<>();
      // An ID held by several nodes appears only once.
      for (Node n : descendants()) for (Item item : n.items) set.add(item.id);
      return set;
    }

    /** このノードと子孫ノードの項目数 */
    public int countAllItems() {
      // Counts entries rather than distinct IDs, so an ID held by two nodes counts twice, unlike
      // getAllItemIds.
      int count = 0;
      for (Node n : descendants()) count += n.items.size();
      return count;
    }

    /** 項目が変更されたことを通知する */
    public void refreshItems() {
      // A node with no tree does nothing.
      if (tree != null) tree.fireChanged();
    }

    /** ルートからこのノードまでの名称を区切り文字でつないだもの。ルートの名称は含まない */
    public String getPath(String separator) { return getPathNames(separator); }
    public String getPathName(String separator) { return getPathNames(separator); }
    public String getFullPath(String separator) { return getPathNames(separator); }

    @Override
    public String toString() { return name; }
  }

  /**
   * ノードに所属する項目。idは対象テーブルのレコードID。
   */
  public static class Item implements Serializable {

    private static final long serialVersionUID = 1L;

    protected transient ClassTree tree;

    public Long id;

    public Item(ClassTree tree) {
      this.tree = tree;
    }

    public Item(ClassTree tree, Long id) {
      this.tree = tree;
      this.id = id;
    }

    public ClassTree getTree() { return tree; }

    @Override
    public String toString() { return "Item " + id; }
  }

  /** 項目の移動の種類 */
  public enum ChangeKind {
    /** ツリーに現れた */
    APPEAR,
    /** ツリーから消えた */
    DISAPPEAR,
    /** ノード間で移動した */
    MOVED,
    /** 変化無し */
    NOTHING;
  }

  /**
   * 項目の移動。移動元が無ければ追加、移動先が無ければ削除。
   */
  public static class TreeTransfer {
    public final Item item;
    public final Node source;
    public final Node destination;
    public final Node src;
    public final Node dst;
    public final Node oldParent;
    public final Node newParent;

    public TreeTransfer(Item item, Node source, Node destination) {
      this.item = item;
      // Each end of the transfer is stored under three field names that hold the same reference.
      this.source = this.src = this.oldParent = source;
      this.destination = this.dst = this.newParent = destination;
    }

    public ChangeKind getChangeKind() {
      // A null source means the item was added, and a null destination means it was removed. For
      // example, removeItem builds (item, node, null), which gives DISAPPEAR.
      if (source == null && destination == null) return ChangeKind.NOTHING;
      if (source == null) return ChangeKind.APPEAR;
      if (destination == null) return ChangeKind.DISAPPEAR;
      return ChangeKind.MOVED;
    }

    public ChangeKind getKind() { return getChangeKind(); }

    @Override
    public String toString() {
      return "TreeTransfer " + item + " " + source + "->" + destination;
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // ハンドラ
  /////////////////////////////////////////////////////////////////////////////

  /**
   * ツリーの振る舞いを決めるハンドラ。
   * 仮想ツリーではノードと項目を構築し、通常のツリーでは実際のテーブルと同期させる。
   */
  public static class ClassTreeHandler {

    protected final ClassTree tree;
    protected final ClassTree classTree;
    protected final Session session;

    public ClassTreeHandler(ClassTree classTree) {
      this.tree = classTree;
      this.classTree = classTree;
      this.session = classTree.getSession();
    }

    public Node createNode() { return new Node(tree); }
    public Item createItem() { return new Item(tree); }

    /** ノードを編集できるか */
    public boolean canEditNodes() { return isEditable(); }
    /**
     * By default, editability is simply whether the tree is non-virtual.
     */
    public boolean isEditable() { return !tree.isVirtual(); }

    /** ドロップを受け付けるか */
    public boolean acceptsDrop() { return true; }

    /**
     * ノード階層を構築・調整する。仮想ツリーではoldRootはnull。
     * 既定では{@link #getVirtualNodes}に任せる。
     */
    public Node adjustNodes(Node oldRoot) { return getVirtualNodes(oldRoot); }

    /** 既定では与えられたルートをそのまま使う。無ければ新規に作成する */
    public Node getVirtualNodes(Node oldRoot) {
      // Non-virtual trees keep their saved hierarchy, while virtual ones get a single empty root
      // named after the tree.
      if (oldRoot != null) return oldRoot;
      Node node = createNode();
      node.name = tree.ctr_name;
      return node;
    }

    /** 項目を調整する。既定では{@link #loadItems}に任せる */
    protected void adjustItems(Node root) { loadItems(root); }

    /**
     * 既定では{@link #getItemIds}または{@link #getAllTargetIds}が対象を返す場合、
     * 対象に無くなった項目を取り除き、どこにも無い対象をルートに加える。
     */
    public void loadItems(Node root) {
      // getItemIds takes precedence and getAllTargetIds is the fallback; if both return null, the
      // items are left untouched.
      Set<Long> ids = getItemIds();
      if (ids == null) ids = getAllTargetIds();
      if (ids == null) return;
      final Set<Long> targetIds = ids;
      Set<Long> present = new HashSet<>();
      for (Node n : root.descendants()) {
        // Items whose ID is no longer a target are removed from every node; an item with a null ID
        // is dropped unless the set holds null.
        n.items.removeIf(item -> !ids_contains(targetIds, item.id));
        for (Item item : n.items) present.add(item.id);
      }
      // Target IDs held by no node are appended to the root in the set's iteration order. For
      // example, targets {1,2,3} with only 2 placed add items 1 and 3 to the root.
      for (Long id : ids) {
        if (!present.contains(id)) root.items.add(new Item(tree, id));
      }
    }

    private static boolean ids_contains(Set<Long> ids, Long id) { return ids.contains(id); }

    /** 対象となる項目ID。nullなら調整しない */
    protected Set<Long> getItemIds() { return null; }
    /** 既定では対象テーブルのすべてのレコード（メーカー分類ならすべてのメーカー）。住所は画面が分類に置くので調整しない */
    protected Set<Long> getAllTargetIds() { return tree.getTargetClass() == Location.class ? null : tree.getTargetStore().getAllIds(); }

    /** ノード階層が変更された */
    public void nodesChanged(Node root) {}

    /**
     * 項目の追加・移動の前に呼ばれる。追加する項目を返す。nullなら拒否。
     * 既定では{@link #transferItems}に任せる。
     */
    protected Item[] cloneItems(Node srcNode, Item[] items, Node dstNode) {
      return transferItems(srcNode, items, dstNode);
    }

    /** 既定では同じIDの新しい項目を返す */
    public Item[] transferItems(Node srcNode, Item[] items, Node dstNode) {
      // Only the IDs are copied, into fresh items bound to this tree, so the caller's item objects
      // are not inserted. The result has the same length as the input.
      Item[] result = new Item[items.length];
      for (int i = 0; i < items.length; i++) {
        result[i] = createItem();
        result[i].id = items[i].id;
      }
      return result;
    }

    /** 項目の移動後に呼ばれる。既定では{@link #endTransferItem}に任せる */
    protected void endTransferItems(TreeTransfer[] transfers) { endTransferItem(transfers); }

    /**
     * Does nothing by default.
     */
    public void endTransferItem(TreeTransfer[] transfers) {}

    /** 利用者にメッセージを表示する */
    protected void showMessage(boolean error, String message) {
      tree.fireMessage(error, message);
    }

    /** ツリーを構築する。仮想ツリーは新規に、通常のツリーは保存された階層を調整する */
    public void build() {
      // A virtual tree passes null, so adjustNodes builds from scratch; otherwise getRoot loads
      // the saved hierarchy first. setRoot attaches the tree link before the items are adjusted.
      Node root = adjustNodes(tree.isVirtual() ? null : tree.getRoot());
      tree.setRoot(root);
      adjustItems(root);
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // 定義
  /////////////////////////////////////////////////////////////////////////////

  /** ツリーの分類。定義済みツリーを表す */
  public interface TreeCategory {
    public TreeDef getTreeDef();
  }

  /**
   * 定義済みツリー
   */
  public static class TreeDef implements TreeCategory, TableRef {
    public final String name;
    public final Class<? extends ClassTreeHandler> handlerClass;
    public final Class<? extends Record> targetClass;
    public final boolean duplicatable;
    /**
     * Virtual definitions get a new, unsaved tree on every Store.getTree call.
     */
    public final boolean virtual;
    /** 種類番号 */
    public Integer kind;

    public TreeDef(String name, Class<? extends ClassTreeHandler> handlerClass, Class<? extends Record> targetClass, boolean duplicatable) {
      this(name, handlerClass, targetClass, duplicatable, false);
    }

    public TreeDef(String name, Class<? extends ClassTreeHandler> handlerClass, Class<? extends Record> targetClass,
        boolean duplicatable, boolean virtual) {
      this.name = name;
      this.handlerClass = handlerClass;
      this.targetClass = targetClass;
      this.duplicatable = duplicatable;
      this.virtual = virtual;
    }

    /**
     * Package-private fluent setter used by the built-in definitions; register overwrites the
     * value.
     */
    TreeDef kind(int kind) {
      this.kind = kind;
      return this;
    }

    @Override
    public TreeDef getTreeDef() { return this; }

    /** ハンドラを作成する */
    ClassTreeHandler createHandler(ClassTree tree) {
      try {
        // The handler class needs a public constructor that takes a ClassTree. Any reflection
        // failure is rethrown unchecked, with the class named in the message.
        Constructor<? extends ClassTreeHandler> c = handlerClass.getConstructor(ClassTree.class);
        return c.newInstance(tree);
      } catch (Exception ex) {
        throw new RuntimeException("handler " + handlerClass, ex);
      }
    }

    @Override
    public String toString() { return name; }
  }

  /**
   * ツリーの取得者
   */
  public static abstract class ClassTreeList {
    public abstract ClassTree[] obtain(Session session);
    public ClassTree[] getTrees(Session session) { return obtain(session); }
    /** 項目の対象レコードクラス */
    public Class<? extends Record> getRecordClass() { return null; }
    public Class<? extends Record> getTargetClass() { return getRecordClass(); }
    public Class<? extends Record> getEntityClass() { return getTargetClass(); }
  }

  public static abstract class Obtainer extends ClassTreeList {}

  public static abstract class TreeObtainer extends Obtainer {}

  /** 定義済みツリーの集合と、対象レコードクラスについて利用者が作成したツリー（{@link TableTreeObtainer}と同じ） */
  public static class ClassTreeSet extends TableTreeObtainer {

    public ClassTreeSet(TreeCategory[] categories, Class<? extends Record> recordClass) {
      super(toDefs(categories), recordClass);
    }

    private static TableRef[] toDefs(TreeCategory[] categories) {
      TableRef[] defs = new TableRef[categories.length];
      // Each category contributes its TreeDef, so every entry passes the TreeCategory check in
      // obtain.
      for (int i = 0; i < defs.length; i++) defs[i] = categories[i].getTreeDef();
      return defs;
    }
  }

  /**
   * 指定された定義済みツリー（{@link TreeDef}）と、対象レコードクラスについて利用者が作成した保存済みツリーの一覧。
   * 定義済みでない表の指定は無視する。
   */
  public static class TableTreeObtainer extends TreeObtainer {
    private final TableRef[] tables;
    private final Class<? extends Record> recordClass;

    public TableTreeObtainer(TableRef[] tables, Class<? extends Record> recordClass) {
      this.tables = tables;
      this.recordClass = recordClass;
    }

    @Override
    public ClassTree[] obtain(Session session) {
      Store store = session.getStore(ClassTree.class);
      List<ClassTree> list = new ArrayList<>();
      // Predefined trees come first, in the given order; entries that are not a TreeCategory are
      // ignored.
      for (TableRef table : tables) {
        if (table instanceof TreeCategory) list.add(store.getTree(((TreeCategory)table).getTreeDef()));
      }
      // 利用者の作ったツリーも、定義済みツリー（getTree）と同じくハンドラで構築する（どのノードにも無い対象はルートに）
      for (ClassTree tree : store.findByTarget(recordClass)) {
        // Saved trees that have a kind are predefined and are skipped here; only the requested
        // predefined trees come from getTree.
        if (tree.ctr_kind != null) continue;
        // User trees keep the default handler, so build appends any unplaced target record to the
        // root.
        tree.getHandler().build();
        list.add(tree);
      }
      return list.toArray(new ClassTree[0]);
    }

    @Override
    public Class<? extends Record> getRecordClass() { return recordClass; }
  }

  /////////////////////////////////////////////////////////////////////////////
  // ストア
  /////////////////////////////////////////////////////////////////////////////

  public static class Store extends RecordStore<ClassTree> {

    public Store(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /**
     * 定義済みツリーを得る。仮想ツリーは毎回構築し、通常のツリーは無ければ作成して保存する。
     * いずれもハンドラによって構築・調整される。
     */
    public ClassTree getTree(TreeDef def) {
      ClassTree tree;
      // A virtual definition gets a new, unsaved record on every call.
      if (def.virtual) {
        tree = newRecord();
        tree.virtual = true;
      } else {
        // def.kind must be set, because intValue is called on it. If no record exists for the
        // kind, one is created and written once with the definition's settings.
        tree = getSingleRecord("ctr_kind=?", def.kind.intValue());
        if (tree == null) {
          tree = newRecord();
          tree.ctr_kind = def.kind;
          tree.ctr_name = def.name;
          tree.ctr_system_use = true;
          tree.ctr_duplicatable = def.duplicatable;
          tree.ctr_target_table = EntityMapping.getMapping(def.targetClass).getClassIndex();
          tree.write(null);
        }
      }
      // These fields are reapplied on every fetch, so the definition overrides the saved flag and
      // target table, while a saved non-empty name is kept.
      tree.ctr_kind = def.kind;
      tree.ctr_name = tree.ctr_name == null || tree.ctr_name.length() == 0 ? def.name : tree.ctr_name;
      tree.ctr_duplicatable = def.duplicatable;
      tree.ctr_target_table = EntityMapping.getMapping(def.targetClass).getClassIndex();
      // A fresh handler is installed on each call, and build reconciles nodes and items before the
      // tree is returned.
      ClassTreeHandler handler = def.createHandler(tree);
      tree.setHandler(handler);
      handler.build();
      if (log.isTraceEnabled()) log.trace("getTree " + def + " " + tree.f_id);
      return tree;
    }

    public ClassTree findTree(TreeDef def) { return getTree(def); }
    public ClassTree find(TreeDef def) { return getTree(def); }

    /** 指定テーブルを対象とする保存されたツリー */
    public ClassTree[] findByTarget(Class<? extends Record> clazz) {
      int index = EntityMapping.getMapping(clazz).getClassIndex();
      // Only saved records are found; virtual trees never appear here.
      return getRecordsWhere(null, "ctr_target_table=?", index);
    }

    /** レコードを、それを対象とする保存されたツリーのすべてのノードから取り除いて保存する */
    public void removeRecord(Record rec) {
      for (ClassTree tree : findByTarget(rec.getClass())) {
        // Trees that do not hold the ID are skipped, so they are neither written nor notified.
        if (tree.findNodes(rec.f_id).length == 0) continue;
        tree.removeItem(rec.f_id);
        tree.write(null);
      }
    }

    /**
     * 新しいレコードを、それを対象とする保存されたツリーのうち、まだ所属していないものの
     * ルートに加えて保存する
     */
    public void addRecord(Record rec) {
      for (ClassTree tree : findByTarget(rec.getClass())) {
        if (tree.findNodes(rec.f_id).length > 0) continue;
        // The item is added straight to the root list, without the handler or events, and only
        // trees that did not yet hold the ID are written.
        tree.getRoot().getItems().add(new Item(tree, rec.f_id));
        tree.write(null);
      }
    }

    /** ツリーを削除する */
    public void remove(ClassTree tree) {
      tree.deleteRecord(null);
    }
  }

  /** 分類ツリーのストア */
  public static class ClassTreeStore extends Store {
    public ClassTreeStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
