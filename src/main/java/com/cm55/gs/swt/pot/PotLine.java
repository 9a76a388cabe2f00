/*
 * Represents one parsed data line as a row object. Setters turn each trimmed text field into a
 * typed value, and nested subclasses add a quantity, a limit text, a depot number or a depot
 * location. Each row keeps a reference to its DataGridBase. A setter whose parse fails leaves its
 * field as it was, or sets -1 for depot numbers, rather than throwing.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.TypeMarker;

import java.text.SimpleDateFormat;

@TypeMarker
public abstract class PotLine {

  /**
   * The yyyy/MM/dd pattern is 10 characters and HH:mm:ss is 8, matching the numbers given for date
   * and time in the column specs.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");
  private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

  protected DataGridBase potData;
  
  protected PotLine(DataGridBase potData) {
    this.potData = potData;
  }
  
  /** raw line data */
  public String line;
  
  /** データ処理状況 処理済みの場合はtrue */
  public boolean processed;

  /** 削除チェック */
  public boolean deleted;
  
  /** 日付 */
  public EDate date; 
  
  /** 時刻 */
  public ETime time;
  
  /** JANコード */
  public String janCode;
  public Long [] candidateIds;
  public Goods goods;
  
  @Override
  public String toString() {
    return "processed:"+processed+", deleted:"+deleted+", date:"+date+", time:"+time+", janCode:"+
      janCode+", goods:"+goods
      ;
  }
  
  public boolean isValid() {
    if (processed) return false;
    if (goods == null) return false;
    return true;
  }

  /**
   * depoLocを解析する。<br/>
   * 空の場合や書式が不正な場合は、引数なしのDepotRefになる。
   */
  protected DepotRef parseDepot(String depoLoc) {
    // Only the first character is read, so "37" gives DepotRef(3), and "x" gives the empty
    // DepotRef through the caught NumberFormatException.
    depoLoc = depoLoc.trim();
    if (depoLoc.length() == 0) return new DepotRef();
    try {
      int depo = Integer.parseInt(depoLoc.substring(0, 1));
      return new DepotRef(depo);
    } catch (Exception e) {
      return new DepotRef();
    }
  }
  
  protected DepotLocation parseDepotLocation(String depoLoc) {
    depoLoc = depoLoc.trim();
    if (depoLoc.length() == 0) return new DepotLocation();
    try {
      int depo = Integer.parseInt(depoLoc.substring(0, 1));
      // Everything after the first digit is the location, so "312" gives depot 3 and location 12.
      // A lone "3" leaves an empty rest, which fails to parse and yields the empty DepotLocation.
      int loc  = Integer.parseInt(depoLoc.substring(1));
      return new DepotLocation(depo, loc);
    } catch (Exception e) {
      return new DepotLocation();
    }
  }
  
  public void setDeleted(String value) {
    // A space means kept and an asterisk means deleted; with assertions disabled, any other
    // character leaves deleted unchanged.
    assert(value.length() == 1);
    switch (value.charAt(0)) {
      case 0x20:
        deleted = false;
        break;
      case 0x2a:
        deleted = true;
        break;
      default:
        assert(false);
        break;
    }
  }

  public void setDate(String value) {
    try {
      // The value is trimmed first. Text that does not parse as yyyy/MM/dd leaves date as it was,
      // which is null on a fresh row.
      date = new EDate(DATE_FORMAT.parse(value.trim()));
    } catch (Exception e) {
    }
  }
  
  public void setTime(String value) {
    try {
      time = new ETime(TIME_FORMAT.parse(value.trim()));
    } catch (Exception e) {
    }
  }

  public void setJanCode(String value) {
    // The value is only trimmed; no length or digit check is made here.
    janCode = value.trim();
  }
  
  @TypeMarker
  public static class PotLineQuantity extends PotLine {
    
    public GsQuantity quantity;
    
    protected PotLineQuantity(DataGridBase potData) {
      super(potData);
    }
    
    public void setQuantity(String value) {
      try {
        // A blank or non-numeric value leaves quantity as it was, null on a fresh row, while " 12"
        // becomes GsQuantity(12).
        quantity = new GsQuantity(Integer.parseInt(value.trim()));
      } catch (Exception e) {
      }
    }
    
    @Override
    public String toString() {
      return super.toString() +", quantity:"+quantity;
    }
  }
  
  @TypeMarker
  public static class PotLineLimit extends PotLine {

    public String limit;
    
    protected PotLineLimit(DataGridBase potData) {
      super(potData);
    }
    
    public void setLimit(String value) {
      // The limit stays as trimmed text, with no parsing.
      limit = value.trim();
    }
    
    @Override
    public String toString() {
      return super.toString() +", limit:"+limit;
    }
  }
  
  @TypeMarker
  public static class PotLineDepot extends PotLineQuantity {
    
    public int depotNo;
    
    protected PotLineDepot(DataGridBase potData) {
      super(potData);
    }
    
    public void setDepot(String value) {
      try {
        // Like the others this value is trimmed; a non-numeric value makes it -1, which
        // findByNumber is then asked to look up.
        depotNo = Integer.parseInt(value.trim());
      } catch (Exception e) {
        depotNo = -1;
      }
    }

    public Depot getDepot(Session session) {
      Depot.DepotStore ds = session.getStore(Depot.class);
      // Each call goes to the session's Depot store; nothing is cached on the row.
      return ds.findByNumber(depotNo);
    }
    
    @Override
    public String toString() {
      return super.toString() +", depot:"+depotNo;
    }
  }
  
  @TypeMarker
  public static class PotLineLimitDepot extends PotLineLimit {
    
    public int depotNo;
    
    protected PotLineLimitDepot(DataGridBase potData) {
      super(potData);
    }
    
    public void setDepot(String value) {
      try {
        // Follows the same rules as PotLineDepot.setDepot: " 5" gives 5 and "A" gives -1.
        depotNo = Integer.parseInt(value.trim());
      } catch (Exception e) {
        depotNo = -1;
      }
    }

    public Depot getDepot(Session session) {
      Depot.DepotStore ds = session.getStore(Depot.class);
      return ds.findByNumber(depotNo);
    }
    
    @Override
    public String toString() {
      return super.toString() +", depot:"+depotNo;
    }
  }

  @TypeMarker
  public static class PotLineLocation extends PotLineQuantity {
    
    public DepotLocation location;
    
    protected PotLineLocation(DataGridBase potData) {
      super(potData);
    }
    
    public void setLocation(String value) {
      // Goes through parseDepotLocation, so an empty or malformed value still gives a non-null
      // DepotLocation.
      this.location = parseDepotLocation(value);
    }

    @Override
    public String toString() {
      return super.toString() +", location:"+location;
    }
  }
}
