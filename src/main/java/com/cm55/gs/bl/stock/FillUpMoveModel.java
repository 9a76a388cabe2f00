/*
 * Lists the fill-up move records whose linked trace falls on a chosen date, ordered by trace time.
 * The array is loaded on the first count or index call and then cached. setDate and reset drop the
 * cache, so the next access queries again.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.inventory.FillUpMove;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class FillUpMoveModel   {

  private static final Logger logger = LogFactory2.getLogger(FillUpMoveModel.class);

  private EDate date;

  protected Session session;

  protected FillUpMove[] moves;

  public FillUpMoveModel(Session session) {
    this.session = session;
    this.date = new EDate();
  }

  public void reset() {
    moves = null;
  }

  public EDate getDate() {
    return date;
  }

  public void setDate(EDate date) {
    this.date = date;
    moves = null;
  }

  public int getMoveCount() {
    loadMoves();
    return moves.length;
  }


  public FillUpMove getMove(int index) {
    loadMoves();
    return moves[index];
  }

  /**
   * Does nothing while the cache is filled. The query selects only move ids, and findBySql returns
   * them as FillUpMove records, filtered on the trace date through the join.
   */
  private void loadMoves() {
    if (moves != null) return;
    FillUpMove.FillUpMoveStore store = session.getStore(FillUpMove.class);
    moves = store.findBySql(null,
        "select M.f_id from gs_fill_up_move M"
            + " left outer join gs_trace T on T.f_id=M.fum_trace_id"
            + " where T.trc_date=?"
            + " order by T.trc_time"
            + "", date);

  }


}
