/*
 * Gives indexed access to all stored system errors, read with one query on first use and cached
 * until a deletion clears the cache. Each SystemError holds an id, timestamp, terminal name and
 * version; load copies the list's session into each one, which getRecord and delete need to reach
 * the full record.
 */
package com.cm55.gs.bl.systemerror;

import com.cm55.gs.orm.Session;
import com.cm55.util.ETimestamp;
import com.cm55.util.TypeMarker;

public class SystemErrorList {
  
  private Session session;
  
  public SystemErrorList(Session session) {
    this.session = session;
  }
 
  @TypeMarker
  public static class SystemError {
    Session session;
    public Long id;
    public ETimestamp timestamp;
    public String terminalName;
    public String version;
    public com.cm55.gs.db.br.SystemError getRecord() {
      return session.getRecordById(id);
    }
    private void delete() {
      session.getRecordById(id).delete(null);
    }
  }
  
  private SystemError[] rows;
  
  public int count() {
    load();
    return rows.length;
  }
  
  public SystemError getRow(int row) {
    load();
    return rows[row];
  }
  
  private void load() {
    if (rows != null) return;
    // The left outer join keeps errors with no matching terminal and leaves terminalName null for
    // them; ordering by f_id keeps indexes stable until the next reload.
    rows = session.query(SystemError.class,
        "select :id=SSE.f_id,:timestamp=sse_timestamp,:terminalName=trm_name,"
        +":version=sse_version "
        +"from br_system_error SSE "
        +"left outer join gs_terminal TRM on TRM.f_id=sse_terminal_id "
        + "order by SSE.f_id"
    ).toArray();
    for (SystemError slot: rows) slot.session = session;
  }
  
  public void delete(int row) {
    load();
    try {
      rows[row].delete();
      // Clearing the cache makes the next count or getRow reload, so indexes can shift after a
      // deletion; if the delete throws, the cache is kept unchanged.
      rows = null;
    } catch (Exception ex) {
    }
  }
}
