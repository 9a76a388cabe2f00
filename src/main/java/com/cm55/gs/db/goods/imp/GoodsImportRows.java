/*
 * Holds the parsed goods import rows, computes duplicate flags, and runs the registration. The
 * constructor indexes goods codes and JAN codes once, and getWarnings uses those indexes to add
 * duplicate-row messages to each row's own warnings. The object passes itself to GoodsRegistrar as
 * the settings source, supplying the forced-code flag, class node, supplier/maker write flags and
 * price dates. execute registers enabled rows in two passes inside one savepoint, and
 * GoodsImportSummary counts enabled rows and rows with warnings.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 商品ファイルの取り込みDataの検証や格納を行うモデル
 */
public class GoodsImportRows extends ImportRowsModel implements GoodsRegistrar.ForcedCodeSettings {

  private static final Logger log = LogFactory2.getLogger(GoodsImportRows.class);

  public GoodsImportRows(GoodsImportModel dataModel, GoodsImportModel.Row[] rows) {
     super(dataModel, rows);     

     ImportTemplate template = dataModel.getTemplate();

     // 商品コードが指定されている場合
     if (template.hasFunc(GoodsColumnFunc.Code.class)) {
       
       goodsCodeIndexes = new HashMap<>();
       duplicateCodeFlags = new boolean[rows.length];
       for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
         GoodsImportModel.Row row = rows[rowIndex];
         Integer goodsCode = row.getInteger(GoodsColumnFunc.Code.class);
         if (log.isTraceEnabled()) log.trace(rowIndex + ":" + goodsCode);
         
         // goodsCodeがnullは無効行なのでインデックスに入れない
         if (goodsCode == null) continue;
         
         Integer existIndex = goodsCodeIndexes.get(goodsCode);
         if (existIndex == null) {
           goodsCodeIndexes.put(goodsCode, rowIndex);  
         } else {
           duplicateCodeFlags[rowIndex] = true;
         }
       }      
     }
          
     // JANコードが指定されている場合は重複データを処理
     if (template.hasFunc(GoodsColumnFunc.JanCode.class)) {
       janCodeIndexes = new HashMap<>();
       duplicateJanFlags = new boolean[rows.length];       
       for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
         GoodsImportModel.Row row = rows[rowIndex];
         
         // この判定済行は無視して良い
         switch (row.getCheckResult()) {
           case NONE:
           case SINGLE:
           case MULTIPLE:
             String janCode = row.getString(GoodsColumnFunc.JanCode.class);
             if (log.isTraceEnabled()) log.trace(rowIndex + ":" + janCode);
             assert(janCode != null); // JANコードがあるということは必ずあるということ
             Integer existIndex = janCodeIndexes.get(janCode);
             if (existIndex == null) {
               janCodeIndexes.put(janCode, rowIndex);
             } else {
               duplicateJanFlags[rowIndex] = true;
             }
             break;
           default:
             break;
         }
       }
     }      
  }
  
  /**
   * 取り込み時における、行警告のリストを決定する。
   * 商品コード、あるいはJANコードが重複した場合の警告を追加する
   */
  public final List<String> getWarnings(int index) {
    if (log.isTraceEnabled()) log.trace("warningsForAppend " + index);
    List<String>list = rows[index].collectWarnings(this);
    
    // 商品コードが重複している場合
    if (skipDuplicates && duplicateCodeFlags != null && duplicateCodeFlags[index]) {
      GoodsImportModel.Row row = rows[index];
      Integer goodsCode = row.getInteger(GoodsColumnFunc.Code.class);
      if (log.isTraceEnabled()) log.trace("duplication goodsCode:" + goodsCode);
      list.add("商品コード「"+goodsCode+"」は "+(goodsCodeIndexes.get(goodsCode)+1) + " 行目と重複しています。"
         + "このまま登録すると、他の商品コードが割り当てられます。");
    }
    
    // JANコードが重複している場合
    if (duplicateJanFlags != null && duplicateJanFlags[index]) {
      GoodsImportModel.Row row = rows[index];
      String janCode = row.getString(GoodsColumnFunc.JanCode.class);
      if (log.isTraceEnabled()) log.trace("duplication janCode:" + janCode);
      list.add("JANコード「"+janCode+"」は "+(janCodeIndexes.get(janCode)+1) + " 行目と重複しています。"
          + "このまま登録できますが、JANコードでの識別ができなくなります。");
    }
    return list;
  }
  /**
   * The index and flag arrays stay null when the template lacks the corresponding column, which is
   * why every use is guarded by a null check.
   */
  private Map<Integer, Integer>goodsCodeIndexes;
  private boolean[] duplicateCodeFlags;
  
  private Map<String, Integer>janCodeIndexes;
  private boolean[] duplicateJanFlags;

  /**
   * Exposed to the registrar as isForcedCode, and it also decides whether duplicate goods codes
   * are deferred in execute and warned about.
   */
  private boolean skipDuplicates;
  public boolean isForcedCode() { return skipDuplicates; }
  public void setSkipDuplicates(boolean skipDuplicates) { this.skipDuplicates = skipDuplicates; }
  
  private ClassTree.Node classNode;
  @Override
  public void setClassNode(ClassTree.Node classNode) { this.classNode = classNode; }
  public ClassTree.Node getClassNode() { return classNode; }
  
  public boolean isWriteSupplier() {return true; }
      
  public boolean isWriteMaker() {return true; }
  
  /**
   * The price start date is the current date shifted by one, and the end date below is the current
   * date itself.
   */
  public EDate getPriceStartDate() { return new EDate().shift(1); }
  
  public EDate getPriceEndDate() { return new EDate(); };
  
  /**
   * 許可される商品列機能。
   * ここではすべてを許可している。
   */  
  public Set<Class<? extends GoodsColumnFunc>> getAllowedColumns() { return null; }
  
  /**
   * 取り込み実行
   * 重複コードとして除外されない有効行を先に登録し、そのあと残りの有効行を登録する
   */    
  @Override
  public void execute(ProgressTracker progRoot) {
    // The first pass registers enabled rows except goods-code duplicates when skipping is on, so
    // each first occurrence is registered before its duplicates. The second pass registers the
    // enabled rows the first pass left undone. With skipping off, the first pass handles every
    // enabled row that reaches it. Each row increments the progress counter once, when it is
    // registered.
    if (progRoot == null) progRoot = new ProgressTracker();
    Session session = getSession();
        
    GoodsRegistrar registrar = new GoodsRegistrar(session, getDataModel().getTemplate(), this);

    ProgressTracker progCounter = progRoot.createChild(null, getEnabledCount());
    
    Transaction savept = session.createSavepoint();
    try {
      for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
        if (!isEnabled(rowIndex)) continue;
        if (skipDuplicates && duplicateCodeFlags != null && duplicateCodeFlags[rowIndex]) continue;
        GoodsImportModel.Row row = rows[rowIndex];
        registrar.registerRow(row);
        row.markDone();
        progCounter.inc();
      }
      
      for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
        if (!isEnabled(rowIndex)) continue;
        GoodsImportModel.Row row = rows[rowIndex];
        if (row.isDone()) continue;
        registrar.registerRow(row);
        row.markDone();
        progCounter.inc();
      }
      // The class tree is committed inside the savepoint, so it is saved or discarded together
      // with the registered rows.
      registrar.commitClassTree(); // ツリー格納
      savept.commit();    
    } finally {
      // Runs on every exit. If registration throws before the commit, the savepoint is rolled
      // back.
      savept.rollback();      
    }    
    progRoot.done();
  }
  
  
  public GoodsImportSummary createSummary() { return new GoodsImportSummary(); }
  
  public class GoodsImportSummary {
    
    public final int rowCount;
    public final int enabledCount;
    public final int warningCount;
    
    /**
     * The counts are computed once when the summary is built, and warnings are collected only for
     * enabled rows. The warning count therefore reflects the skipDuplicates setting at the time
     * createSummary is called.
     */
    private GoodsImportSummary() {
      rowCount = rows.length;
      int enabledCount = 0;
      int warningCount = 0;
      for (int i = 0; i < rows.length; i++) {
        if (!enabledFlags[i]) continue;
        enabledCount++;
        if (getWarnings(i).size() > 0) warningCount++;
      }
      this.enabledCount = enabledCount;
      this.warningCount = warningCount;
    }
    
    @Override
    public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append("総行数：" + rows.length + "　　");
      buf.append("読込有効行数：" + enabledCount + "　");
      buf.append("うち警告発生行数：" + warningCount);
      return buf.toString();
    }
  }
  
}
