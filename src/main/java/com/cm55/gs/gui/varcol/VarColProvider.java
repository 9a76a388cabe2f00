/*
 * Abstract source of column setups for one kind of record: subclasses supply the available and
 * default column classes, the table definition, the stored layouts and the default layout id, all
 * through the Session given to setSession. It also offers a multi-column sort of record ids, which
 * a subclass can expose by making isSortable return true.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.RootNodeHolder;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public abstract class VarColProvider {

  private static final Logger log = LogFactory2.getLogger(VarColProvider.class);
  protected Session session;

  public void setSession(Session session) {
    this.session = session;
  }
  
  /** カラムクラス取得 */
  public abstract Class<VarColumn<?,?>>[] getColumnClasses();

  /** デフォルト列クラス群取得 */
  public abstract Class<VarColumn<?,?>>[] getDefaultColumnClasses();
    
  /** テーブル定義を取得 */
  public abstract RootNodeHolder getTableDef();
  
  /** 列配置群を読み込む */
  public abstract List<VarColArray> loadLayouts();

  /** 列配置群を保存する */
  public abstract void saveLayouts(List<VarColArray> layouts);

  /** デフォルト列配置IDを読み込む */
  public abstract Long getDefaultId();
  
  /** デフォルト列配置IDを保存する */
  public abstract void setDefaultId(Long id);
  
  public boolean isSortable(ProgressTracker progRoot, VarColumn<?,?>[] columns) {
    // Sorting stays off unless a subclass overrides this.
    return false;
  }
  
  /** カラムでソートする isSortableが、trueを返す場合には利用できる */
  protected void sortIdsByColumns(ProgressTracker progRoot, final VarColumn<?,?>[] columns, final Long[] ids) {
    if (log.isTraceEnabled()) log.trace("sortIdsByColumns " + columns.length + ", " + ids.length);
    if (progRoot == null) progRoot = new ProgressTracker();
    // One progress unit goes to each column's comparator and one to the comparison count of the
    // sort itself.
    ProgressTracker progArray = progRoot.createChild(null, columns.length + 1);
    final Comparator[] comparators = new Comparator[columns.length];
    for (int i = 0; i < comparators.length; i++) {
      // Each comparator preloads its column's values for all ids, so the sort does no store reads.
      comparators[i] = columns[i].getComparator(progArray.createChild(null, 1), ids);
    }
    if (log.isTraceEnabled()) log.trace("got comparator");
    // おおよその比較回数を求める。0以下になった場合は1とする
    int count = (int)Math.round(ids.length * Math.log((double)ids.length) 
        / Math.log(2.0) - (ids.length - 1));
    // The estimate is n·log2 n − (n − 1): 1000 ids give about 9966 − 999 = 8967; one id gives 0,
    // and no ids give NaN, which rounds to 0, so both fall back to 1.
    if (count <= 0) count = 1;
    if (log.isTraceEnabled()) log.trace("ids:" + ids.length + ", count:" + count);
    
    final ProgressTracker counter = progArray.createChild(null, count);
            
    Arrays.sort(ids, new Comparator<Long>() {
      @Override
      public int compare(Long a, Long b) {
        if (log.isTraceEnabled()) log.trace("compare " + a + ", " + b);
        counter.inc();
        int r = 0;
        // The first column whose comparator reports a difference decides, negated if that column
        // is reversed; ids equal on every column return 0 and keep their order, because the object
        // sort is stable.
        for (int i = 0; i < comparators.length; i++) {
          r = comparators[i].compare(a, b);
          if (r != 0) {
            if (columns[i].isReversed()) return -r;
            return r;
          }
        }
        return r;
      }
    });
    if (log.isTraceEnabled()) log.trace("end of sort");
    progRoot.done();
  }
}
