/*
 * Holds an ordered list of maker ids for display, loaded lazily from the maker, group and customer
 * tables in the order chosen by SortKind, with each row fetching its Maker record on first
 * request. Setting the sort kind, asking for an index or calling reset discards the cached rows so
 * the next access queries again.
 */
package com.cm55.gs.bl.maker;

import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * メーカー一覧取得用モデル
 */
public class MakerList {
	
  private static final Logger log = LogFactory2.getLogger(MakerList.class);
  
  public enum SortKind {
    CODE("メーカーコード"), NAME("メーカー名称"), YOMI("メーカーよみ");

    public final String desc;
    SortKind(String desc) {this.desc = desc;}
    /**
     * Display labels follow the declaration order of values(), so labels[i] matches values()[i].
     */
    public static final String[] labels = new ArrayConverter<SortKind, String>(String.class) {
      @Override
      public String convert(SortKind type) {return type.desc;}
    }.convertToArray(values());
  }
  
  private Session session;
  private Row[] rows;

  private SortKind sortKind = SortKind.CODE;

  public MakerList(Session session) {
    this.session = session;
  }  

  public SortKind getSortKind() {return sortKind;}
  
  public void setSortKind(SortKind type) {
    sortKind = type;
    rows = null;
    load();
  }
  
  public int size() {
    load();
    return rows.length;
  }
  
  public Row getRow(int row) {
    load();
    return rows[row];
  }
  
  /**
   * Always reloads before searching, so a maker added since the last load is found; when the maker
   * is absent it returns -1, or fails the assertion if assertions are enabled.
   */
  public int indexOfMaker(Long makerId) {
    rows = null;
    load();
    for (int i=0; i<rows.length; i++) {
      if (rows[i].makerId.equals(makerId)) return i;
    }
    assert(false);
    return -1;
  }
  
  public void reset() {
    rows = null;
  }

  private void load() {
    if (rows != null) return;
    // Each sort kind maps to a column of the joined query; CODE orders by the customer code
    // reached through the maker's group.
    String orderBy = null;
    switch (sortKind) {
    case CODE:
      orderBy = "cst_code";
      break;
    case NAME:
      orderBy = "grp_name";
      break;
    case YOMI:
      orderBy = "grp_yomi";
      break;
    default:
      assert(false);
    }
    
    Long[] ids = session.selectValues(Long.class, "select MKR.f_id from gs_maker MKR "+
      "left outer join br_group GRP on mkr_group_id=GRP.f_id "+
      "left outer join gs_customer CST on cst_group_id=GRP.f_id "+
      "order by "+orderBy);
    rows = new ArrayConverter<Long,Row>(Row.class) {
      @Override
      public Row convert(Long id) {
        return new Row(id);
      }
    }.convertToArray(ids);
  }
  
  public class Row {
    public final Long makerId;
    /** このインスタンス内でのみ使用する */
    private Maker cachedMaker;
    private Row(Long id) {
      this.makerId = id;
    }    
    public Maker getMaker() {
      if (cachedMaker != null) return cachedMaker;
      cachedMaker = (Maker)session.getRecord(makerId);
      return cachedMaker;
    }
  }
}
