/*
 * Builds a stocktake for one depot from counts entered by hand. Slots hold goods, location and
 * quantity in memory until createStocktake writes them. In one transaction, createStocktake writes
 * a Stocktake covering the slots' goods, one StocktakeAction numbered 0, one StocktakeInput tied
 * to the trace, and one StocktakeData per slot, in that order. It then runs InventoryMoveGenerator
 * over the stocktake. checkSlots should return null first, because createStocktake reads every
 * slot's location number.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.InventoryMoveGenerator;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.db.stocktake.Stocktake.PartData;
import com.cm55.gs.db.stocktake.Stocktake.StocktakeStore;
import com.cm55.gs.db.stocktake.StocktakeAction;
import com.cm55.gs.db.stocktake.StocktakeAction.StocktakeActionStore;
import com.cm55.gs.db.stocktake.StocktakeData;
import com.cm55.gs.db.stocktake.StocktakeData.StocktakeDataStore;
import com.cm55.gs.db.stocktake.StocktakeInput;
import com.cm55.gs.db.stocktake.StocktakeInput.StocktakeInputStore;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ETimestamp;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * 棚おろしモデル。 モデルで可能な操作は、スロットの追加、削除のみ
 * 
 */
public class StocktakeModel {

  /** 対象デポ */
  protected Depot depot;

  /** スロット */
  protected List<Slot> slots;

  public StocktakeModel(Depot depot) {
    this.slots = new ArrayList<Slot>();
    this.depot = depot;
  }

  public Depot getDepot() {
    return depot;
  }

  public Slot addSlot(Goods goods, DepotLocation depotLoc, GsQuantity quantity) {
    Slot slot = new Slot(goods, depotLoc, quantity);
    slots.add(slot);
    return slot;
  }
  
  /**
   * Removes by list index; later slots shift down by one.
   */
  public void delete(int row) {
    slots.remove(row);
  }

  public int getSlotCount() {
    return slots.size();
  }

  public Slot getSlot(int index) {
    return slots.get(index);
  }

  /**
   * スロットのデータチェックをする。
   * 
   * @return
   */
  public String checkSlots() {
    for (Slot slot : slots) {
      // Returns at the first incomplete slot. A model with no slots passes, and a zero quantity is
      // accepted.
      if (slot.depotLoc == null || slot.quantity == null) {
        return "ロケあるいは数量の未指定があります";
      }
    }
    return null;
  }

  /**
   * 棚おろしを実行する。
   * 
   * @param progRoot　下ごしらえ進捗もある場合
   * @param title
   */
  public void createStocktake(ProgressTracker progRoot, String title, Trace trace) {
    // A missing tracker is replaced by a new one, so the generator always receives one.
    if (progRoot == null) {
      progRoot = new ProgressTracker();
    }
    Session s= depot.getSession();
    Transaction tx = s.beginTransaction();
    try {
      // Dates and times come from the trace, not the clock, so the start date, end date and every
      // data row share the trace's date and time.
      ETimestamp now = new ETimestamp(trace.trc_date, trace.trc_time);

      // StocktakeのPartDataを作成
      PartData part = new PartData();
      for (Slot slot : slots) {
        part.targetGoods.add(slot.goods.f_id);
      }
      
      // 棚おろしを作成
      StocktakeStore stocktakeStore = s.getStore(Stocktake.class);
      Stocktake st = stocktakeStore.newRecord();
      st.stt_name = title;
      st.stt_start_date = st.stt_end_date = now.getDate();
      st.stt_depot_id = depot.f_id;
      st.setPartData(part);
      // Records are created parent first, and each child stores its parent's f_id: the action
      // stores st.f_id, the input stores act.f_id, and every data row stores the input and action
      // ids.
      st.write(null);

      // StocktakeActionを作成 (番号0固定)
      StocktakeActionStore stockTakeActionStore = s.getStore(StocktakeAction.class);
      StocktakeAction act = stockTakeActionStore.newRecord();
      act.sta_number = 0;
      act.sta_stocktake_id = st.f_id;
      act.write(null);

      // StocktakeInputを作成
      StocktakeInputStore stocktakeInputStore = s.getStore(StocktakeInput.class);
      StocktakeInput input = stocktakeInputStore.newRecord();
      input.sti_trace_id = trace.f_id;
      input.sti_action_id = act.f_id;
      input.write(null);

      // StocktakeDataを書き込み
      StocktakeDataStore stocktakeDataStore = s.getStore(StocktakeData.class);
      for (StocktakeModel.Slot slot: slots) {
        StocktakeData data = stocktakeDataStore.newRecord();
        data.std_input_id = input.f_id;
        data.std_action_id = act.f_id;
        data.std_timestamp =now;
        data.std_jan_code = slot.goods.getJanString();
        data.std_goods_id = slot.goods.f_id;
        data.std_depot_no = depot.dpt_number;
        // Depot and location are stored by number, not by id. A slot with a null depotLoc throws
        // here, and that exception reaches the rollback.
        data.std_loc_no = slot.depotLoc.dpl_number;
        data.std_quantity = slot.quantity;
        data.std_valid = true;
        data.write(null);
      }

      // 在庫移動データ作成
      InventoryMoveGenerator dataGen = new InventoryMoveGenerator(st);
      // Runs after all data rows are written and before commit.
      dataGen.generate(progRoot);      

      tx.commit();
    } finally {
      // rollback runs on every exit, also after commit; an exception thrown before commit reaches
      // it with nothing committed.
      tx.rollback();
    }
  }

  /**
   * 棚おろしモデルのスロットを表す。
   *
   */
  public class Slot {

    /** 商品 */
    public final Goods goods;

    /** ロケ。 nullの可能性もある */
    public DepotLocation depotLoc;

    /** 数量。 nullの可能性もある。ゼロ数量もありえる */
    public GsQuantity quantity;


    private Slot(Goods goods, DepotLocation dl, GsQuantity quantity) {
      this.goods = goods;
      this.depotLoc = dl;
      this.quantity = quantity;
    }
  }

}
