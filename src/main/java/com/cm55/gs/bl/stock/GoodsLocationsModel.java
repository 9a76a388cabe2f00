/*
 * Keeps the depot locations assigned to one goods item, mirroring its GoodsLocation records in the
 * database. The constructor loads those records through the store. addLocation and removeSlot
 * change the database at once and then update the in-memory list. After each add the list is
 * re-sorted by depot number, then location number. Each list entry wraps one database record, and
 * location lookups compare DepotLocation objects by identity.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.GoodsLocation.GoodsLocationStore;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.orm.LockException;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 商品毎の指定ロケーションデータを集めたモデル
 * 一度生成した後は、各要素の追加、削除のみ可能。
 *
 */
public class GoodsLocationsModel {

  private static final Logger log = LogFactory2.getLogger(GoodsLocationsModel.class);

  /**
   * スロットデータを表す。
   * 削除可能。
   *
   */
  public class GoodsLocation implements Comparable<GoodsLocation> {

    /**
     * The wrapped database record; the delete method and every getter go through it.
     */
    public final com.cm55.gs.db.inventory.GoodsLocation location;

    /** DB上のデータに直接アクセス */
    private GoodsLocation(com.cm55.gs.db.inventory.GoodsLocation gl) {
      this.location = gl;
    }

    /**
     * このスロットを表すデータデータを削除する。
     * ロックがあった場合は削除できないが、その場合にはスロットはそのまま残り、RuntimeExceptionがスローされる。
     * 削除された場合、クライアントは、モデルのスロットリストから該当データを削除しなければならない。
     */
    private void delete() {
      location.delete(null);
    }

    public String getDepotLocCode() {
      return location.getDepotLoc().getCode();
    }

    public String getLocationName() {
      return location.getDepotLoc().dpl_name;
    }

    /**
     * GoodsLocsを比較する。
     * ＜方針＞：デポ番号、デポロケーション番号順に並べる。
     * 
     * @return
     */
    @Override
    public int compareTo(GoodsLocation that) {
      DepotLocation thisDepotLoc = this.location.getDepotLoc();
      DepotLocation thatDepotLoc = that.location.getDepotLoc();
      Depot thisDepot = thisDepotLoc.getDepot();
      Depot thatDepot = thatDepotLoc.getDepot();
      // Depot number decides first and location number breaks ties; e.g. depot 2/loc 5 sorts
      // before depot 3/loc 1, and depot 2/loc 1 before depot 2/loc 5.
      int r = thisDepot.dpt_number - thatDepot.dpt_number;
      if (r != 0)
        return r;
      return thisDepotLoc.dpl_number - thatDepotLoc.dpl_number;
    }

    
  }

  /** データベースセッション */
  protected Session session;

  /** 対応商品 */
  protected Goods goods;

  /** スロットのリスト */
  protected ArrayList<GoodsLocation> slotList;

  /**
   * データベースストアからモデルを生成する。
   * 
   * @param goods
   */
  public GoodsLocationsModel(Goods goods) {
    this.goods = goods;
    // The session comes from the goods, so all store access here uses that goods' session.
    session = goods.getSession();

    GoodsLocationStore locationStore =session.getStore(com.cm55.gs.db.inventory.GoodsLocation.class);
    ArrayConverter<com.cm55.gs.db.inventory.GoodsLocation, GoodsLocation> locationCvt = new ArrayConverter<com.cm55.gs.db.inventory.GoodsLocation, GoodsLocation>(GoodsLocation.class) {
      @Override
      public GoodsLocation convert(com.cm55.gs.db.inventory.GoodsLocation l) {
        return new GoodsLocation(l);
      }
    };
    // The first order is whatever findSortedByGoods returns; compareTo order is applied only by
    // addLocation.
    slotList = locationCvt.convertToArrayList(locationStore.findSortedByGoods(goods.f_id));
    if (log.isTraceEnabled()) {
      log.trace("GoodsLocsModel " + goods.getFullName() + "," + slotList.size());
    }
  }

  public int getSlotCount() {
    return slotList.size();
  }

  public GoodsLocation getSlot(int index) {
    return slotList.get(index);
  }

  /**
   * 指定されたロケを持つGoodsLocationsモデルスロットのインデックスを得る。
   * 
   * @param loc
   * @return 存在しない場合-1
   */
  public int indexOfLocation(DepotLocation loc) {
    for (int i = 0; i < slotList.size(); i++) {
      // Matches by object identity (==), not by f_id, so loc must be the same DepotLocation
      // instance that getDepotLoc returns.
      if (slotList.get(i).location.getDepotLoc() == loc)
        return i;
    }
    return -1;
  }

  /**
   * データベースに対しGoodsLocationを追加する。 また、モデル上のスロットをリストに追加する。
   * 
   * @param loc
   * @return 同じロケーションが既に指定されていた場合、文字列を返す。null時は成功
   */
  public String addLocation(DepotLocation loc) {

    // 同じロケーションがあったら追加しない
    for (GoodsLocation slot : slotList) {
      // The duplicate check uses the same identity comparison as indexOfLocation.
      if (slot.location.getDepotLoc() == loc)
        return "このロケは既に指定されています";
    }

    // 要素追加
    GoodsLocationStore goodsLocStore = session.getStore(com.cm55.gs.db.inventory.GoodsLocation.class);
    com.cm55.gs.db.inventory.GoodsLocation goodsLoc = goodsLocStore.newRecord();
    goodsLoc.glc_depot_loc_id = loc.f_id;
    goodsLoc.glc_goods_id = goods.f_id;
    // The record is inserted before the list changes, so if insert throws, slotList stays as it
    // was.
    goodsLoc.insert(null);

    // スロットリストに追加し、ソートする
    slotList.add(new GoodsLocation(goodsLoc));
    GoodsLocation[] slotArray = slotList.toArray(new GoodsLocation[0]);
    Arrays.sort(slotArray);
    // Re-sorting after each add keeps the list in compareTo order. An index taken before
    // addLocation may therefore point to a different slot afterwards.
    slotList = new ArrayList<GoodsLocation>(Arrays.asList(slotArray));
    return null;
  }

  /**
   * スロットを削除する。
   * 
   * 指定されたスロットを表すデータベースデータを削除しようとする。
   * そのデータがロックされている場合は削除できないが、その場合、エラー文字列が返る。
   * @param index
   * @return
   */
  public String removeSlot(int index) {
    // An index out of range throws from List.get instead of returning a message.
    try {
      // The slot is removed from the list only after delete succeeds, so a LockException leaves it
      // in the model along with the record.
      slotList.get(index).delete();
      slotList.remove(index);
      return null;
    } catch (LockException e) {
      return "削除できません";
    }
  }

}
