/*
 * Maps barcode prefixes to maker IDs through one character trie per JanType, kept in a single
 * database row and saved as serialized bytes in mkb_data. load turns those bytes into codeTrees,
 * or builds empty trees, and can drop IDs with no Maker record. register, unregister, removeMakers
 * and replaceIds change the trees, then clear the per-type MakerCache entries that give the
 * reverse view from maker to codes. The store's update and delete hooks run check and then write
 * the trees back to mkb_data. checkBarcodes works out a suggested prefix from selected barcodes
 * and reports any existing codes that overlap it.
 */
package com.cm55.gs.db.maker;

import com.cm55.gs.db.misc.JanType;
import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ObjectSerializer;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * JAN13、JAN8のバーコードは唯一無二にこのテーブルに登録されなければならない。
 */
@TableMapping(tableName="gs_maker_barcodes", keyClass=MakerBarcodes.MakerBarcodesStore.class, primaryKeys={"0:mkb_marker"}, sequenceName="mkb")
public class MakerBarcodes extends Record {

  private static final long serialVersionUID = 8755424156407198066L;

  // Pairs a tree type with a code prefix; keys sort by the type's ordinal first and then by the
  // prefix's string order, which is the order getCodes returns.
  public static class BarcodeKey implements Comparable<BarcodeKey> {
    private JanType type;
    private String head;

    public BarcodeKey(JanType type, String code) {
      this.type = type;
      this.head = code;
    }

    public JanType getType() {
      return type;
    }

    public String getHead() {
      return head;
    }

    @Override
    public int compareTo(BarcodeKey that) {
      // Ordinals are small non-negative ints, so this difference cannot overflow.
      int r = type.ordinal() - that.type.ordinal();
      if (r != 0)
        return r;
      return head.compareTo(that.head);
    }

    public String toString() {
      // Shows the prefix followed by the type's size value and the 桁用 suffix, in full-width
      // brackets.
      return head + "（" + type.size + "桁用）";
    }

    public boolean equals(Object o) {
      if (!(o instanceof BarcodeKey))
        return false;
      BarcodeKey that = (BarcodeKey) o;
      if (type == that.type && head.equals(that.head))
        return true;
      return false;
    }

    public int hashCode() {
      // Built from the same two fields that equals compares, so equal keys give equal hashes.
      return type.ordinal() + head.hashCode();
    }
  }

  /**
   * コードの先頭部分からバーコードキーを作成する。
   * 
   * @return
   *         null:バーコードとして正しくない長さ等
   */
  public static BarcodeKey parseKey(String s) {
    // A 6-character input starting with 45 or 49 becomes a JAN_8 key, for example "490123". Any
    // other input shorter than 12 characters becomes a JAN_13 key, for example "4901234".
    int length = s.length();
    // 6桁で45あるいは49で始まる場合は8桁用となる。
    if (length == 6 && (s.startsWith("45") || s.startsWith("49")))
      return new BarcodeKey(JanType.JAN_8, s);

    // Inputs of 12 or more characters get null, so a 6-digit 45/49 code is tested before this
    // limit.
    if (s.length() >= 12)
      return null;
    return new BarcodeKey(JanType.JAN_13, s);
  }

  private static final Logger log = LogFactory2.getLogger(MakerBarcodes.class);

  // Trie node: edgeChar labels the edge from the parent, and the parent link lets getPath rebuild
  // the full prefix. A node marked dead is dropped by its parent's pruneDead in the same removal
  // pass.
  @Bean
  public static abstract class Node implements Serializable, Comparable<Node> {

    private static final long serialVersionUID = 1L;

    protected final char edgeChar;

    protected Branch parent;

    /**
     * Transient: it only matters during one unregister, retain or remove pass, and it is never
     * saved.
     */
    protected transient boolean dead;

    protected Node(char c1) {
      edgeChar = c1;
    }

    @Override
    public int compareTo(Node that) {
      // Gives the ascending edgeChar order that Arrays.sort keeps in each children array.
      return edgeChar - that.edgeChar;
    }

    /**
     * Concatenates edge characters from just below the root down to this node. The root has no
     * parent and adds nothing, so a leaf '3' under branches '4' and '9' yields "493".
     */
    protected String getPath() {
      if (parent == null)
        return "";
      return parent.getPath() + edgeChar;
    }

    protected abstract boolean register(String string, Long makerId);

    protected abstract boolean unregister(String string);

    protected abstract Long lookup(String string);

    protected abstract int replaceIds(Map<Long, Long> fromTo);

    protected abstract Conflict getConflict(String string);

    public abstract void dump(PrintStream out, String indent);

    /**
     * ID群以外のIDに関するデータを削除する。
     * 
     * @param makerIds
     *          リストされたIDのみ残す
     * @return
     *         削除したID群を返す。
     */
    protected abstract Set<Long> retainMakers(Set<Long> makerIds);

    /**
     * ID群に関するデータを削除する。
     * 
     * @param makerIds
     *          このIDのコードを削除する。
     * @return
     *         削除したID群を返す。
     */
    protected abstract Set<Long> removeMakers(Set<Long> makerIds);

    /**
     * チェックを行う。
     */
    protected abstract void check();

  }

  /**
   * コードツリーの枝。子として枝あるいはリーフを持つ。
   */
  @Bean
  private static class Branch extends Node {

    private static final long serialVersionUID = 1L;

    /** 当枝の下にある下枝、リーフたちが並ぶ。childrenはedgeCharの昇順にソートされる。 */
    private Node[] children;

    /**
     * The root uses char 0 as its edge; dump and MakerCache test for that value to recognise the
     * root.
     */
    private Branch() {
      super((char) 0);
    }

    private Branch(char c1) {
      super(c1);
    }

    /**
     * 下枝の設定、最終的なソート状態はAssertionをONにして確認する。
     */
    private void addChild(Node newChild) {
      assert newChild.parent == null;
      newChild.parent = this;
      if (children == null) {
        children = new Node[] { newChild };
        return;
      }

      for (Node child : children) {
        assert child.edgeChar != newChild.edgeChar;
      }

      Node[] newChildren = new Node[children.length + 1];
      System.arraycopy(children, 0, newChildren, 0, children.length);
      newChildren[children.length] = newChild;
      children = newChildren;
      // newChildren is now the same array as children, so sorting it sorts children.
      Arrays.sort(newChildren);
      @SuppressWarnings("unused")
      char c1 = children[0].edgeChar;
      // This loop only feeds the assertions below it; c1 has no other use.
      for (int i = 1; i < children.length; i++) {
        Node cld = children[i];
        assert c1 < cld.edgeChar;
        c1 = cld.edgeChar;
      }
    }

    /**
     * Finds the child by identity rather than by edgeChar. Removing the only child leaves children
     * null instead of an empty array.
     */
    private void removeChild(Node child) {
      assert children != null;
      int index = -1;
      for (int i = 0; i < children.length; i++) {
        if (children[i] == child) {
          index = i;
          break;
        }
      }
      assert index >= 0;
      if (children.length == 1) {
        children = null;
        return;
      }
      Node[] newChildren = new Node[children.length - 1];
      System.arraycopy(children, 0, newChildren, 0, index);
      // Shifts the tail left by one. With 4 children and index 1, elements 2 and 3 move to
      // positions 1 and 2 (count 4-1-1=2).
      System.arraycopy(children, index + 1, newChildren, index, children.length - index - 1);
      children = newChildren;
      @SuppressWarnings("unused")
      char c1 = children[0].edgeChar;
      for (int i = 1; i < children.length; i++) {
        Node cld = children[i];
        assert c1 < cld.edgeChar;
        c1 = cld.edgeChar;
      }

    }

    /**
     * Linear scan that returns null when there are no children or no edge matches.
     */
    private Node findChild(char c1) {
      if (children == null)
        return null;
      for (Node child : children) {
        if (child.edgeChar == c1)
          return child;
      }
      return null;
    }

    /**
     * 文字列に従って子を辿り、末端にリーフを作成してメーカIDを登録する。
     * 
     * @param string
     * @return
     *         true : 登録成功
     *         false: 既に登録済み等
     */
    @Override
    protected boolean register(String string, Long makerId) {
      if (log.isTraceEnabled())
        log.trace("Branch.register " + string + "," + makerId);
      // Reached when a shorter code ends on an existing branch.
      if (string.length() == 0)
        return false;
      char c1 = string.charAt(0);

      Node child;
      {
        child = findChild(c1);
      }
      if (child != null) {
        // 該当する子があるので、それに委譲。
        return child.register(string.substring(1), makerId);
      }

      // もしも残り文字列が１文字の場合、newChildにLeafが来る。
      if (string.length() == 1) {
        // The last character becomes a Leaf holding the maker ID, so a code is stored as a path of
        // branches ending in one leaf.
        addChild(new Leaf(c1, makerId));
        return true;
      }

      // 残り文字列が２文字以上ある場合、newChildにBranchが来る。
      Branch branch = new Branch(c1);
      addChild(branch);

      // 作成した枝に委譲。
      return branch.register(string.substring(1), makerId);
    }

    /**
     * 文字列に該当するリーフを削除し、死んだ子を取り除く。
     */
    @Override
    protected boolean unregister(String string) {
      if (log.isTraceEnabled())
        log.trace("Branch.unregister " + string);
      if (string.length() == 0)
        return false;

      Node child = findChild(string.charAt(0));
      if (child == null)
        return false;
      if (!child.unregister(string.substring(1))) {
        return false;
      }
      // Drops the dead child; if this leaves no children alive, this branch marks itself dead, and
      // the removal moves up to the root.
      pruneDead();
      return true;
    }

    @Override
    protected Long lookup(String string) {
      if (string.length() == 0)
        return null;
      Node child = findChild(string.charAt(0));
      if (child == null)
        return null;
      return child.lookup(string.substring(1));
    }

    @Override
    protected int replaceIds(Map<Long, Long> fromTo) {
      int count = 0;
      for (Node child : children) {
        count += child.replaceIds(fromTo);
      }
      return count;
    }

    @Override
    protected Conflict getConflict(String string) {
      if (log.isTraceEnabled())
        log.trace("Branch[" + edgeChar + "].getConflict " + string);
      if (string.length() > 0) {
        Node child = findChild(string.charAt(0));
        if (child == null)
          return null;
        return child.getConflict(string.substring(1));
      }

      // stringが空になっているので、下位のリーフを読みに行く
      Conflict conflict = new Conflict();
      for (Node child : children) {
        // Recursive visit through an anonymous class; it records each leaf's full path from
        // getPath.
        new Object() {
          protected void collect(Node node) {
            if (node instanceof Leaf) {
              conflict.addCode(((Leaf) node).makerId, node.getPath());
            } else {
              for (Node child : ((Branch) node).children) {
                collect(child);
              }
            }
          }
        }.collect(child);
      }
      return conflict;
    }

    @Override
    protected Set<Long> retainMakers(Set<Long> ids) {
      Set<Long> removed = new HashSet<>();
      if (children == null)
        return removed;
      for (Node child : children) {
        removed.addAll(child.retainMakers(ids));
      }
      pruneDead();
      return removed;
    }

    @Override
    protected Set<Long> removeMakers(Set<Long> makerIds) {
      Set<Long> removed = new HashSet<>();
      for (Node child : children) {
        removed.addAll(child.removeMakers(makerIds));
      }
      pruneDead();
      return removed;
    }

    @Override
    public void dump(PrintStream out, String indent) {
      // char 0 marks the root, which is printed as "root" rather than as an edge.
      if (edgeChar == (char) 0) {
        out.println(indent + "root");
      } else {
        out.println(indent + "[" + edgeChar + "]");
      }
      for (Node child : children) {
        child.dump(out, indent + "  ");
      }
    }

    /**
     * 死んだ子を取り除く。全ての子が死んでいる場合は自身も死ぬ。
     * 
     * @return
     *         全ての子が生きている場合false、それ以外はtrue。
     */
    protected boolean pruneDead() {
      if (log.isTraceEnabled())
        log.trace("boxup");
      int alive = 0;
      for (Node child : children) {
        if (!child.dead)
          alive++;
      }
      if (log.isTraceEnabled())
        log.trace(" alive:" + alive);

      // 全ての子が死んでいる場合、自身も死ぬ
      if (alive == 0) {
        dead = true;
        return true;
      }

      // 全ての子が生きている場合、何もする必要は無い。
      if (alive == children.length)
        return false;

      // 生き残った子のみ配置し直す。ソートされた状態は維持される。
      Node[] newChildren = new Node[alive];
      int index = 0;
      for (Node child : children) {
        // Filtering keeps the relative order, so the surviving children stay ascending.
        if (!child.dead)
          newChildren[index++] = child;
      }
      children = newChildren;
      Arrays.sort(children);
      @SuppressWarnings("unused")
      char c1 = children[0].edgeChar;
      for (int i = 1; i < children.length; i++) {
        assert c1 < children[i].edgeChar;
      }

      return true;
    }

    @Override
    protected void check() {
      assert children != null;
      assert !dead;
      char c1 = children[0].edgeChar;
      for (int i = 1; i < children.length; i++) {
        Node child = children[i];
        assert c1 < child.edgeChar;
        c1 = child.edgeChar;
        child.check();
      }
    }

    @Override
    public String toString() {
      return "Branch:" + getPath();
    }
  }

  @Bean
  public static class Leaf extends Node {

    private static final long serialVersionUID = 1L;

    /**
     * A leaf ends a code path and holds a non-null maker ID.
     */
    protected Leaf(char c1, Long makerId) {
      super(c1);
      assert makerId != null;
      this.makerId = makerId;
    }

    /**
     * Not final, so replaceIds can move a code to another maker.
     */
    protected Long makerId;

    /**
     * 本リーフノードにおける登録は常に重複登録となるため、単にfalseを返す。
     */
    @Override
    protected boolean register(String string, Long makerId) {
      return false;
    }

    @Override
    protected boolean unregister(String string) {
      // Only an exact match, with no characters left, marks the leaf dead for the parent to prune.
      if (string.length() == 0) {
        dead = true;
        return true;
      }
      return false;
    }

    @Override
    protected Long lookup(String string) {
      // The remaining string is ignored, which is how a full barcode resolves to the prefix
      // registered for it.
      return makerId;
    }

    @Override
    protected int replaceIds(Map<Long, Long> fromTo) {
      if (!fromTo.containsKey(makerId))
        return 0;
      Long toId = fromTo.get(makerId);
      assert toId != null;
      makerId = toId;
      return 1;
    }

    @Override
    protected Conflict getConflict(String string) {
      return new Conflict(makerId, getPath());
    }

    @Override
    public void dump(PrintStream out, String indent) {
      out.println(indent + " ... makerId:" + makerId);
    }

    @Override
    protected Set<Long> retainMakers(Set<Long> makerIds) {
      Set<Long> removed = new HashSet<>();
      if (!makerIds.contains(makerId)) {
        dead = true;
        removed.add(makerId);
      }
      return removed;
    }

    @Override
    protected Set<Long> removeMakers(Set<Long> makerIds) {
      Set<Long> removed = new HashSet<>();
      if (makerIds.contains(makerId)) {
        removed.add(makerId);
        dead = true;
      }
      return removed;
    }

    @Override
    protected void check() {
      assert makerId != null;
      assert !dead;
    }

    @Override
    public String toString() {
      return "Leaf:" + getPath();
    }

  }

  /**
   * 効率的なlookupのためにバーコードデータは内部的にツリーで保持されるが、
   * 一方メーカごとにどのようなバーコードを持っているか、という情報を保持するキャッシュが必要。
   */
  static protected class MakerCache {
    protected JanType type;

    /** 
     * メーカID＋コードの組み合わせ。コードツリーから構築。
     */
    protected Map<Long, ArrayList<BarcodeKey>> codesByMaker;

    /**
     * An empty tree, whose root is null, gives an empty map.
     */
    protected MakerCache(CodeTree codeTree) {
      if (log.isTraceEnabled())
        log.trace("MakerCache ");
      type = codeTree.getType();
      assert type != null;
      codesByMaker = new HashMap<>();
      if (codeTree.root == null)
        return;

      new Object() {
        void collect(String parentStr, Branch node) {
          if (log.isTraceEnabled())
            log.trace("processBranch " + node);
          // The root's char 0 is skipped so that prefixes start with a real digit.
          if (node.edgeChar != (char) 0)
            parentStr = parentStr + node.edgeChar;

          if (node.children != null) {
            for (Node child : node.children) {
              if (child instanceof Leaf)
                collect(parentStr, (Leaf) child);
              else
                collect(parentStr, (Branch) child);
            }
          }
        }

        void collect(String parentStr, Leaf leaf) {
          if (log.isTraceEnabled())
            log.trace("processLeaf " + leaf);
          // Creates the maker's list the first time that maker's leaf is seen; its codes are added
          // in trie order.
          ArrayList<BarcodeKey> makerCodes = codesByMaker.get(leaf.makerId);
          if (makerCodes == null) {
            makerCodes = new ArrayList<>();
            codesByMaker.put(leaf.makerId, makerCodes);
          }
          makerCodes.add(new BarcodeKey(type, parentStr + leaf.edgeChar));
        }
      }.collect("", codeTree.root);
    }

    /**
     * メーカのコードを取得する。
     */
    protected ArrayList<BarcodeKey> codesOf(Long makerId) {
      // Returns null when the maker has no code of this type.
      return codesByMaker.get(makerId);
    }
  }

  /**
   * バーコードツリー、バーコードタイプ別に存在する。
   * 可搬性のためDBには直接格納されず、バイトデータに変換して保管される。
   */
  @Bean
  public static class CodeTree implements Serializable {

    private static final long serialVersionUID = 1L;
    /** 当ツリーが対象とする種別 */
    protected int kind;
    /** rootノードは、実際には追加削除されるbranchやleafを格納するコンテナである。 */
    protected Branch root;

    public JanType getType() {
      return JanType.values()[kind];
    }

    protected CodeTree(JanType type) {
      if (log.isTraceEnabled())
        log.trace("CodeTree " + type);
      this.kind = type.ordinal();
    }

    /**
     * Returns null when the tree is empty or there is no overlap. The type is set here because
     * Conflict.describe needs type.size.
     */
    protected Conflict getConflict(String makerCode) {
      if (log.isTraceEnabled())
        log.trace("CodeTree(" + getType() + ").getConflict");
      if (root == null)
        return null;
      Conflict conflict = root.getConflict(makerCode);
      if (conflict != null) {
        conflict.type = getType();
      }
      return conflict;
    }

    /**
     * コードに対してメーカIDを登録する。
     * 
     * @param makerCode
     *          コード
     * @param makerId
     *          登録するメーカID
     * @return
     *         true : 登録成功
     *         false: 既に登録済み等
     */
    public boolean register(String makerCode, Long makerId) {
      if (log.isTraceEnabled())
        log.trace("CodeTree.register " + makerCode + "," + makerId);

      if (root == null)
        root = new Branch();
      return root.register(makerCode, makerId);
    }

    /**
     * makerCodeをlookupツリーから削除する。
     * 
     * @return true:削除完了 false:登録なし
     */
    public boolean unregister(String makerCode) {
      if (log.isTraceEnabled())
        log.trace("CodeTree.remove " + makerCode);
      assert makerCode.length() > 0;
      if (root == null)
        return false;

      boolean result = root.unregister(makerCode);
      if (root.dead) {
        if (log.isTraceEnabled())
          log.trace(kind + ":root dead ");
        root = null;
      }
      return result;
    }

    /**
     * 該当するバーコードに対するメーカIDを読み出す。
     */
    public Long lookup(String goodsCode) {
      assert goodsCode.length() > 0;
      if (root == null)
        return null;

      return root.lookup(goodsCode);
    }

    /**
     * 該当するメーカをツリーから削除する。
     */
    protected Set<Long> removeMakers(Set<Long> makerIds) {
      if (root == null)
        return new HashSet<>();
      Set<Long> removed = root.removeMakers(makerIds);
      if (root.dead)
        root = null;
      return removed;
    }

    protected int replaceIds(Map<Long, Long> fromTo) {
      if (root == null)
        return 0;
      return root.replaceIds(fromTo);
    }

    /** デバッグ表示 */
    public void dump(PrintStream out) {
      out.println("CodeTree " + getType());
      if (root != null)
        root.dump(out, "");
    }

    /**
     * 有効ID群以外の無効IDをツリーから削除する。
     * 
     * @return
     *         除いたID群を返す。
     */
    protected Set<Long> retainMakers(Set<Long> makerIds) {
      HashSet<Long> removed = new HashSet<>();
      if (root != null)
        removed.addAll(root.retainMakers(makerIds));
      if (root != null && root.dead)
        root = null;
      return removed;
    }

    /**
     * このツリーが順序性を維持している事を確認する。
     */
    protected void check() {
      if (root == null)
        return;
      if (root.children == null)
        return;
      for (Node node : root.children) {
        node.check();
      }
    }

  }

  // Holds either an error message or a suggested key with an optional conflict; isError decides by
  // whether key is null.
  public static class RegisterResult {
    /** エラーの場合はerrorが、そうでない場合はコードがセットされる */
    public BarcodeKey key;

    /** エラーの場合conflictはセットされない */
    public String error;

    public Conflict conflict;

    public boolean isError() {
      if (key == null)
        return true;
      return false;
    }

    public boolean hasConflict() {
      if (conflict != null)
        return true;
      return false;
    }

    @Override
    public String toString() {
      if (key == null)
        return error;
      StringBuilder buf = new StringBuilder();
      buf.append("推奨コードは「" + key + "」です。");
      if (conflict != null)
        buf.append("ただし、他のコードと衝突しています。");
      return buf.toString();
    }

    /**
     * Error form: key stays null.
     */
    public RegisterResult(String error) {
      assert error != null;
      this.error = error;
    }

    /**
     * Success form: conflict is null when the suggested code overlaps nothing.
     */
    public RegisterResult(BarcodeKey code, Conflict conflict) {
      assert code != null;
      key = code;
      this.conflict = conflict;
    }
  }

  // Groups conflicting codes by maker ID, each into a set, so adding a repeated code changes
  // nothing.
  public static class Conflict {
    protected JanType type = null;
    protected HashMap<Long, HashSet<String>> map = new HashMap<>();
    /**
     * Limits describe to the first 10 IDs in the map's iteration order.
     */
    private static final int MAX = 10;

    private Conflict() {
    }

    private Conflict(Long makerId, String code) {
      addCode(makerId, code);
    }

    private void addCode(Long makerId, String code) {
      HashSet<String> codeSet = map.get(makerId);
      if (codeSet == null) {
        codeSet = new HashSet<>();
        map.put(makerId, codeSet);
      }
      codeSet.add(code);
    }

    /**
     * Copies every code from another conflict into this one; null is ignored.
     */
    private void merge(Conflict that) {
      if (that == null)
        return;
      for (Map.Entry<Long, HashSet<String>> e1 : that.map.entrySet()) {
        Long makerId = e1.getKey();
        for (String code : e1.getValue()) {
          addCode(makerId, code);
        }
      }
    }
    /**
     * 衝突しているメーカとコードを文字列にして返す。
     */
    public String describe(String indent, Session session) {
      // type must already be set, which CodeTree.getConflict does.
      String sizeStr = "" + type.size;

      Maker.MakerStore makerStore = session.getStore(Maker.class);
      StringBuilder buf = new StringBuilder();

      Long[] ids = map.keySet().toArray(new Long[0]);
      for (int i = 0; i < ids.length; i++) {
        if (i >= MAX)
          break;
        Long id = ids[i];
        Maker maker = makerStore.findRecord(id);
        if (maker == null)
          continue;
        buf.append(indent + maker.getName() + " : ");
        for (String code : map.get(id)) {
          buf.append(code + "（" + sizeStr + "）");
        }
        buf.append("\n");
      }
      if (buf.length() == 0 || ids.length > MAX) {
        buf.append(indent + "他のメーカー" + "\n");
      }
      return buf.toString();
    }
  }

  /** マーカー、プライマリキー。値0の1行のみがある */
  @Column
  public int mkb_marker;

  /** コードツリー群をシリアライズし、バイトデータにして格納する。 */
  @Column(binary = true)
  public byte[] mkb_data;

  /** コードツリー、非永続。 */
  protected transient Map<JanType, CodeTree> codeTrees;

  // One cache per type; a null entry means stale, and ensureCaches rebuilds it.
  protected transient Map<JanType, MakerCache> makerCaches;

  /**
   * 存在するメーカのID以外のIDをツリーから取り除く。
   */
  protected Set<Long> removeOrphans() {
    // Needs a session, because the valid IDs come from the Maker store.
    Session session = getSession();
    Maker.MakerStore makerStore = session.getStore(Maker.class);
    Set<Long> ids = makerStore.listAllIdSet();
    Set<Long> removed = retainMakers(ids);
    return removed;
  }

  /**
   * 有効ID群以外の無効IDをツリーから削除する。
   * 
   * @return
   *         除いたID群を返す。
   */
  protected Set<Long> retainMakers(Set<Long> makerIds) {
    // codeTrees must already be loaded; load calls this only after filling it.
    Set<Long> removed = new HashSet<>();
    // 各ツリーに対して処理を行なう
    for (JanType type : JanType.values()) {
      CodeTree codeTree = codeTrees.get(type);
      if (codeTree != null)
        removed.addAll(codeTree.retainMakers(makerIds));
    }
    return removed;
  }

  // Stores the single registry row and hooks into its updates and deletes so the trees are written
  // back.
  public static class MakerBarcodesStore extends RecordStore<MakerBarcodes> {

    public MakerBarcodesStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    @Override
    public int onDelete(Object sender, MakerBarcodes rec) {
      rec.check();
      saveTrees(rec);
      return super.onDelete(sender, rec);
    }

    @Override
    public void onUpdate(Object sender, MakerBarcodes rec) {
      rec.check();
      saveTrees(rec);
      super.onUpdate(sender, rec);
    }

    /** 
     * codeTreesをシリアライズし、バイトデータに変換してrec.mkb_dataに格納する。
     */
    protected void saveTrees(MakerBarcodes rec) {
      // If the trees were never loaded, the stored mkb_data is kept as it is.
      if (rec.codeTrees == null) {
        return;
      }

      // Array positions follow JanType ordinals, matching how load maps index i back to a type.
      CodeTree[] save = new CodeTree[JanType.values().length];
      for (JanType type : JanType.values()) {
        save[type.ordinal()] = rec.codeTrees.get(type);
      }
      byte[] data = DayDataConverter.toBytes(save);
      rec.mkb_data = data;
    }

    /**
     * Looks for the row with marker 0. If it is missing, a new one is inserted and returned,
     * relying on the int marker defaulting to 0.
     */
    public MakerBarcodes getOrCreate() {
      MakerBarcodes rec = getRecordWhere("mkb_marker=0");
      if (rec == null) {
        rec = newRecord();
        rec.insert(null);
        return rec;
      }
      return rec;
    }

  }

  /**
   * コードツリーをdbからもらって初期化する。なければ新規に生成する。
   */
  protected void ensureLoaded() {
    // Loads with orphan removal on.
    load(true);
  }

  /**
   * DBのバイトデータから復元するか、なければ新規初期化する
   */
  protected void load(boolean adjust) {
    // Once trees are in memory, later calls do nothing, so adjust only matters on the first load.
    if (codeTrees != null)
      return;

    // ロードしてみる
    if (mkb_data != null) {
      // Position i in the array is JanType.values()[i], as written by saveTrees.
      CodeTree[] loaded = (CodeTree[]) ObjectSerializer.deserialize(mkb_data);
      // If there is no data or nothing deserialized, the code below builds a fresh empty tree for
      // each type.
      if (loaded != null) {
        codeTrees = new HashMap<>();

        for (int i = 0; i < loaded.length; i++) {
          JanType type = JanType.values()[i];
          codeTrees.put(type, loaded[i]);
        }
        if (adjust) {
          // メーカデータとの整合性を取る。
          removeOrphans();
        }
        return;
      }
    }
    // 新規生成
    codeTrees = new HashMap<>();
    for (JanType type : JanType.values()) {
      codeTrees.put(type, new CodeTree(type));
    }
  }

  /** 調整を行わない */
  public void loadRaw() {
    // Has no effect if the trees were already loaded with adjustment.
    load(false);
  }

  protected void ensureCaches() {
    // Rebuilds only the null entries, so a change to one type rebuilds just that type's cache.
    ensureLoaded();
    if (makerCaches == null) {
      makerCaches = new HashMap<>();
    }
    for (JanType type : JanType.values()) {
      if (makerCaches.get(type) != null)
        continue;
      makerCaches.put(type, new MakerCache(codeTrees.get(type)));
    }

  }

  /**
   * コード群をリストした結果を取得する。必要時にキャッシュが生成され、編集に応じて無効になる。
   */
  public BarcodeKey[] getCodes(Long makerId) {
    // Joins this maker's codes from every type and sorts them: type ordinal first, then prefix.
    ensureCaches();
    ArrayList<BarcodeKey> codeList = new ArrayList<>();
    for (MakerCache cache : makerCaches.values()) {
      ArrayList<BarcodeKey> got = cache.codesOf(makerId);
      if (got != null)
        codeList.addAll(got);
    }
    BarcodeKey[] codes = codeList.toArray(new BarcodeKey[0]);
    Arrays.sort(codes);
    return codes;
  }

  /** 登録されている全メーカID */
  public Set<Long> getMakerIds() {
    // Includes every maker with at least one code in any tree.
    ensureCaches();
    Set<Long> makerIds = new HashSet<>();
    for (MakerCache cache : makerCaches.values()) {
      makerIds.addAll(cache.codesByMaker.keySet());
    }
    return makerIds;
  }

  public Map<Long, BarcodeKey[]> getCodesByMaker() {
    // Calls getCodes once per maker; the caches built by the first call are reused.
    Map<Long, BarcodeKey[]> result = new HashMap<>();
    for (Long makerId : getMakerIds()) {
      result.put(makerId, getCodes(makerId));
    }
    return result;
  }

  /**
   * 指定メーカのコードを全ツリーから削除する。
   * 
   * @return
   *         削除したID群を返す。
   */
  public Set<Long> removeMakers(Set<Long> makerIds) {
    // Each type's cache is invalidated, including when its tree was already empty.
    ensureLoaded();
    Set<Long> removed = new HashSet<>();
    for (JanType type : JanType.values()) {
      CodeTree codeTree = codeTrees.get(type);
      if (codeTree != null)
        removed.addAll(codeTree.removeMakers(makerIds));
      invalidateCache(type);
    }
    return removed;
  }

  // Asserts two distinct, non-null IDs, then makes a one-entry map for replaceIds.
  public int replaceMaker(Long fromId, Long toId) {
    assert fromId != null && toId != null && !fromId.equals(toId);
    ensureLoaded();

    HashMap<Long, Long> replaceMap = new HashMap<>();
    replaceMap.put(fromId, toId);
    return replaceIds(replaceMap);
  }

  /**
   * メーカーIDを、別のメーカーIDへ一括置換する。
   * 
   * @param fromTo
   *          key: from id
   *          value: to id
   * @return
   *         置換したリーフ数
   */
  public int replaceIds(Map<Long, Long> fromTo) {
    // A null key is ruled out by assertion; in Leaf.replaceIds it could only match a null makerId,
    // which the Leaf constructor forbids.
    assert !fromTo.containsKey(null);
    ensureLoaded();
    if (codeTrees == null)
      return 0;

    int count = 0;
    for (CodeTree codeTree : codeTrees.values()) {
      if (codeTree != null)
        count += codeTree.replaceIds(fromTo);
    }
    // IDs can change in any tree, so all caches are dropped; ensureCaches makes a new map.
    makerCaches = null;
    return count;
  }

  public static MakerBarcodes getInstance(Session session) {
    // Returns the single row, creating it if it is missing.
    MakerBarcodesStore store = session.getStore(MakerBarcodes.class);
    return store.getOrCreate();
  }

  public boolean register(BarcodeKey code, Long makerId) {
    if (log.isTraceEnabled())
      log.trace("GsMakerBarcodes.register " + code + "," + makerId);
    ensureLoaded();
    // Returns false for duplicates or prefix overlaps; the cache is invalidated only when the tree
    // changed.
    if (codeTrees.get(code.type).register(code.head, makerId)) {
      invalidateCache(code.type);
      return true;
    }
    return false;
  }

  public boolean unregister(BarcodeKey code) {
    if (log.isTraceEnabled())
      log.trace("unregister " + code);
    // Like register, this loads the trees first.
    ensureLoaded();
    // Defensive returns: false when there are no trees or no tree for this type.
    if (codeTrees == null) {
      return false;
    }
    if (codeTrees.get(code.type) == null)
      return false;

    if (codeTrees.get(code.type).unregister(code.head)) {
      invalidateCache(code.type);
      return true;
    }
    return false;
  }

  public Conflict getConflict(BarcodeKey code) {
    ensureLoaded();
    // Returns null when the code overlaps nothing in its type's tree.
    return codeTrees.get(code.type).getConflict(code.head);
  }

  public Maker findMaker(String barcode) {
    // Returns null both when no prefix matches and when the matched maker has no record.
    Long makerId = findMakerId(barcode);
    if (makerId == null)
      return null;
    Maker.MakerStore store = getSession().getStore(Maker.class);
    return store.findRecord(makerId);
  }

  public Long findMakerId(String barcode) {
    // Length 8 uses the JAN_8 tree; every other length, 13 included, uses JAN_13.
    JanType type;
    if (barcode.length() == 8)
      type = JanType.JAN_8;
    else
      type = JanType.JAN_13;
    return lookupMakerId(type, barcode);
  }

  public Long lookupMakerId(JanType type, String barcode) {
    ensureLoaded();
    return codeTrees.get(type).lookup(barcode);
  }

  public void dump(PrintStream out) {
    ensureLoaded();
    for (JanType type : JanType.values()) {
      CodeTree codeTree = codeTrees.get(type);
      if (codeTree != null)
        codeTree.dump(out);
    }
  }

  // Stores null instead of removing the key; ensureCaches treats both the same. If no caches have
  // been built, there is nothing to invalidate.
  protected void invalidateCache(JanType type) {
    if (makerCaches == null)
      return;

    makerCaches.put(type, null);
  }

  private static final boolean debugEnabled = true;

  /**
   * 全ツリーを順序検査する
   */
  public void check() {
    // Trees that were never loaded are skipped; the store hooks call this before saving.
    if (codeTrees == null)
      return;
    for (JanType type : JanType.values()) {
      CodeTree tree = codeTrees.get(type);
      if (tree == null)
        continue;
      tree.check();
    }
  }

  /**
   * 選択されたバーコード群から登録すべきコードを求め、既存のものと重複する場合はどのメーカと重複するかを通知する。
   * @param barcodes
   * @return 推奨コードと衝突、あるいはエラー
   */
  public RegisterResult checkBarcodes(String[] barcodes) {
    // All barcodes must share a length of 8 or 13; each error comes back as a message rather than
    // an exception.
    assert (barcodes != null && barcodes.length > 0);

    int size = barcodes[0].length();
    if (size != 8 && size != 13)
      return new RegisterResult("バーコードは８桁あるいは１３桁でなくてはいけません");
    for (String barcode : barcodes) {
      if (size != barcode.length())
        return new RegisterResult("選択されたバーコードの長さが不揃いです");
    }

    if (size == 8) {
      // For 8 digits the key is the first six characters, which must start with 45 or 49 and be
      // the same in every barcode.
      String makerCode = barcodes[0].substring(0, 6);
      if (!(makerCode.startsWith("45") || makerCode.startsWith("49")))
        return new RegisterResult("８桁用バーコードは45あるいは49で開始します");
      for (String barcode : barcodes) {
        if (!barcode.substring(0, 6).equals(makerCode))
          return new RegisterResult("選択バーコードに８桁用としての共通部分がありません");
      }

      BarcodeKey code = new BarcodeKey(JanType.JAN_8, makerCode);
      Conflict conflict = getConflict(code);
      return new RegisterResult(code, conflict);
    }

    // 選択された全てのコードから共通部分を抽出
    String makerCode = barcodes[0];
    // Shortens makerCode one character at a time until it prefixes each barcode, so the result is
    // the longest common prefix. Equal lengths keep the substring below within bounds.
    for (String barcode : barcodes) {
      while (true) {
        int length = makerCode.length();
        if (length == 0)
          return new RegisterResult("バーコードの共通部分がありません");
        if (makerCode.equals(barcode.substring(0, length)))
          break;
        makerCode = makerCode.substring(0, length - 1);
      }
    }

    // Capped at 11 characters, below the 12-character limit that parseKey rejects; one 13-digit
    // barcode is cut from 13 to 11 here.
    if (makerCode.length() >= 12) {
      makerCode = makerCode.substring(0, 11);
    }

    // メーカコードが接頭辞に従う場合は、相応の長さに切り詰める
    if (makerCode.length() < 3) {
      return new RegisterResult("選択バーコードに適切な共通部分がありません");
    } else if (makerCode.startsWith("456")) {
      if (makerCode.length() < 9)
        return new RegisterResult("選択バーコードに適切な共通部分がありません");
      makerCode = makerCode.substring(0, 9);
    } else if (makerCode.startsWith("45") || makerCode.startsWith("49")) {
      if (makerCode.length() < 7)
        return new RegisterResult("選択バーコードに適切な共通部分がありません");
      makerCode = makerCode.substring(0, 7);
    }

    // The suggestion is returned with any conflict, even when existing codes overlap it.
    BarcodeKey code = new BarcodeKey(JanType.JAN_13, makerCode);
    return new RegisterResult(code, getConflict(code));
  }

}
