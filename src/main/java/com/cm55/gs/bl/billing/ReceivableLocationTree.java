/*
 * Builds a class-tree handler that gives the location tree's nodes, and lists customers in place
 * of location items. getVirtualNodes copies each location node's name, number and children into
 * new nodes and renames the root after this class tree. loadItems then walks the location tree and
 * this tree side by side, matching children by index, so it relies on the copy having the same
 * shape. A customer's location comes from two queries, one through person, household and location
 * and one through group and location; both feed the same map.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeStore;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MultiMap;

import java.util.ArrayList;

/**
 * 売掛金回収における所在地ツリーを生成する。本来の所在地(R)ツリーと同じ構造をとるが、各顧客の人・世帯・グループ情報から所在地を取得して、
 * 同じ所在地を持つ顧客を一つのノードにまとめて表現する。
 *
 */
public class ReceivableLocationTree extends ClassTree.ClassTreeHandler {
  
  private static final Logger LOG = LogFactory2.getLogger(ReceivableLocationTree.class);
  
  /**
   * Taken from the class tree at construction; used for the store lookups and the queries.
   */
  protected Session session;
  
  public ReceivableLocationTree(ClassTree classTree) {
    super(classTree);
    this.session = classTree.getSession();
  }

  @Override public Node getVirtualNodes(final Node nullNode) {
    
    // This handler expects to be called only with a null node.
    assert nullNode == null;
    
    if (LOG.isTraceEnabled()) LOG.trace("getVirtualNodes ... ");
    
    // クラスツリーを得る
    ClassTreeStore classTreeStore = session.getStore(ClassTree.class);
    ClassTree locTree = classTreeStore.getTree(ClassTree.LOCATION_TREE);
    Node locRoot = locTree.getRoot();
    
    if (LOG.isTraceEnabled()) LOG.trace("got locationTree root");
    
    // スケルトンを作成
    Node root = new Object() {
      // An anonymous object is used so the copy can call itself recursively; only the name, number
      // and children are copied, not the items.
      public Node copyNode(Node locNode) {
        Node newNode = createNode();
        newNode.setName(locNode.getName());
        newNode.number = locNode.number;
        for (Node locChild: locNode.children()) {
          
          newNode.addChild(copyNode(locChild));
        }
        return newNode;
      }
    }.copyNode(locRoot);
    root.setName(classTree.ctr_name);
    
    return root;
  }

  /*
   * 得られたノードの下に人やグループを追加する。
   */
  @Override public void loadItems(final Node thisRoot) {
    
    // 所在地ツリーを得る
    ClassTreeStore classTreeStore = session.getStore(ClassTree.class);
    ClassTree locTree = classTreeStore.getTree(ClassTree.LOCATION_TREE);
    Node locRoot = locTree.getRoot();
    
    // 所在地IDから顧客IDへのマップを得る
    MultiMap<Long, Long> locationToCustomers = new MultiMap<>(Long.class);
    // Left joins keep customers that have no person, household or location; those rows have a null
    // location id and are skipped below. Rows are read in person order.
    QueryResult customerRows = session.query
      ("select L.f_id,C.f_id from gs_customer C"
       + " left outer join br_person P on P.f_id=C.cst_person_id"
       + " left outer join br_household H on P.psn_household_id=H.f_id"
       + " left outer join br_location L on H.hsh_location_id=L.f_id"
       + " order by P.psn_order"
       );
    try {
      while (customerRows.next()) {
        Long locationId = (Long)customerRows.getObject(0);
        Long customerId = (Long)customerRows.getObject(1);
        if (locationId != null && customerId != null) {
          locationToCustomers.put(locationId, customerId);
        }
      }
    } finally {
      customerRows.close();
    }
    // The group query maps customers through their group's location; it has no ordering.
    QueryResult groupRows = session.query
      ("select L.f_id,C.f_id from gs_customer C"
       + " left outer join br_group G on G.f_id=C.cst_group_id"
       + " left outer join br_location L on G.grp_location_id=L.f_id"
       );
    try {
      while (groupRows.next()) {
        Long locationId = (Long)groupRows.getObject(0);
        Long customerId = (Long)groupRows.getObject(1);
        if (locationId != null && customerId != null) {
          locationToCustomers.put(locationId, customerId);
        }
      }
    } finally {
      groupRows.close();
    }
    new Object() {
      public void addItems(Node locNode, Node thisNode) {
        // 人やグループを追加する
        ArrayList<Item> locItems = locNode.getItems();
        ArrayList<Item> thisItems = thisNode.getItems();
        for (Item locIdItem: locItems) {
          // Each item of a location node holds a location id, and it is expanded into the customer
          // ids found for that location by either query.
          Long customers[] = locationToCustomers.get(locIdItem.id);
          for (Long customerId: customers) {
            assert customerId != null;
            thisItems.add(new Item(classTree, customerId));
          }
        }
        // 子供も同様に
        int index = 0;
        // Children are paired by position, so thisRoot must have the same shape as the copy made
        // by getVirtualNodes.
        for (Node locChild: locNode.children()) {
          addItems(locChild, thisNode.getChild(index++));
        }
      }
    }.addItems(locRoot, thisRoot);
  }
}
