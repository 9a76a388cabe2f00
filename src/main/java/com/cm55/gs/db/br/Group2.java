/*
 * Maps a br_group row: an organization whose grp_parent_id links it into a hierarchy and whose
 * grp_location_id points at a Location that supplies its address, phone and fax. GroupStore
 * creates its SearchIndex lazily and updates it on insert and delete, and it finds or creates a
 * Customer for each group inserted through insertRecord, all within one transaction.
 * GroupNodeFactory keeps a ClassTree and the table in step in both directions. adjustNodes
 * rebuilds the tree structure from grp_parent_id, and nodesChanged writes tree edits back as
 * parent ids or deletions. adjustItems mirrors GroupMember rows as node items, and
 * endTransferItems turns item drags into GroupMember inserts, deletes or rewrites.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.db.ObjectTreeNode;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.TreeTransfer;
import com.cm55.gs.db.br.GroupMember.GroupMemberStore;
import com.cm55.gs.db.br.Location.LocationStore;
import com.cm55.gs.db.br.SearchIndexHolder.SearchIndex;
import com.cm55.gs.db.br.SearchIndexHolder.Searchable;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.Maker.MakerStore;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.util.YomiConverter;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MultiMap;
import com.cm55.util.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An organization.  Refers to a Location.
 */
@TableMapping(
  tableName="br_group", 
  keyClass=Group2.GroupStore.class, 
  sequenceName="grp",
  description="会社や団体を表す。会社における部署など、グループは階層構造となりうる"
)
public class Group2  extends Record implements Labeled {
  
  @Override
  public String toString() {
    return grp_name;
  }
  
  /**
   * 親グループのId。存在しない(null)があり得る
   */
  @Column(nullable=true, description="親グループID")
  public Long grp_parent_id;
  
  /**
   * この組織の名前
   */
  @Column(size=50, description="グループ名")
  public String grp_name="";

  /**
   * この組織の略名・カナ。必須
   */
  @Column(size=50, description="グループ名称よみ。必須")
  public String grp_yomi="";

  /**
   * 所在地のId。存在しない(null)があり得る
   */
  @Column(referenceType=Location.class, indexed=true, nullable=true, description="場所ID")
  public Long grp_location_id;

  @Column(nullable=true, description="削除年月日")
  public EDate grp_deleted_date;
 
  /**
   * Holds ChangeReason.ordinal() as written by setStrikeType and read back by getStrikeType, so
   * reordering the enum constants changes the meaning of stored values.
   */
  @Column(description="抹消タイプ")
  public int grp_striked;
  
  /**
   * 所在地の住所文字列を返す。所在地がなければ空文字列
   */
  public String getFullAddress() {
    Location loc=getLocation();
    if (loc==null) return "";
    return loc.getFullAddress();
  }
  
  /**
   * Like getFullAddress, this and getFaxNumber return an empty string rather than null when
   * getLocation finds no Location.
   */
  public String getPhoneNumber() {
    Location loc=getLocation();
    if (loc==null) return "";
    return loc.getPhoneNumber();
  }
  
  public String getFaxNumber() {
    Location loc=getLocation();
    if (loc==null) return "";
    return loc.getFaxNumber();
  }

  /**
   * Builds a space-separated role string; for example, a group that is both a maker and a supplier
   * yields "ﾒｰｶｰ 仕入先 " with a trailing space, and a group that is neither yields "". Each check
   * runs a store lookup by f_id.
   */
  public String getDescription() {
    StringBuilder buf=new StringBuilder();
    if (getMaker()!=null) {
      buf.append("ﾒｰｶｰ ");
    }
    if (getSupplier()!=null) {
      buf.append("仕入先 ");
    }
    return buf.toString();
  }
  
  public void setYomi(String value) {
    // The reading is stored after YomiConverter conversion, not as given, so grp_yomi and getLabel
    // always carry the converted form.
    grp_yomi = YomiConverter.convert(value);
  }
  
  /**
   * レコードストア
   *
   */
  public static class GroupStore extends RecordStore<Group2> implements Searchable {
    
    /**
     * Null until getSearchIndex first runs, so other code should go through that method rather
     * than read the field.
     */
    protected SearchIndex<Group2> searchIndex;
    
    /**
     * 構築する
     * @param session セッション
     * @param mapping エンティティマッピング
     */
    public GroupStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    /**
     * 場所によって検索する。存在しない場合は、nullを返す。
     */
    public Group2 findByLocationId(Long locId) {
      return getRecordWhere("grp_location_id="+locId);
    }

    public String getNameField() {
      return "grp_name";
    }
    
    public String getYomiField() {
      return "grp_yomi";
    }

    protected SearchIndex<Group2> getSearchIndex() {
      if (searchIndex!=null) return searchIndex;
      return searchIndex=new SearchIndex<Group2>(this);
    }
    
    /**
     * GroupNodeFactory.nodesChanged turns this on only around its own parent-id writes and turns
     * it off again in a finally block.
     */
    public void setSuppressed(boolean value) {
      getSearchIndex().setSuppressed(value);
    }
    
    @Override
    protected void insertRecord(Object sender, Group2 rec) {
      // Routes every plain insert through insertWithCustomer with a null code, so a Customer is
      // found or created for the group however the insert was started.
      insertWithCustomer(sender, rec, null);
    }
    
    public void insertWithCustomer(Object sender, Group2 rec, Integer customerCode) {
      // The base insert, the index entry and the customer lookup share one transaction; commit is
      // reached only if all three return normally, and the finally block calls rollback on every
      // path.
      Transaction savept = session.beginTransaction();
      try {
        super.insertRecord(sender, rec);
        getSearchIndex().index(rec);
        CustomerStore customerStore = session.getStore(Customer.class);
        customerStore.findOrCreateForGroupWithCode(rec, customerCode);
        savept.commit();
      } finally {
        savept.rollback();
      }
    }
    
    @Override
    protected int deleteRecord(Object sender, Group2 rec) {
      // The change check is taken before super.deleteRecord runs; the reindex afterwards happens
      // only when that earlier check reported a change.
      boolean modified=getSearchIndex().isChanged(rec);
      int ret=super.deleteRecord(sender, rec);
      if (modified) {
        getSearchIndex().reindex(rec);
      }
      return ret;
    }
    
    @Override
    protected int onDelete(Object sender, Group2 rec) {
      // The index entry is removed only after the base onDelete returns, so an exception there
      // leaves the record indexed.
      int ret = super.onDelete(sender, rec);
      getSearchIndex().unindex(rec);
      return ret;
    }
    
    public int countMatching(String keyword) {
      // countMatching, findMatchingIds and rebuild all go through getSearchIndex, so whichever
      // runs first creates the index.
      return getSearchIndex().countMatching(keyword);
    }

    public Set<Long> findMatchingIds(String keyword) {
      return getSearchIndex().findMatchingIds(keyword);
    }
    
    public void rebuild() {
      getSearchIndex().rebuild();
    }
    
    public ObjectTreeNode getTree(boolean rootOnly) {
      assert false;
      return null;
    }

    public String getNameById(Long id) {
      assert false;
      return null;
    }

    /**
     * あるグループをきっかけとして、その上位グループ、そして下位グループのキーをも列挙する
     */
    public Set<Long>findRelatedIds(Long group_id) {
      
      // 指定されたグループの最上位を得る
      Group2 group = findRecord(group_id);
      // Climbs to the topmost ancestor, one findRecord per level; for group 7 whose parent 3 has
      // no parent, the loop stops at 3, so the result also covers the siblings and cousins of 7,
      // not only its own line.
      while (group.grp_parent_id!=null) {
        group = findRecord(group.grp_parent_id);
      }
      
      Set<Long> result = new HashSet<>();
      // collectDescendantIds excludes the id it starts from, so the top group is added here
      // explicitly.
      result.add(group.f_id);
      result.addAll(collectDescendantIds(group.f_id));
      return result;
    }
    
    protected Set<Long>collectDescendantIds(Long group_id) {
      // Depth-first and one query per visited group; for 3 with children 5 and 7, and 7 with child
      // 9, the call for 3 returns {5, 7, 9}.
      Group2[] children = getRecordsWhere(null,"grp_parent_id="+group_id);
      Set<Long>result = new HashSet<>();
      for (Group2 child: children) {
        result.add(child.f_id);
        result.addAll(collectDescendantIds(child.f_id));
      }
      return result;
    }
    
  }
  
  public Group2 getParentGroup() {
    return (Group2)getSession().getRecord(grp_parent_id);
  }
  
  public Group2[] getChildGroups() {
    GroupStore store = (GroupStore)getStore();
    // Returns direct children only, one level deep, unlike GroupStore.collectDescendantIds.
    return store.getRecordsWhere(null, "grp_parent_id="+f_id);
  }

  /**
   * gets customer linked with this group
   */
  public Customer getCustomer() {
    CustomerStore store = getSession().getStore(Customer.class);
    Customer customer = store.findByGroupId(f_id);
    return customer;
  }
  
  /**
   * gets supplier linked with this group
   */
  public Supplier getSupplier() {
    Supplier.SupplierStore suppStore = getSession().getStore(Supplier.class);
    return suppStore.findByGroup(f_id);
  }
  
  /**
   * getSupplier and this method are both called by getDescription, so each getDescription call
   * costs two lookups.
   */
  public Maker getMaker() {
    MakerStore makerStore = getSession().getStore(Maker.class);
    return makerStore.findByGroupId(f_id);
  }
  
  /**
   * gets members in this group
   */
  public GroupMember[]getMembers() {
    GroupMemberStore store = getSession().getStore(GroupMember.class);
    return store.findByGroup(f_id);
  }
  
  
  /**
   * 削除することの出来るかどうか。
   * 得意先と、グループメンバーのみが存在するときには削除可能とする.
   */
  public String getDeleteError() {
    // References from Customer and GroupMember are excluded from describeReferrers, so only other
    // referring records produce an error message; nodesChanged deletes a group through its
    // Customer.
    Set<Class<? extends Record>> except = new HashSet<>();
    except.add(Customer.class);
    except.add(GroupMember.class);
    return describeReferrers(except);
  }
  
  /**
   * このグループを削除する。
   * グループへの所属レコードと所在レコードも同時に削除される。
   */
  public void deleteWithMembers(Object sender) {
    // Order matters: member rows go first, the Location is loaded while the group still refers to
    // it, the group row is deleted, and only then is the Location removed with its children; all
    // steps share one transaction.
    Session session = getSession();
    Transaction savept = session.beginTransaction();
    try {
      // グループへの所属を削除
      GroupMemberStore store = session.getStore(GroupMember.class);
      GroupMember[] gs = store.getRecordsWhere(null, "grm_group_id="+f_id);
      for (GroupMember rec:gs) rec.deleteRecord(null);
      
      // 住所レコードを取得
      Location location = (Location)session.getRecord(grp_location_id);
      
      // グループを削除
      deleteRecord(sender);
      
      // 所在レコードを削除
      if (location != null) {
        location.deleteWithChildren(sender);
      }
      
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
  
  /**
   * 抹消タイプの取得
   */
  public ChangeReason getStrikeType() {
    // Turns the stored ordinal back into a constant; a value outside 0 to values().length-1 throws
    // ArrayIndexOutOfBoundsException.
    return ChangeReason.values()[grp_striked];
  }
  
  /**
   * 抹消タイプのセット
   */
  public void setStrikeType(ChangeReason type) {
    grp_striked = type.ordinal();
  }

  public String getLabel() {
    // The label is the reading, while toString returns grp_name.
    return grp_yomi;
  }

  public Location getLocation() {
    LocationStore locStore = getSession().getStore(Location.class);
    // getFullAddress, getPhoneNumber and getFaxNumber each rely on this lookup and treat a null
    // result as an empty string.
    return locStore.findRecord(grp_location_id);
  }

  public boolean hasSuppliers() {
    // Counts referencing gs_supplier rows with raw SQL instead of loading records; the cast
    // assumes queryScalar returns an Integer for count(*), and any positive count gives true.
    // hasMakers does the same against gs_maker.
    if ((Integer)getSession().queryScalar("select count(*) from gs_supplier where sup_group_id="+f_id)>0) {
      return true;
    }
    return false;
  }

  public boolean hasMakers() {
    if ((Integer)getSession().queryScalar("select count(*) from gs_maker where mkr_group_id="+f_id)>0) {
      return true;
    }
    return false;
  }

  
  private static final Logger log = LogFactory2.getLogger(Group2.class);
  
  public static class GroupNodeFactory extends ClassTree.ClassTreeHandler {

    public GroupNodeFactory(ClassTree classTree) {
      super(classTree);
      if (log.isTraceEnabled()) log.trace("Handler creation");
    }
    
    
    @Override
    public ClassTree.Node createNode() {
      // Creates bare nodes; resolveNode in adjustNodes fills in name and id for groups missing
      // from the tree.
      return new ClassTree.Node(tree);
    }

    /**
     * グループ情報とグループツリーを同期させる。
     * ここではグループの階層ツリー構造のみを同期する。
     * <p>項目の同期は別途行う
     */
    @Override
    public ClassTree.Node adjustNodes(final ClassTree.Node root) {
      if (log.isTraceEnabled()) log.trace("adjustNodes ... "+root);
      // 実際のグループ情報を取得しておく
      final Map<Long,GroupSlot> groupMap = new HashMap<>();
      
      // グループテーブルを一度にすべて読みこみ、咀嚼する。
      QueryResult qr = session.query("select f_id, grp_name, grp_parent_id from br_group");
      // Every group row is read in one query into groupMap keyed by f_id, and the cursor is closed
      // in finally. The four passes below work only from this map and from the tree passed in.
      try {
        while (qr.next()) {
          Long groupId=(Long)qr.getObject(0);
          String groupName=qr.getString(1);
          Long parentId=(Long)qr.getObject(2);
          groupMap.put(groupId, new GroupSlot(groupId, groupName, parentId));
        }
      } finally {
        qr.close();
      }

      /** 実際のグループ情報にある各グループについて、ツリーオブジェクトを紐づける */
      new Object() {
        // Records which existing node stands for each group; nodes without an id are left
        // unlinked, and if two nodes carry the same id, the one visited last wins.
        public void linkNodes(ClassTree.Node node) {
          // 一意的にIdを持つノードの場合
          if (node.id!=null) {
            // 実際のグループ情報を得る
            GroupSlot groupSlot = groupMap.get(node.id);
            if (groupSlot != null) {
              groupSlot.treeNode = node;
            }
          }
          // 子ノードへ再帰的に処理
          for (ClassTree.Node child:node.children()) {
            linkNodes(child);
          }
        }
      }.linkNodes(root);
      
      /** ツリーに含まれているが、グループ情報に含まれていないノードを削除する */
      new Object() {
        // Removing an orphan returns at once, so its subtree goes with it. Any group nodes inside
        // that subtree keep their slot links, and the re-parenting loop below moves them back,
        // because their tree parent's id no longer equals their grp_parent_id.
        public void removeOrphans(ClassTree.Node node) {
          // ノードがIdを持ち、かつ、グループ情報にない場合
          if (node.id != null && !groupMap.containsKey(node.id)) {
            node.removeFromParent();
            return; // ノードを削除したので、それ以降は処理を行わない
          }
          // 子ノードへ再帰的に検査する
          for (ClassTree.Node child:node.children()) {
            removeOrphans(child);
          }
        }
      }.removeOrphans(root);
        
      /** グループ情報に含まれていて、ツリーに含まれていないノードを構築する */
      new Object() {
        protected void createMissing() {
          // すべてのグループをツリーに接続する
          for (GroupSlot groupSlot:groupMap.values()) {
            resolveNode(groupSlot);
          }
        }

        // Resolves the parent before attaching the child, so ancestors are built first; for group
        // 9 with parent 7, where neither is in the tree and 7 has no parent, resolveNode(9)
        // creates 9, then resolveNode(7) creates 7 under root, and 9 is added under 7. treeNode is
        // set before recursing, so a slot is never built twice.
        protected ClassTree.Node resolveNode(GroupSlot groupSlot) {
          // 既にあるか
          if (groupSlot.treeNode != null) return groupSlot.treeNode;
          // 新規作成
          ClassTree.Node groupNode = createNode();
          // Nodeを構築
          groupNode.name = groupSlot.groupName;
          groupNode.id = groupSlot.groupId;
          groupSlot.treeNode = groupNode;
          // 親がない場合、ルートに直結させる
          if (groupSlot.parentId==null) {
            root.addChild(groupNode);
          } else {
            resolveNode(groupMap.get(groupSlot.parentId)).addChild(groupNode);
          }
          return groupNode;
        }
      }.createMissing();
      
      /**
       * 階層違いであるかを判断し、是正する
       */
      for (GroupSlot groupSlot : groupMap.values()) {
        // A node stays where it is when its tree parent's id equals grp_parent_id, with null equal
        // to null through ObjectUtil.equals. Any other node is detached and attached under its
        // parent group's node, or under root when it has no parent group.
        if (ObjectUtil.equals(groupSlot.treeNode.getParent().id, groupSlot.parentId)) continue;
        // ノードを一旦ツリーから切り離す
        groupSlot.treeNode.removeFromParent();
        // ノードを移動先にドっキングさせる
        if (groupSlot.parentId==null) {
          root.addChild(groupSlot.treeNode);
        } else {
          groupMap.get(groupSlot.parentId).treeNode.addChild(groupSlot.treeNode);
        }
      }
      
      // The root passed in is mutated in place and returned.
      return root;
    }
    
    /**
     * One slot per group row; treeNode is filled by linkNodes when the tree already holds the
     * group, or by resolveNode when it does not.
     */
    private static class GroupSlot {
      Long groupId;
      String groupName;
      Long parentId;
      ClassTree.Node treeNode;
      
      private GroupSlot(Long groupId, String groupName, Long parentId) {
        this.groupId=groupId;
        this.groupName=groupName;
        this.parentId=parentId;
      }
    }
    
    /**
     * このクラスのnodesChangedは階層構造が変更された際に、グループのノード階層構造が
     * グループにも反映されるようにする
     */
    @Override
    public void nodesChanged(final ClassTree.Node root) {
      if (log.isTraceEnabled()) log.trace("nodesChanged");
      Session session = tree.getSession();
      // グループストア
      final GroupStore groupStore = session.getStore(Group2.class);
      // すべてのIdを取得しておく
      groupStore.listAllIds();
      // テーブルに格納されている親グループを取得する
      final Map<Long,Long> idToParent = new HashMap<>();
      // A snapshot of the stored parent ids; each id met in the tree is removed from it below, so
      // whatever remains afterwards is a group no longer present in the tree.
      QueryResult qr = session.query("select f_id,grp_parent_id from "+groupStore.getTableName());
      try {
        while (qr.next()) {
          idToParent.put((Long)qr.getObject(0),(Long)qr.getObject(1));
        }
      } finally {
        qr.close();
      }
      if (log.isTraceEnabled()) log.trace("got idToParent "+idToParent.size());
      // 新しくなった親階層情報に合わせて、グループの親グループを同期させる
      new Object() {
        public void syncParents(ClassTree.Node node) {
          // 一意的にIdを持つノードの場合
          if (node.id != null) {
            Long selfId = node.id;
            Long parentId = findParentId(node);
            // sameId treats two nulls as equal, so a top-level group left at the top is not
            // rewritten. Only a real difference triggers the write, and it is done with the index
            // suppressed, which is restored in finally even if write throws.
            if (!sameId(idToParent.get(selfId),parentId)) { // 実際のエンティティの情報と異なっている場合
              Group2 rec = groupStore.findRecord(selfId);
              rec.grp_parent_id = parentId;
              groupStore.setSuppressed(true);
              try {
                rec.write(null);
              } finally {
                groupStore.setSuppressed(false);
              }
              if (log.isTraceEnabled()) log.trace("adjust parent id "+rec.grp_name);
            }
            // Selfの情報を処理済みなので削除
            idToParent.remove(selfId);
          }
          for (ClassTree.Node child:node.children()) syncParents(child);
        }
      }.syncParents(root);
      
      // まだ残ってるデータは削除されたグループ。対応するエンティティを削除する
      for (Long id:idToParent.keySet()) {
        // Each id left here belongs to a group whose node was removed from the tree.
        Group2 rec = groupStore.findRecord(id);
        if (log.isTraceEnabled()) log.trace("record deleted "+rec.grp_name);
        // The group's own customer goes with it, as 顧客削除 deletes a group
        Customer customer = rec.getCustomer();
        if (customer != null) customer.deleteWithOwner(null);
        else rec.deleteRecord(null);
      }
    }
    /** ノードの項目がお互いに等しいIdであるか。NULLは等しいとみなす */
    protected boolean sameId(Long id1, Long id2) {
      // For example, (null, null) gives true, (null, 5) gives false, and (500, 500) gives true;
      // equals is used because == on two boxed Longs outside the -128 to 127 cache can compare
      // different objects.
      if (id1==null && id2==null) return true;
      if (id1==null || id2==null) return false;
      return id1.equals(id2);
    }
    /** 自身のノードから親ノードをたどり、もし階層をさかのぼった最初に見つかった親ノードがIDをもっているなら、それを返す。IDがなければnull */
    protected Long findParentId(ClassTree.Node node) {
      // Nodes without an id are skipped on the way up; for a node inside an id-less folder that
      // sits under group 3, the result is 3, and a chain with no id at all gives null.
      ClassTree.Node parent=node.getParent();
      while (parent!=null) {
        if (parent.id!=null) return parent.id;
        parent=parent.getParent();
      }
      return null;
    }
    
    /**
     * adjustItemsは各グループの構成員の同期をとる。
     */
    @Override
    public void adjustItems(final ClassTree.Node root) {
      if (log.isTraceEnabled()) log.trace("adjustItems ... getting person ids");

      // グループメンバーストアを取得
      final GroupMemberStore gmStore = session.getStore(GroupMember.class);
      
      // 組織ー所属人員のマップを取得する
      final MultiMap<Long,Long>gmMap = gmStore.listGroupPairs();

      if (log.isTraceEnabled()) log.trace("checking start");
      
      // グループツリーノードとgmMapとを同期させる
      new Object() {
        void syncItems(ClassTree.Node node) {
          // ノードに持つ項目情報を取得する
          ArrayList<Item> itemList = node.getItems();
          // 差異があるかどうかの判定に使う
          boolean differ = false;
          // 実際の所属人員
          Long[]realMembers = gmMap.getValues(node.id);
          // 同期する前提。両者の数が同じなら差分はなしと仮定
          if (realMembers.length == itemList.size()) {
            // 順番と内容を比較する
            for (int i = 0; i < realMembers.length; i++) {
              if (realMembers[i].equals(itemList.get(i).id)) continue;
              // 違っている場合はループを出る
              differ = true;
              break;
            }
          } else {
            // そもそも数が違っている
            differ = true;
          }
          if (differ) {
            if (log.isTraceEnabled()) {
              // These extra lookups of group, member order and person name run only when trace
              // logging is on.
              Group2 group = (Group2)session.getRecord(node.id);
              log.trace("different at "+group.grp_name);
              for (Long personId:realMembers) {
                GroupMember m = gmStore.findByGroupAndPerson(node.id, personId);
                Person person = (Person)session.getRecord(personId);
                log.trace(" "+person.psn_name+", "+m.grm_order);
              }
            }
            // ノードに格納されている項目を消去する
            itemList.clear();
            // 作成した項目をノードに追加する
            for (Long id:realMembers) {
              // Rebuilt items carry only the person id; node.refreshItems is called only when the
              // items were replaced.
              Item item = createItem();
              item.id = id;
              itemList.add(item);
            }
            // ノードはitemが変わったことを通知する
            node.refreshItems();
          }
          // 子ノードを同期する
          for (ClassTree.Node child:node.children()) syncItems(child);
        }
      }.syncItems(root);
      if (log.isTraceEnabled()) log.trace("checking end");
    }

    @Override
    protected ClassTree.Item[] cloneItems(ClassTree.Node srcNode, ClassTree.Item[]items, ClassTree.Node dstNode) {
      if (log.isTraceEnabled()) log.trace("Handler.cloneItems "+srcNode.getName()+","+items.length+","+dstNode.getName());
      // dstNodeが、非ルートかつIDがNULLの場合、移動・コピーは出来ないと指摘し、nullを返す
      if (!dstNode.isRoot()&&dstNode.id==null) {
        showMessage(true, "ここには移動・コピーできません");
        return null;
      }
      return super.cloneItems(srcNode, items, dstNode);
    }

    /**
     * グループにおいて、例えば移動によってある要員の、あるグループへの所属・非所属が
     * 変化する場合があるので、その後処理を行う
     */
    @Override
    protected void endTransferItems(TreeTransfer[] transfers) {
      if (log.isTraceEnabled()) {
        log.trace("Handler.endTranderItem");
        for (TreeTransfer item:transfers) log.trace(" "+item);
      }
      Session session = tree.getSession();
      GroupMemberStore memberStore = session.getStore(GroupMember.class);
      for (TreeTransfer transfer:transfers) {
        switch (transfer.getChangeKind()) {
        // APPEAR inserts a membership with an empty title, DISAPPEAR deletes the membership found
        // by source group and person, and MOVED rewrites the existing row's group and resets its
        // title.
        case APPEAR: 
          // 出現→要員グループ所属データの新規へ
          GroupMember member = memberStore.newRecord();
          member.grm_group_id=transfer.destination.id;
          member.grm_person_id=transfer.item.id;
          member.grm_title="";
          member.write(null);
          break;
        case DISAPPEAR:
          // 消失→要員グループ所属データの削除へ
          member = memberStore.findByGroupAndPerson(transfer.source.id, transfer.item.id);
          member.deleteRecord(null);
          break;
        case MOVED:
          // 移動→要員グループ所属データの書き換えへ
          // 同一グループ内の移動の場合は変更しない。
          if (!transfer.source.id.equals(transfer.destination.id)) {
            member = memberStore.findByGroupAndPerson(transfer.source.id, transfer.item.id);
            member.grm_group_id=transfer.destination.id;
            member.grm_title="";
            member.write(null);
          }
          break;
        case NOTHING:
          break;
        default:
          // Unknown kinds are flagged only when assertions are enabled; otherwise they are
          // ignored.
          assert false;
        }
      }
    }
  }
}
