/*
 * Keeps the ids of all stocktake records in id order and resolves each row to its record through
 * the session on demand. The list is filled by the constructor and again by reset. delete removes
 * the record with its children through the store and drops the row locally, shifting later rows
 * down by one.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StocktakeListModel {

  private static final Logger logger = LogFactory2.getLogger(StocktakeListModel.class);

  private Session session;

  private List<StocktakeRow> items;

  public StocktakeListModel(Session session) {
    this.session = session;
    reset();
  }

  public void reset() {
    Long[] ids = session.queryArray(Long.class, "select f_id from gs_stocktake order by f_id");
    StocktakeRow[] rows = new ArrayConverter<Long, StocktakeRow>(StocktakeRow.class) {
      @Override
      public StocktakeRow convert(Long id) {
        return new StocktakeRow(id);
      }
    }.convertToArray(ids);
    // The ArrayList copy is needed because Arrays.asList gives a fixed-size list that delete could
    // not shrink.
    items = new ArrayList<StocktakeRow>(Arrays.asList(rows));
  }

  public int getItemCount() {
    return items.size();
  }

  public StocktakeRow getItem(int row) {
    return items.get(row);
  }

  public void delete(int row) {
    Stocktake stocktake = getItem(row).getStocktake();
    Stocktake.StocktakeStore store = session.getStore(Stocktake.class);
    store.deleteWithChildren(stocktake);
    items.remove(row);
  }

  public class StocktakeRow {
    private StocktakeRow(Long id) {
      this.stocktakeId = id;
    }

    private Long stocktakeId;

    public Stocktake getStocktake() {
      return session.getRecord(stocktakeId);
    }
  }


}
