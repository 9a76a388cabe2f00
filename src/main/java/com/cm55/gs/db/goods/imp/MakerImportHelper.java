/*
 * Resolves the maker-name column of a goods import to maker ids. Registered maker names are loaded
 * once into a name-to-id cache. With that cache, the helper lists the unregistered names among
 * selected rows and sets each row's maker id from its name, or from its JAN code through
 * MakerBarcodes. createSelections creates location, group and maker records for the unregistered
 * names in a savepoint, clears the cache, and then re-resolves the selected rows.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.MakerBarcodes;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * メーカーインポートを行うための補助クラス。
 * <p>
 * メーカー名列を処理するためのコードを集めた
 */
public class MakerImportHelper {

  private static final Logger log = LogFactory2.getLogger(MakerImportHelper.class);
  
  private ImportRowsModel rowsModel;

  /**
   * Whether the maker-name and JAN columns exist is decided once from the template at construction
   * time.
   */
  public MakerImportHelper(ImportRowsModel rowsModel) {
    this.rowsModel = rowsModel;
    GoodsImportModel dataModel = rowsModel.getDataModel();
    ImportTemplate template = dataModel.getTemplate();
    this.session = dataModel.getSession();
    makerNameEnabled = template.hasFunc(GoodsColumnFunc.MakerName.class);
    janCodeEnabled =   template.hasFunc(GoodsColumnFunc.JanCode.class);
  }
  
  private Session session;
  
  private boolean makerNameEnabled;
  public boolean isMakerNameEnabled() { return makerNameEnabled; }
  
  private boolean janCodeEnabled;
  public boolean isJanCodeEnabled() { return janCodeEnabled; }
  
  /**
   * 選択された行の数量のMakerNameに対して、メーカー未登録であるものを一覧する
   */
  public String[] getUnregisteredNames(int[] indices) {
    if (log.isTraceEnabled()) log.trace("unregisteredNames " + indices.length);
    List<String>list = new ArrayList<>();
    
    for (int index:indices) {
      GoodsImportModel.Row row = rowsModel.getRow(index);
      String name = row.getString(GoodsColumnFunc.MakerName.class);
      if (name == null) continue;
      if (getNameMap().containsKey(name)) continue;
      list.add(name);
    }
    if (log.isTraceEnabled()) log.trace("  " + list.size());
    return list.toArray(new String[0]);
  }
  
  /**
   * 選択された行の数量のMakerIdをMakerNameから推定し、設定する。
   */
  public void presumeMakerIds(int[] indices) {
    if (log.isTraceEnabled()) log.trace("presumeFromMakerName " + indices.length);
    Map<String, Long> nameMap = getNameMap();
    for (int index:indices) {
      GoodsImportModel.Row row = rowsModel.getRow(index);
      Long makerId = null;
      String name = row.getString(GoodsColumnFunc.MakerName.class);
      if (name != null) makerId = nameMap.get(name);
      row.setMakerId(makerId);
      if (log.isTraceEnabled()) log.trace("  " + index + " ... " + makerId);
    }
  }
  
  private MakerBarcodes makerFinder;
  
  /**
   * 選択された行の数量のMakerIdをJanCodeから推定し、設定する
   */
  public void presumeMakerIdsFromJanCode(int[] indices) {
    if (makerFinder == null) makerFinder = MakerBarcodes.getInstance(session);
    for (int index:indices) {
      GoodsImportModel.Row row = rowsModel.getRow(index);
      String janCode = row.getString(GoodsColumnFunc.JanCode.class);
      if (janCode == null) continue;
      Long makerId = makerFinder.findMakerId(janCode);
      if (makerId != null) row.setMakerId(makerId);
    }
  }
  
  /**
   * 指定されたnamesとyomisに沿ってメーカーレコード、グループレコード、ロケーションレコードを
   * 作成する
   */
  public void createSelections(ProgressTracker progRoot, int[] indices, String[] names, String[] yomis) {
    if (progRoot == null) progRoot = new ProgressTracker();
    if (log.isTraceEnabled()) log.trace("createSelections " + indices.length);
    
    
    // 必要なメーカーの名称を抽出する
    String[] unregisteredNames = getUnregisteredNames(indices);
    
    // 矛盾があれば失敗
    if (names.length != yomis.length || names.length != unregisteredNames.length) 
      throw new IllegalArgumentException();      
    
    // 順序の整合性をチェックする
    for (int i=0;i<names.length;i++) {
      if (!names[i].equals(unregisteredNames[i])) throw new IllegalArgumentException();
    }
    
    Location.LocationStore locStore = session.getStore(Location.class);
    Group2.GroupStore groupStore = session.getStore(Group2.class);
    Maker.MakerStore makerStore = session.getStore(Maker.class);

    Transaction savept = session.createSavepoint();
    try {
      Set<String> registeredSet = new HashSet<>();

      ProgressTracker progCounter = progRoot.createChild(null, names.length);
      for (int i = 0; i < names.length; i++) {
        progCounter.inc();
        String name = names[i];
        String yomi = yomis[i];
        
        // 同じ名前の処理は繰り返さない
        if (registeredSet.contains(name)) continue;
        
        // Each maker gets its own location, and then a group that points to it. A record must be
        // written before its f_id is used, so the location goes first, then the group, then the
        // maker created from the group's id.
        Location location = locStore.newRecord();
        location.write(null);
        
        Group2 group = groupStore.newRecord();
        group.grp_location_id = location.f_id;
        group.grp_name = name;
        group.setYomi(yomi);
        group.write(null);
        
        makerStore.createWithGroup(group.f_id);
             
        if (log.isTraceEnabled()) {
          log.trace("registered[" + name + "][" + yomi + "]");
        }
        registeredSet.add(name);
      }
      savept.commit();
      // The cache is dropped so that presumeMakerIds reloads it and sees the makers just created.
      nameMap = null;
      
      // 登録時に商品からのメーカーへのリンク作成をまとめて行う
      presumeMakerIds(indices);      
    } finally {
      // Runs on every exit, rolling back the savepoint if creation failed before the commit.
      // Progress is marked done in all cases.
      savept.rollback();
      progRoot.done();
    }
  }
  
  private Map<String, Long> nameMap;
  
  /**
   * 登録済みメーカー名からメーカーIDへのキャッシュを作成して返す。
   */
  private Map<String, Long> getNameMap() {
    if (nameMap != null) return nameMap;
    nameMap = new HashMap<>();
    QueryResult qr = session.query("select grp_name, mkr.f_id from gs_maker mkr "
      + "left outer join br_group grp on grp.f_id=mkr_group_id");
    try {
      while (qr.next()) {
        String name = qr.getString(0);
        Long id = qr.getLong(1);
        nameMap.put(name, id);
        if (log.isTraceEnabled()) 
          log.trace("getNameMap " + name + ", " + id);
      }
    } finally {
      qr.close();
    }
    return nameMap;
  }
  
}
