/*
 * Keeps per-function on/off flags in a map keyed by SysFunction name and serializes that map as
 * the stored configuration. On the first getRoot or getNode call, buildTree lazily builds a
 * transient FunctionNode tree from the SysFunction parent links. It then applies the stored flags
 * top-down and removes entries for branch nodes, so afterwards only leaf names remain. Enabling a
 * branch cascades to all its leaves, and a branch reports enabled if any leaf below it is. The
 * static load reads one shared instance from the preference store once.
 */
package com.cm55.gs;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.Preference;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bean;
import com.cm55.util.MultiMap;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Bean
public class SysConfig implements Serializable, Cloneable {
  
  private static final Logger LOG = LogFactory2.getLogger(SysConfig.class);
  
  private static final long serialVersionUID = 1L;
 
  // 使用可能/不可能設定
  private Map<String, Boolean> enabledMap = new HashMap<String, Boolean>();
  
  /**
   * An inner class, so each node reads and writes the map of the SysConfig that built it.
   */
  public class FunctionNode {
    public final SysFunction function;
    private FunctionNode parent;
    private FunctionNode[] children = new FunctionNode[0];
    protected FunctionNode(SysFunction func) {
      this.function = func;
    }
    public String getTitle() {
      return function.title;
    }
    public String getNote() {
      return "";
    }
    
    public FunctionNode getParent() {
      return parent;
    }
    
    public FunctionNode[] getChildren() {
      return children;
    }
    
    public boolean isLeaf() { 
      if (children.length == 0) return true;
      return false;
    };
    
    public void setEnabled(boolean enabled) {
      if (LOG.isTraceEnabled()) LOG.trace(function + " setEnabled " + enabled);
      // Only leaves store a flag; a branch forwards the call to every child. For example,
      // disabling GOODS_ATTR writes false for GOODS_LIMIT alone.
      if (isLeaf()) enabledMap.put(function.toString(), enabled);
      else {
        for (FunctionNode child: children) child.setEnabled(enabled);
      }
    }
    
    // パーミッションがひとつでもあればそのノードはパーミションあり
    public boolean getEnabled() { 
      if (isLeaf()) {
        Boolean enabled = enabledMap.get(function.toString());
        // A leaf with no stored entry counts as enabled.
        if (enabled == null) enabled = true;
        return enabled;
      }
      for (FunctionNode child: children) {
        if (child.getEnabled()) return true;
      }
      return false;
    }
    
    public FunctionNode[] getEnabledLeaves() {
      final List<FunctionNode> leaves = new ArrayList<FunctionNode>();
      // Starts from the tree root rather than this node, so the result is the same whichever node
      // it is called on.
      new Object() {
        private void collect(FunctionNode node) {
          if (node.isLeaf()) {
            if (node.getEnabled()) leaves.add(node);
            return;
          }
          for (FunctionNode child: node.children) collect(child);
        }
      }.collect(root);
      return leaves.toArray(new FunctionNode[0]);
    }
    
    public String toString() {
      // Shows the raw map value, which is null for branches and for leaves never set.
      return function.toString() + ", " + enabledMap.get(function.toString());
    }
  }
  
  public FunctionNode getRoot() { buildTree(); return root; }
  public FunctionNode getNode(SysFunction func) { buildTree(); return nodesByFunction.get(func); }
  
  /**
   * Transient, so a deserialized instance has a null root and rebuilds the tree on first access.
   */
  private transient FunctionNode root;
  private transient Map<SysFunction, FunctionNode> nodesByFunction;
  
  private void buildTree() {
    if (root != null) return;
    
    nodesByFunction = new HashMap<SysFunction, FunctionNode>();
    for (SysFunction e: SysFunction.values()) {
      FunctionNode node = new FunctionNode(e);
      // The first enum constant becomes the root, so SysFunction must declare its top function
      // first.
      if (root == null) root = node;
      nodesByFunction.put(e, node);
    }
    
    MultiMap<FunctionNode, FunctionNode> childrenMap = new MultiMap<FunctionNode, FunctionNode>(FunctionNode.class);
    for (SysFunction func: SysFunction.values()) {
      FunctionNode node = nodesByFunction.get(func);
      SysFunction parentFunc = func.parent;
      if (parentFunc != null) {
        FunctionNode parent = nodesByFunction.get(parentFunc);
        // 子ノードから親ノードへの接続
        node.parent = parent;
        // 親ノードから子ノードへの接続
        childrenMap.put(parent, node);
      }
    }
    // Nodes with no children keep the empty array they were created with, which is what makes
    // isLeaf true.
    for (FunctionNode parent: childrenMap.keySet()) {
      parent.children = childrenMap.getArray(parent);
    }
    
    // enabledMapの内容をツリーに適用
    new Object() {private void apply(FunctionNode node) {
      Boolean enabled = enabledMap.get(node.function.toString());
      // Because a branch flag is pushed down before its children are visited, it overrides their
      // own entries. For example, stored ALL_FUNCTIONS=false and GOODS_LIMIT=true end with every
      // leaf false.
      if (enabled != null) node.setEnabled(enabled);
      for (FunctionNode child: node.children) apply(child);
    }}.apply(root);
    
    // enabledMapを整理
    new Object() { private void prune(FunctionNode node) {
      // Leaves keep their entries; only branch keys are dropped, since a branch's state is derived
      // from its leaves.
      if (node.isLeaf()) return;
      enabledMap.remove(node.function.toString());
      for (FunctionNode child: node.children) prune(child);
    }}.prune(root);
  }

  public Object clone() {
    try {
      SysConfig copy = (SysConfig)super.clone();
      // The copy gets its own map so that changes to it do not reach the original.
      copy.enabledMap = new HashMap<String, Boolean>(enabledMap);
      // Clearing the tree forces the copy to build nodes bound to its own map; otherwise the
      // copied nodes would still write to the original's map.
      copy.root = null;
      copy.nodesByFunction = null;
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }
  
  public void dumpTree(final Logger log) {
    new Object() {private void dump(String indent, FunctionNode node) {
      log.trace(indent + node);
      // Indentation grows by one space per tree level.
      for (FunctionNode child: node.children) dump(" " + indent, child);
    }}.dump("", root);
  }
  
  
  public static SysConfig instance;
  
  public static void load() {
    // Loads only once; later calls keep the existing instance, and the session is closed even if
    // reading fails.
    if (instance != null) return;
    Session session = AppConfig.server.getDatabase().getSession();
    try {
      instance = Preference.getPreference(session, SysConfig.class, true);
    } finally {
      session.close();
    }
  }
  
  public static boolean isAvailable(SysFunction func) {
    return true;
  }
  
}
