/*
 * Keeps a set of filter conditions (Items) and combines them into one sorted array of matching
 * IDs. Subclasses register every Item once with setAllItems. Each Item's setCondition loads or
 * clears its key data, cascades to child Items, then calls refreshItems. refreshItems rebuilds the
 * ordered list of valid Items and drops the cached ID array. getValidIds intersects the keys of
 * all valid Items and sorts the result with the comparators of the sorted valid Items, in list
 * order; reorder, display and sort changes are announced as ChangeEvent objects through the
 * inherited EventBus2 post.
 */
package com.cm55.gs.bl.filter;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.orm.Session;
import com.cm55.util.EventBus2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * フィルタ条件のリスト。
 */
public abstract class FilterList extends EventBus2 {
  
  private static final Logger log = LogFactory2.getLogger(FilterList.class);
  
  public Session session;
  
  /** 全Item */
  private Set<Item<?>> allItems;
  
  /** 有効なItem。常に並び順が確定している。 */
  private List<Item<?>> items = new ArrayList<Item<?>>();
  
  /** 有効なID */
  private Long[] validIds;
  
  /** 一度並び替えが済んでいるから、これ以上並び替えなくてよい */
  private boolean sortDirty;
  
  protected FilterList(Session session) {
    this.session = session;
  }
  
  /** 全Itemを設定する */
  protected void setAllItems(Item<?>[] allItems) {
    // The assert enforces a single call with non-null input only when assertions are enabled;
    // duplicate Items collapse in the HashSet, which getValidIds and refreshItems both iterate.
    assert this.allItems==null && allItems!=null;
    this.allItems = new HashSet<Item<?>>(Arrays.asList(allItems));
  }
  
  /** 有効なItemを並び順で取得する。 */
  public Item<?>[] getItems() {
    // Returns a new array, so callers cannot reorder the internal list; moveUp and moveDown are
    // the way to change the order.
    return items.toArray(new Item<?>[0]);
  }
  
  /**
   * Keeps the current order and drops Items whose display flag is off; hidden Items still take
   * part in filtering and sorting, since getValidIds ignores the flag.
   */
  public Item<?>[] getDisplayedItems() {
    List<Item<?>> list = new ArrayList<Item<?>>();
    for (Item<?> item: items) {
      if (item.isDisplayed()) list.add(item);
    }
    return list.toArray(new Item<?>[0]);
  }
  
  /** 有効なIDを取得する。 */
  public Long[] getValidIds() {
    // The cache is null after construction and after each refreshItems; rebuilding intersects the
    // key sets of every valid Item. Example: keys {1,2,3} and {2,3,4} give {2,3}, while an Item
    // whose getKeys returns null is skipped instead of emptying the result.
    if (validIds == null) {
      Set<Long> resultIdSet = null;
      for (Item<?> item: allItems) {
        if (!item.isValid()) continue; // 有効でないアイテムは無視
        Set<Long> idSet = item.getKeys();
        if (idSet == null) continue;
        if (resultIdSet == null) {
          // The first contributing set is copied so that retainAll never changes an Item's own key
          // set.
          resultIdSet = new HashSet<Long>(idSet);
        } else {
          resultIdSet.retainAll(idSet);
        }
      }
      if (resultIdSet != null) {
        validIds = resultIdSet.toArray(new Long[0]);
      } else {
        // With no valid Item that has keys, the result is empty rather than every ID.
        validIds = new Long[0];
      }
      // Returning here leaves sortDirty as it is; an array of 0 or 1 element gains nothing from
      // sorting.
      if (validIds.length <= 1) {
        return validIds; // 0か1なので並び替え不要
      }
      // Marks the freshly built array as needing the sort below.
      sortDirty = false;
    }
    // sortDirty false means the order is stale; it is set by a rebuild, moveUp, moveDown or
    // setSorted. The array is then sorted in place once and reused until one of those happens
    // again.
    if (!sortDirty) {
      sortDirty = true;
      sortIds();
    }
    return validIds;
  }
  
  /** 並び順を変更してソートする */
  private void sortIds() {
    // Comparators follow the current list order, so the first sorted Item is the primary key and
    // later ones only break its ties. Example: comparing by date, then amount, orders two IDs with
    // the same date by amount.
    List<Comparator<Long>> comparators = new ArrayList<Comparator<Long>>();
    for (Item<?> item: getItems()) {
      if (!item.isSorted()) continue;
      comparators.add(item.getComparator());
    }
    // Without any sorted Item the array keeps whatever order it already has.
    if (comparators.size() == 0) {
      return;
    }
    Arrays.sort(validIds, new Comparator<Long>() {
      public int compare(Long idA, Long idB) {
        for (Comparator<Long> comp: comparators) {
          int r = comp.compare(idA, idB);
          if (r == 0) continue;  
          return r; // 比較が成立すれば終了
        }
        return 0; // 最後まで比較が成立しなければ0
      }
    });
  }
  
  /**
   * アイテムを上へ移動させる
   */
  public boolean moveUp(int index) {
    // Index 0 cannot move up, so the accepted range is 1..size-1; the IDs are not recomputed, only
    // their order is marked stale.
    if (index <= 0 || index >= items.size()) return false;
    Item<?> item = items.remove(index);
    items.add(index - 1, item);
    sortDirty = false;
    fireEvent(new ChangeEvent(true, true, true));
    return true;
  }
  
  /**
   * アイテムを下へ移動させる
   */
  public boolean moveDown(int index) {
    // The last Item cannot move down, so the accepted range is 0..size-2.
    if (index <0 || index >= items.size() - 1) return false;
    Item<?> item = items.remove(index);
    items.add(index + 1, item);
    sortDirty = false;
    fireEvent(new ChangeEvent(true, true, true));
    return true;
  }
  
  /** 有効か無効かの状態変更があった場合に、リフレッシュする */
  protected void refreshItems() {
    // Starts from every Item and removes those already listed, leaving the Items not currently in
    // the list.
    Set<Item<?>> notValid = new HashSet<Item<?>>(allItems);
    // Walks backwards so removing index i does not shift indexes still to be visited; Items that
    // stay valid keep their relative order.
    for (int i = items.size() - 1; i >= 0; i--) {
      Item<?> item = items.get(i);
      notValid.remove(item);
      if (!item.isValid()) {
        items.remove(i);
      }
    }
    // Newly valid Items are appended after the existing ones, in HashSet iteration order.
    for (Item<?> item: notValid) {
      if (item.isValid()) {
        items.add(item);
      }
    }
    // Dropping the cache makes the next getValidIds intersect and sort again.
    validIds = null;
    fireEvent(new ChangeEvent(true, true, true));
  }

  /**
   * Notification payload whose three flags say whether the IDs, the displayed Items or the sort
   * order changed; getFilterList reaches the enclosing list.
   */
  public class ChangeEvent {
    /** IDリストが変化した */
    public final boolean valueChanged;
    
    public final boolean displayChanged;
    
    /** ソート順が変化した */
    public final boolean resortNeeded;
    
    private ChangeEvent(boolean v, boolean d, boolean r) {
      this.valueChanged = v;
      this.displayChanged = d;
      this.resortNeeded = r;
    }
    
    public FilterList getFilterList() {
      return FilterList.this;
    }
    
    public String toString() {
      return "Event "+valueChanged+", "+displayChanged+", "+resortNeeded;
    }
  }
  
  private void fireEvent(ChangeEvent event) {
    if (log.isTraceEnabled()) log.trace("fireEvent "+event);
    post(event);    
  }
  
  /**
   * One filter condition of type C. Items can form a chain with a parent: validity flows down the
   * chain and refresh cascades to children, so a child reloads whenever its parent's condition
   * changes.
   */
  public abstract class Item<C> {

    /** 
     * ラベル表示するための名前。UI文字列。 
     */
    public abstract String getName();
    
    /** 条件の内容を表す文字列 */
    public abstract String describe();
    
    /** 親。{@link #isValid()}の評価順序を決定する。自分が無効である場合は、子条件は無効である */
    protected Item<?> parent;
    
    /** 子。こちらは親が変化した場合に、改めてリフレッシュする必要がある */
    protected List<Item<?>> children;
    
    /** 条件 */
    protected C condition;
    
    protected Item() {}
    
    /**
     * 親条件。
     * @param parentItem 親条件
     */
    protected Item(Item<?> parentItem) {
      // Registers with the parent so that the parent's refresh also refreshes this Item;
      // parentItem must not be null.
      this.parent = parentItem;
      parentItem.addChild(this);
    }
    
    private void addChild(Item<?> child) {
      if (children == null) children = new ArrayList<Item<?>>();
      children.add(child);
    }
    
    /** 親条件を取得する */
    @SuppressWarnings("unchecked")
    protected <T> T getParentCondition() {
      // Requires a parent. The cast is unchecked, so a wrong T fails with ClassCastException where
      // the caller assigns the result.
      return (T)parent.getCondition();
    }
    
    /** 条件を取得する */
    public C getCondition() { return condition; }
    
    /** 条件を設定する */
    public final void setCondition(C cond) {
      // Order matters: refresh first loads or clears key data for this Item and its children, then
      // refreshItems rebuilds the valid list and clears the ID cache.
      condition = cond;
      refresh();
      refreshItems();
    }
    
    /**
     * 条件が有効かどうかを判断する
     * conditionが設定されていなければ無効。親がある場合は親の有効性に従う。
     */
    public boolean isValid() {
      // Example: a child that has a condition is still invalid if its parent's condition is null,
      // because the check walks up to the root.
      if (condition == null) return false;
      if (parent != null) return parent.isValid();
      return true;
    }
    
    public abstract boolean isKeyed();
    
    public abstract int count();
    
    public abstract Set<Long> getKeys();
    
    public void refresh() {
      if (log.isTraceEnabled()) log.trace("AItem#refresh");
      // Valid Items fetch their keys and invalid ones drop them, so stale keys cannot linger.
      if (isValid()) {
        if (log.isTraceEnabled()) log.trace(" loading");
        load();
      } else {
        if (log.isTraceEnabled()) log.trace(" clearing");
        clear();
      }
      // Children are refreshed after this Item, so they see its updated condition and validity.
      if (children != null) {
        for (Item<?> item: children) {
          item.refresh(); // 子条件をリフレッシュする
        }
      }
    }
    protected abstract void load();
    protected abstract void clear();

    /** 文字列化 */
    public String toString() {
      return getName()+" "+condition;
    }
    
    /** 比較子を取得する */
    public Comparator<Long> getComparator() {
      // Base Items supply no ordering; MapItem overrides this.
      return null;
    }
    
    
    
    /** 表示状態 */
    private boolean display = true;
    /** ソート状態 */
    private boolean sorted;

    public boolean isDisplayed() { return display; }
    
    public void setDisplayed(boolean value) {
      // An unchanged value fires no event.
      if (display == value) return;
      display = value;
      fireEvent(new ChangeEvent(false, true, false));
    }
    
    public boolean isSorted() { return sorted; }
    
    public void setSorted(boolean value) {
      if (sorted == value) return; 
      sorted = value;
      // Marks the order stale so the next getValidIds re-sorts with the new set of comparators;
      // the IDs themselves are kept.
      sortDirty = false;
      fireEvent(new ChangeEvent(false, false, true));
    }
    
  }

  /**
   * IDがリストになっているアイテム一般。
   */
  public abstract class SetItem<C> extends Item<C> {
    /**
     * Filled by load and set to null by clear.
     */
    protected Set<Long> keys;
    protected SetItem() {}
    protected SetItem(Item<?> parentItem) {
      super(parentItem);
    }

    @Override
    public boolean isKeyed() {
      return true;
    }
    
    /**
     * Expects keys to be loaded; after clear, keys is null.
     */
    @Override
    public int count() { return keys.size(); }
    
    @Override
    public Set<Long> getKeys() {
      if (keys == null) return null;
      return keys;
    }

    @Override
    protected void clear() {
      keys = null;
    }
  }
  
  
  /**
   * boolean
   */
  public abstract class BooleanItem extends SetItem<Boolean> {
    public final String title;
    public final String falseText, trueText;
    public BooleanItem(String title, String falseStr, String trueStr) {
      this.title = title; this.falseText = falseStr; this.trueText = trueStr;
    }
    public String getName() { return title; }
    /**
     * condition is unboxed here, so describe relies on a non-null condition, which isValid also
     * requires.
     */
    public String describe() { return condition ? trueText : falseText; }
    public boolean isValid() { if (!super.isValid()) return false; if (condition == null) return false; return true; }
  }
  
  /**
   * 日付期間アイテム。
   */
  public abstract class DateSpanItem extends SetItem<DateSpan> {
    protected DateSpanItem() {}
    protected DateSpanItem(Item<?> parentItem) {
      super(parentItem);
    }
    /**
     * super.isValid guarantees a non-null condition before isOpen is called; an open span counts
     * as no condition.
     */
    public boolean isValid() { if (!super.isValid()) return false; if (condition.isOpen()) return false; return true; };
  }
  
  /**
   * 何らかのMapそのものを持ち、数値等のソートが可能。
   */
  public abstract class MapItem<C, T extends Comparable> extends Item<C> {

    /** アイテムの種類マップ */
    protected Map<Long, T> map;
    
    protected MapItem() {}
    protected MapItem(Item<?> parentItem) {
      super(parentItem);
    }
    
    @Override
    public boolean isKeyed() {
      return true;
    }
    
    @Override
    public int count() { return map.size(); }
    
    public Set<Long> getKeys() {
      // Returns the live key view of map rather than a copy; getValidIds copies the first set
      // before calling retainAll.
      if (map== null) return null;
      return map.keySet();
    }

    @Override
    protected void clear() {
      if (log.isTraceEnabled()) log.trace("MapItem#clear");
      map = null;
    }

    /** テーブルのテキストを取得する */
    public String getText(Long id) { return ""+map.get(id); }
    
    @Override
    public Comparator<Long> getComparator() {
      return new Comparator<Long>() {
        @Override
        public int compare(Long idA, Long idB) {
          T aValue = map.get(idA);
          T bValue = map.get(idB);
          // IDs missing from map compare as equal, so the next comparator in sortIds decides their
          // order.
          if (aValue == null || bValue == null) return 0; // キーがマップにない場合は、先後を決定できない。0とする。
          return aValue.compareTo(bValue);
        }
      };
    }
  }
  
  public abstract class IntegerMapItem<T extends Comparable> extends MapItem<Integer, T> {
    protected IntegerMapItem() {}
    protected IntegerMapItem(Item<?> parentItem) {
      super(parentItem);
    }
  }
  
  public abstract class IntSpanItem<T extends Comparable> extends MapItem<IntSpan, T> {
    protected IntSpanItem() {}
    protected IntSpanItem(Item<?> parentItem) {
      super(parentItem);
    }
    public boolean isValid() { if (!super.isValid()) return false; if (condition.isOpen()) return false; return true; };
  }
  
  public abstract class DateSpanMapItem<T extends Comparable> extends MapItem<DateSpan, T> {
    protected DateSpanMapItem() {}
    protected DateSpanMapItem(Item<?> parentItem) {
      super(parentItem);
    }
    /**
     * The trace line tests for null itself because it runs before super.isValid has ruled out a
     * null condition.
     */
    public boolean isValid() {
      if (log.isTraceEnabled()) log.trace("DateSpanItem.conditionValid "+condition+(condition!=null ? condition.isOpen(): false));
      if (!super.isValid()) return false;
      if (condition.isOpen()) return false;
      return true;
    };
  }
  
  /** 分類ツリーのノードを条件とするアイテム */
  public class TreeItem extends SetItem<ClassTree.Node> {
    private String name;
    
    public TreeItem(String name) {
      this.name = name;
    }
    
    public void setName(String name) {
      this.name = name;
    }
    
    public String getName() {
      return name;
    }
    
    protected TreeItem(Item<?> parentItem) {
      super(parentItem);
    }
    
    public String describe() {
      // Passes the full-width separator to getPath to join the node's levels.
      return condition.getPath("＞");
    }

    @Override
    protected void load() {
      // A fresh set on each load, so a reload never keeps IDs of a previously chosen node.
      this.keys = new HashSet<Long>();
      // ノードとその子孫すべてのIDを集める
      new Object() {
        // Recurses over the subtree, adding the node's own IDs and those of every descendant; the
        // set merges duplicates.
        protected void collect(ClassTree.Node node) {
          keys.addAll(Arrays.asList(node.getIds()));
          for (ClassTree.Node child: node.getChildren()) collect(child);
        }
      }.collect(condition);
    }
  }
  
}
