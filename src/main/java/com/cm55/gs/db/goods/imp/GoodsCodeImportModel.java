/*
 * Builds the goods-code check import from a template. Rows are checked against existing goods by
 * whichever identifying columns the template maps. validateTemplate rejects a missing template, a
 * template with none of the goods code, JAN code or supplier item code columns, and a template
 * without a name column. Each row's setup then builds a checker list from those identifying
 * columns, using the model's session and supplier.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.goods.imp.checker.CheckerList;
import com.cm55.gs.db.goods.imp.checker.GoodsCodeChecker;
import com.cm55.gs.db.goods.imp.checker.JanCodeChecker;
import com.cm55.gs.db.goods.imp.checker.SuppCodeChecker;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class GoodsCodeImportModel extends CodeCheckImportModel<GoodsCodeImportModel.GoodsCodeImportRow> {

  private static final Logger log = LogFactory2.getLogger(GoodsCodeImportModel.class);

  @Override
  public String validateTemplate() {    
    // Checked first, because every later check calls methods on the template.
    if (template == null) return "読込設定がありません";
    if ((template.lacksFunc(GoodsColumnFunc.Code.class)) &&
        (template.lacksFunc(GoodsColumnFunc.JanCode.class)) &&
        (template.lacksFunc(GoodsColumnFunc.SuppCode.class))) {
      return "商品コード、JANコード、仕入先品番のいずれかの指定が必要です";
    }

    // A template with identifying columns but no name column is still rejected.
    if (template.lacksFunc(GoodsColumnFunc.Name.class))
      return "少なくとも商品名は指定してください";
    return null;
  }
  @Override
  public GoodsCodeImportRow[] newRowArray(int rowSize) {
    return new GoodsCodeImportRow[rowSize];
  }
  @Override
  public GoodsCodeImportRow newRow(int size) {
    return new GoodsCodeImportRow(this, size);
  }
  
  public static class GoodsCodeImportRow  extends CodeCheckImportModel.CheckRow<GoodsCodeImportModel> {

    public GoodsCodeImportRow(GoodsCodeImportModel model, int size) {
      super(model, size);    
    }
    
    /**
     * Replaces the checker list on every call and adds one checker per identifying column present,
     * in the order goods code, JAN code, supplier item code. Only the supplier item code checker
     * receives the model's supplier. Each checker is given this row's string for its column, which
     * may be null when the cell is empty.
     */
    @Override
    protected void setup() {
      ImportTemplate template = model.getTemplate();
      Supplier supplier = model.supplier;
      Session session = model.getSession();
      
      checkers = new CheckerList();
      
      // 商品コード
      if (template.hasFunc(GoodsColumnFunc.Code.class)) checkers.add(new GoodsCodeChecker(session, getString(GoodsColumnFunc.Code.class)));
      
      // JANコード
      if (template.hasFunc(GoodsColumnFunc.JanCode.class)) checkers.add(new JanCodeChecker(session, getString(GoodsColumnFunc.JanCode.class)));

      // 仕入先品番
      if (template.hasFunc(GoodsColumnFunc.SuppCode.class)) checkers.add(new SuppCodeChecker(session, supplier, getString(GoodsColumnFunc.SuppCode.class)));
    }
    
  }

  
}
