/*
 * Builds a tree that mirrors the shape of the location-kind ClassTree, then fills each mirrored
 * node with the ids of persons whose household sits at a location listed on the matching location
 * node. adjustNodes builds the tree from scratch and ignores the argument. adjustItems walks the
 * location tree and this tree side by side, pairing children by position, so it needs the shape
 * that adjustNodes produced to still match the location tree.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 住所階層Handler。
 * <p>住所ツリーのノード構造をコピーし、各ノードに所属する人員を項目として格納する。
 */
public class VirtualNodeHandler extends ClassTree.ClassTreeHandler {

  private static final Log log = LogFactory.getLog(VirtualNodeHandler.class);

  protected Session session;
  
  public VirtualNodeHandler(ClassTree classTree) {
    super(classTree);
    session = classTree.getSession();
  }
  
  /**
   * 住所ツリーのノード構造をコピーして、このツリーのノードを構築する
   */
  @Override
  public ClassTree.Node adjustNodes(ClassTree.Node nullNode) {
    // Callers pass null because this handler builds its tree instead of adjusting one; the check
    // runs only when assertions are enabled.
    assert nullNode==null;
    if (log.isTraceEnabled()) log.trace("getVirtualNodes ... ");
    // 住所のツリーストアを取得
    ClassTree.ClassTreeStore classTreeStore = session.getStore(ClassTree.class);
    // 住所のツリーを取得
    ClassTree locTree = classTreeStore.findTree(ClassTree.LOCATION_KIND);
    // 住所のツリーのルートノードを取得
    final ClassTree.Node locRoot = locTree.getRoot();
    if (log.isTraceEnabled()) log.trace("got locationTree root");
    
    // 住所のルートノードに含まれる情報のみを、自身のツリーにコピーする
    ClassTree.Node root = new Object() {
      public ClassTree.Node copyTree(ClassTree.Node locNode) {
        // 新しいノードを作成
        ClassTree.Node newNode = createNode();
        // ノード名と番号はそのまま引き継がれる
        newNode.name = locNode.name;
        // Only name and number are copied; ids and items are not, so the mirrored nodes carry no
        // ids.
        newNode.number = locNode.number;
        // 住所ノードの全ての子について、本ノードにも対応する子を作成する
        for (ClassTree.Node locChild:locNode.children()) {
          newNode.addChild(copyTree(locChild));
        }
        return newNode;
      }
    }.copyTree(locRoot);
    // このツリーのルートノードは、指定されたツリー名とする
    root.name = tree.ctr_name;
    
    // The root's name was replaced with this tree's ctr_name, unlike every other copied node.
    return root;
  }
  
  /**
   * 住所ツリーの各ノードの項目（住所Id）に所属する人員を、
   * このツリーの対応するノードの項目として追加する。
   */
  @Override
  public void adjustItems(final ClassTree.Node thisRoot) {
    // 住所のツリーストアを取得
    ClassTree.ClassTreeStore classTreeStore = session.getStore(ClassTree.class);
    // 住所のツリーを取得
    ClassTree locTree = classTreeStore.findTree(ClassTree.LOCATION_KIND);
    // 住所のツリーのルートノードを取得
    final ClassTree.Node locRoot = locTree.getRoot();
    
    // 場所Id→人員Idリストへのマップを取得する
    final Map<Long,ArrayList<Long>> locationToPersonList = new HashMap<>();
    // The outer joins keep persons who have no household or no location; for them the location id
    // is null, and they gather in one list under a null key.
    QueryResult qr = session.query(
      "select C.f_id,A.f_id from br_person A left outer join br_household B on A.psn_household_id=B.f_id "+
      "left outer join br_location C on B.hsh_location_id=C.f_id"
    );
    try {
      while (qr.next()) {
        Long location_id=(Long)qr.getObject(0);
        Long person_id=(Long)qr.getObject(1);
        ArrayList<Long> personList = locationToPersonList.get(location_id);
        if (personList==null) {
          personList=new ArrayList<>();
          locationToPersonList.put(location_id,personList);
        }
        personList.add(person_id);
      }
    } finally {
      qr.close();
    }
    
    /**
     * 全住所ノードについて、locationToPersonList上のIdに所属する人員Idリストを
     * ノードの項目に追加する
     */
    new Object() {
      // 再帰的に処理
      public void addItemsRecursively(ClassTree.Node locNode, ClassTree.Node thisNode) {
        // 住所のノードの項目を確認する。
        ArrayList<ClassTree.Item> locItems=locNode.getItems();
        ArrayList<ClassTree.Item> thisItems=thisNode.getItems();
        
        // 住所のノードに所属する住所Id
        for (ClassTree.Item locItem:locItems) {
          ClassTree.Item locIdItem=locItem;
          // 住所IDに所属する人員Idを取得し、thisItemsに追加する。
          ArrayList<Long>personList=locationToPersonList.get(locIdItem.id);
          // あるとは限らない
          if (personList!=null) {
            // thisItemsに人員Idを追加する
            for (Long personId:personList) {
              // Person items are appended to whatever items the node already holds, one per person
              // at each location item.
              thisItems.add(new ClassTree.Item(tree,personId));
            }
          }
        }
        // 子ノードに再帰的に処理する
        int index=0;
        for (ClassTree.Node locChild:locNode.children()) {
          // Children are paired by index, which assumes the same count and order of children as
          // copyTree built.
          addItemsRecursively(locChild, thisNode.getChild(index++));
        }
      }
    }.addItemsRecursively(locRoot,thisRoot);
  }
}
