/*
 * Keeps a lazily loaded, sorted list of goods groups, each wrapped in a slot that can list and
 * reassign the group's goods. The first read loads all groups from the store and sorts them by the
 * chosen order, and changing the order drops the list so the next read reloads it. Creating,
 * adding and removing groups and goods write the entities at once and update the in-memory list to
 * match. These methods return a message from the deletability checks, or null on success.
 */
package com.cm55.gs.bl.pricing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.db.goods.GoodsGroup.GoodsGroupStore;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;

/**
 * 商品グループの一覧。
 *
 */
public class GroupStore {

  /** データベースセッション */
  private Session session;

  /** スロット一覧 */
  private List<GroupSlot> slots;

  /** ソート種類 */
  private GroupSortOrder sortType = GroupSortOrder.CODE;

  /**
   * コンストラクタ。
   *
   * @param session セッション
   */
  public GroupStore(Session session) {
    this.session = session;
  }

  public GroupSortOrder getSortType() {
    return sortType;
  }

  /**
   * Clearing slots here makes ensureLoaded fetch and sort again on the next read.
   */
  public void setSortType(GroupSortOrder type) {
    this.sortType = type;
    this.slots = null;
  }

  public int getRowCount() {
    ensureLoaded();
    return slots.size();
  }

  public GroupSlot getSlot(int row) {
    ensureLoaded();
    return slots.get(row);
  }

  /**
   * Works on the loaded list, so slots must already be loaded through getRowCount or getSlot.
   * After sorting again, the new slot is found by identity and its new row is returned.
   */
  public int addGroup(GoodsGroup group) {
    slots.add(new GroupSlot(group));
    sort();

    for (int i = 0; i < slots.size(); i++) {
      if (slots.get(i).group == group) return i;
    }
    assert false;
    return -1;
  }

  private void ensureLoaded() {
    if (slots != null) return;

    GoodsGroupStore store = session.getStore(GoodsGroup.class);
    slots = new ArrayList<>();
    for (GoodsGroup group : store.findAll(null)) {
      slots.add(new GroupSlot(group));
    }
    sort();
  }

  /**
   * Code order compares by subtracting ggr_code values. Name and yomi orders use String.compareTo
   * on the stored strings.
   */
  private void sort() {
    switch (sortType) {
    case CODE:
      Collections.sort(slots, new Comparator<GroupSlot>() {
        @Override
        public int compare(GroupSlot o1, GroupSlot o2) {
          return o1.getGroup().ggr_code - o2.getGroup().ggr_code;
        }
      });
      break;
    case NAME:
      Collections.sort(slots, new Comparator<GroupSlot>() {
        @Override
        public int compare(GroupSlot o1, GroupSlot o2) {
          return o1.getGroup().ggr_name.compareTo(o2.getGroup().ggr_name);
        }
      });
      break;
    case YOMI:
      Collections.sort(slots, new Comparator<GroupSlot>() {
        @Override
        public int compare(GroupSlot o1, GroupSlot o2) {
          return o1.getGroup().ggr_yomi.compareTo(o2.getGroup().ggr_yomi);
        }
      });
      break;
    default:
      assert false;
    }
  }

  /**
   * The new group is written before it is listed. Its slot is appended at the end without sorting,
   * so the returned index is the last row.
   */
  public int createGroup(String name) {
    GoodsGroupStore store = session.getStore(GoodsGroup.class);
    GoodsGroup group = store.create();
    group.ggr_name = name;
    group.write(null);

    GroupSlot slot = new GroupSlot(group);
    slots.add(slot);
    return slots.size() - 1;
  }

  /**
   * Returns the first deletability message from the group or any of its goods, or null once done.
   * All checks run before anything changes, so a refusal leaves the database and the list
   * untouched. Only then is each goods detached and written, the group deleted and the row
   * removed.
   */
  public String removeGroup(int row) {
    GroupSlot slot = getSlot(row);
    // 商品グループの参照先がなければ削除して良い。
    Object result;
    if ((result = slot.getGroup().checkDeletable(null)) != null) return "" + result;
    // 商品の商品グループ参照もすべてnullにしなければならない
    for (Goods goods : slot.goodsList) {
      if ((result = goods.checkDeletable(null)) != null) return "" + result;
    }
    // 削除参照のないものを切り離し
    for (Goods goods : slot.goodsList) {
      assert goods.gds_goods_group_id != null;
      goods.gds_goods_group_id = null;
      goods.write(null);
    }
    slot.getGroup().delete(null);
    slots.remove(row);
    return null;
  }

  public enum GroupSortOrder {
    
    CODE("コード順"), NAME("名称順"), YOMI("よみ順");

    /**
     * Descriptions follow values() order, so index i matches the constant with ordinal i.
     */
    public static final String[] DESCRIPTIONS = new ArrayConverter<GroupSortOrder, String>(String.class) {
      @Override
      public String convert(GroupSortOrder o) {
        return o.desc;
      }
    }.convertToArray(values());

    public final String desc;

    private GroupSortOrder(String desc) {
      this.desc = desc;
    }
  }

  /**
   * 商品グループのスロット。
   */
  public class GroupSlot {

    /** 商品グループ */
    private GoodsGroup group;

    /** 商品一覧 */
    private List<Goods> goodsList;

    /**
     * コンストラクタ。
     *
     * @param group 商品グループ
     */
    private GroupSlot(GoodsGroup group) {
      this.group = group;
    }

    /**
     * 商品グループを取得する。
     *
     * @return 商品グループ
     */
    public GoodsGroup getGroup() {
      return group;
    }

    public int getGoodsCount() {
      loadGoods();
      return goodsList.size();
    }

    public Goods getGoods(int row) {
      loadGoods();
      return goodsList.get(row);
    }

    /**
     * Refused with the check's message when goods.checkDeletable returns non-null. Otherwise the
     * goods is pointed at this group, written and appended.
     */
    public String addGoods(Goods goods) {
      Object result;
      if ((result = goods.checkDeletable(null)) != null) return "" + result;
      goods.gds_goods_group_id = group.f_id;
      goods.write(null);
      goodsList.add(goods);
      return null;
    }

    /**
     * The index refers to the list as last loaded, and the goods is written with no group before
     * it leaves the list.
     */
    public String removeGoods(int index) {
      // 商品を取得
      Goods goods = goodsList.get(index);

      // 参照がなければ削除可能
      Object result;
      if ((result = goods.checkDeletable(null)) != null) return "" + result;

      // グループnullに
      goods.gds_goods_group_id = null;
      goods.write(null);
      goodsList.remove(index);
      return null;
    }

    /**
     * Fetches again on every call, so counts and lookups reflect stored data. Copying into an
     * ArrayList lets addGoods and removeGoods change the list, since Arrays.asList alone has a
     * fixed size.
     */
    private void loadGoods() {
      goodsList = new ArrayList<>(Arrays.asList(group.getGoodsList()));
    }
  }
}
