/*
 * Maps the gs_server table, where each row is a server identified by srv_number, with 0 reserved
 * for the center. The nested store lists servers through a query source that sorts them by number
 * and first takes an edit lock on the table. It also finds or creates servers, giving each new one
 * a random non-zero identification key. A private cache loads all servers once into a map keyed by
 * number for name lookups.
 */
package com.cm55.gs.db.server;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.EditLock;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.StoreRecordSource;
import com.cm55.gs.orm.TableMapping;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * サーバを定義するレコード
 */
@TableMapping(
  tableName="gs_server",
  keyClass=Server.ServerFactory.class,
  primaryKeys="0:srv_number",
  description="サーバを定義するデータ\n"+
    "サーバはおおよそ拠点という概念と一致するが、一つの拠点にサーバが複数あってもよい。\n"+
    "センターサーバはnumber=0になる。",
  sequenceName="srv")
public class Server extends Record {
  
  /**
   * サーバ番号。0がセンタ、それ以外のサーバは1から順に振られる。
   */
  @Column(
    summary="サーバ番号。センタは0、それ以外は1から順番に付けられる",
    dataName=true)
  public Integer srv_number;

  /**
   * 表示目的の名称
   */
  @Column(size = 40, summary = "サーバの名称")
  public String srv_name;
  
  /**
   * サーバキー。センタとそれ以外のサーバ間でこのキーが一致していないといけない
   */
  @Column(summary="サーバキー。センタとそれ以外のサーバ間でこのキーが一致していないといけない")
  public long srv_ident_key;

  /**
   * データベースデータのバージョン番号
   */
  @Column(size=20,
    summary="データベースデータのバージョン番号"
  )
  private String srv_version;
  
  /**
   * このサーバにて管理される商品のロケーション分類。
   */
  @Column(
    summary="このサーバにて管理される商品のロケーション分類",
    ref=ClassTree.class, snapshot=true, dataName=true)
  public Long srv_goods_class_id; 
  
  public Integer getNumber() { return srv_number; }
  public void setNumber(Integer value) { this.srv_number = value; }
  
  public String getName() { return srv_name; }
  public void setName(String value) { this.srv_name = value; }

  public long getIdentKey() { return srv_ident_key; }
  public void setIdentKey(long value) { this.srv_ident_key = value; }

  public String getVersion() { return srv_version; }
  public void setVersion(String value) { this.srv_version = value; }

  
  @Override
  public String toString() {
    return srv_name;
  }
  
  ////////////////////////////////////////////////////////////////////////////////
  //
  // 取得関係
  //
  ////////////////////////////////////////////////////////////////////////////////

  /**
   * サーバ一覧を取得。srv_number順になる。
   */
  private static class ServerQuery extends StoreRecordSource<Server> {
    
    private ServerQuery(Session session) {
      super(session.getStore(Server.class));
    }
    @Override
    public Comparator getComparator() {
      return byNumber;
    }
    
    private boolean tableChecked;
    
    /**
     * Ready only once the edit lock on the server table has been obtained; an SQLException reports
     * not ready and leaves tableChecked false, so the lock is tried again on the next call, while
     * success is remembered and skips the lock afterwards.
     */
    @Override
    public boolean isReady() {
      if (tableChecked) return true;
      try {
        EditLock.getLock(getSession(), mapping.getTableName());
      } catch (SQLException e) {
        return false;
      }
      tableChecked = true;
      return true;
    }
  }
  
  /** Comparator for number ordering */
  private static Comparator byNumber = new Comparator<Server>() {
    @Override
    public int compare(Server s1, Server s2) {
      // Ascending by server number, so the center (0) sorts before servers 1, 2 and so on.
      return s1.srv_number - s2.srv_number;
    }
  };

  private static class ServerCache {
    
    /**
     * Reads every server once at construction and indexes it by srv_number; a later record with
     * the same number overwrites an earlier one in the map.
     */
    private ServerCache(Session session) {
      try {
        ServerFactory serverFact = session.getStore(Server.class);
        Server []recs = serverFact.getAllRecords(null);
        for (int i = 0; i < recs.length; i++) map.put(recs[i].srv_number, recs[i]);
      } catch (Exception e) {
        
      }
    }
    
    private Server getServer(Integer code) {
      return map.get(code);
    }

    private String getServerName(Integer code) {
      Server server = getServer(code);
      // An unknown number yields a placeholder name rather than null.
      if (server == null) return "？？？";
      return server.srv_name;
    }

    private Map<Integer, Server> map = new HashMap<Integer, Server>();
    
  }
  
  public static final class ServerFactory extends RecordStore<Server> {
    public ServerFactory(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    @Override
    public StoreRecordSource<Server> getRecordInfo() {
      return new ServerQuery(getSession());
    }
    
    public Server[] findRemoteServers() {
      return getRecordsWhere(null, "srv_number<>0");
    }
    
    /**
     * Returns the single row with number 0 if present; otherwise a new center is inserted with a
     * fresh key, a fixed name and an empty version, so later calls find it instead of creating
     * another.
     */
    public Server findOrCreateCenter() {
      Server []recs = getRecordsWhere(null, "srv_number=0");
      if (recs.length == 1) {
        return recs[0];
      }
      assert recs.length == 0;
      
      Server rec = newRecord();
      rec.srv_number = 0; // センター
      rec.srv_ident_key = generateIdentKey();
      rec.srv_name = "センター";
      rec.srv_version = "";
      insertRecord(null, rec);
      return rec;
    }
    
    /**
     * Same find-or-insert as for the center, for any number; name is used only when a new row is
     * inserted.
     */
    public Server findOrCreate(int number, String name) {
      Server []recs = getRecordsWhere(null, "srv_number="+number);
      if (recs.length == 1) {
        return recs[0];
      }
      assert recs.length == 0;
      
      Server rec = newRecord();
      rec.srv_number = number;
      rec.srv_ident_key = generateIdentKey();
      rec.srv_name = name;
      rec.srv_version="";
      insertRecord(null, rec);
      return rec;
    }

    /**
     * Draws from SecureRandom until the value is non-zero, so a generated key is never 0.
     */
    protected long generateIdentKey() {
      Random rand = new SecureRandom();
      long key;
      do {
        key = rand.nextLong();
      } while (key == 0); // 0以外の値を得る
      return key;
    }

    /**
     * Creates the center on first use, exactly as findOrCreateCenter does.
     */
    public Server getCenter() {
      return findOrCreateCenter();
    }
    
  }

}
