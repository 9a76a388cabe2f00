/*
 * Creates a new Firebird database file on localhost and fills it with the application schema and
 * starting data, unless a file already exists at the path. create runs fixed steps: create the
 * file, open a session, set the character set, create the general id generator, create all tables
 * and then all indexes, store the Version preference, and add default categories, payment methods
 * and system goods. Progress goes to a ProgressTracker that is split into a table stage and an
 * index stage.
 */
package com.cm55.gs.db.setup;

import com.cm55.gs.Version;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.GsdbConnector;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.dbms.firebird.FirebirdUtil;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.io.File;

/**
 * データベースを作成する。
 *
 */
public class DatabaseCreator {

  private static final Logger log = LogFactory2.getLogger(DatabaseCreator.class);

  private String path;
  private String user;
  private String password;


  /**
   * コンストラクタ
   */
  public DatabaseCreator(String path, String user, String password) {
    this.path = path;
    this.user = user;
    this.password = password;
  }

  /**
   * ビルダーメソッド
   */
  public DatabaseCreator setPath(String path)    { this.path = path;    return this; }
  /**
   * ビルダーメソッド
   */
  public DatabaseCreator setUser(String user)    { this.user = user;    return this; }
  /**
   * ビルダーメソッド
   */
  public DatabaseCreator setPassword(String password){ this.password = password; return this; }


  /**
   * Checks only the local file path; it does not try to connect to the database.
   */
  public boolean exists() {
    File file = new File(path);
    return file.exists();
  }

  /**
   * データベースが存在しなければ、作成する
   * @param progRoot 進捗の通知先。nullでもよい
   * @return 作成した場合はtrue、既に存在した場合はfalse
   */
  public boolean create(ProgressTracker progRoot) throws Exception {
    // A stand-alone tracker lets the rest of the method report progress without null checks.
    if (progRoot == null) progRoot = new ProgressTracker();

    if (log.isTraceEnabled()) log.trace("createDatabase " + path + "," + user);

    // An existing file leaves everything unchanged: the tracker is marked done and false is
    // returned.
    if (exists()) {
      progRoot.done();
      return false;
    }

    try {
      if (log.isTraceEnabled()) log.trace("creating firebird database");
      // create datbase
      FirebirdUtil.createDatabase("localhost", path, user, password);
    } catch (Exception ex) {
      log.error("Could not create database", ex);
      // The error is logged and then rethrown, so the caller still sees the failure.
      throw ex;
    }

    // opening database
    if (log.isTraceEnabled()) log.trace("connecting database");
    Database database = new Database(GsdbConnector.openConnection(
      "localhost", path, user, password));
    Session session = database.getSession();
    // set charset
    FirebirdUtil.setCharset(session, "UNICODE_FSS");
    // The charset change is committed before any table or generator is created.
    session.commit();

    // create global id
    session.execute("create generator gen_general_id");


    // 各テーブルについての作成情報の保存
    if (log.isTraceEnabled()) log.trace("creating tables, indexes");
    // Two units of work: the first child below is for tables and the second for indexes, one unit
    // each.
    ProgressTracker progArray = progRoot.createChild(null,2);

    // 全テーブルの登録
    EntityMapping.createAllTables(progArray.createChild("テーブル作成",1), session);

    // 必要なインデックスの作成
    EntityMapping.createAllIndices(progArray.createChild("インデックス作成",1), session);

    // データベース版番号の設定
    Version version = new Version();
    // Stores the current Version as a preference row in the new database and commits it before the
    // initial data is added.
    Preference.setPreference(session, version);
    session.commit();

    // 初期データ追加
    initData(session);

    session.close();
    progRoot.done();
    return true;
  }

  /**
   * Runs only after the tables exist, because these calls write rows; a single commit at the end
   * covers all three calls.
   */
  private void initData(Session session) {
    SalesCategory.initDefaults(session);
    CustomerPayMethod.ensureAllSystems(session);
    Goods.ensureAllSystemGoods(session);

    session.commit();
  }
}
