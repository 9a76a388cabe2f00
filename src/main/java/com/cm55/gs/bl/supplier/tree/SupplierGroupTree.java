/*
 * Builds a read-only tree of suppliers. Rows of supplier id, group name and group reading are
 * loaded and handed to YomiTreeBuilder, which arranges them under kana nodes by reading. The root
 * and kana nodes carry a null id, while each supplier node carries its supplier id and shows its
 * group name; subclasses rely on this id to tell supplier nodes apart. The root label comes from
 * title, which the subclasses set in their constructors before the tree is built.
 */
package com.cm55.gs.bl.supplier.tree;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeHandler;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.YomiTreeBuilder;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.Triple;

import java.util.ArrayList;
import java.util.List;

/**
 * 仕入先グループツリー
 * 
 *
 */
public class SupplierGroupTree extends ClassTreeHandler {

  private static final Logger log = LogFactory2.getLogger(SupplierGroupTree.class);

  protected Session session;
  
  protected String title;
  
  public SupplierGroupTree(ClassTree cTree) {
    super(cTree);
    
    assert cTree.isVirtual();
    
    this.session = cTree.getSession();
  }

  @Override
  public boolean canEditNodes() {
    return false;
  }
  
  @Override
  public Node adjustNodes(Node oldRoot) {

    // The tree is always built from scratch, so no earlier tree may be passed in.
    assert oldRoot == null;
        
    if (log.isTraceEnabled()) log.trace("adjustNodes ... ");

    // The left outer join keeps suppliers without a group; their name and reading come back as
    // null.
    QueryResult r = session.query(
        "select S.f_id,G.grp_name,G.grp_yomi"+
        " from gs_supplier S left outer join br_group G on S.sup_group_id=G.f_id");

    List<Triple<Long, String, String>> list = new ArrayList<>();
    // The result is closed even if reading a row fails.
    try {
      while(r.next()) {      
        list.add(new Triple<Long,String,String>((Long)r.getObject(0), r.getString(1), r.getString(2)));
      }
    } finally { r.close(); }

    var builder = new YomiTreeBuilder<Triple<Long,String,String>,GroupNode>(){

      @Override
      protected String getYomi(Triple<Long, String, String> d) {
        // The group reading decides which kana node a supplier falls under.
        return d.third;
      }

      @Override
      protected GroupNode getRoot() {
        return new GroupNode(classTree, null, title);
      }
      
      @Override
      protected GroupNode getOrCreateKanaNode(GroupNode parent, char k) {
        // Each call adds a new child named by the single kana character.
        var n = new GroupNode(classTree, null, ""+k);
        parent.addChild(n);
        return n;
      }
      
      @Override
      protected GroupNode addItem(GroupNode parent, Triple<Long,String,String> e) {
        var n = new GroupNode(classTree, e.first, e.second);
        parent.addChild(n);
        return n;
      }
    };
    
    return builder.buildTree(list.toArray(new Triple[0]));
    
  }
  
  public static class GroupNode extends Node {    
    private GroupNode(ClassTree cTree, Long id, String name) {
      super(cTree);
      this.id = id; this.name = name;
    }
  }
}
