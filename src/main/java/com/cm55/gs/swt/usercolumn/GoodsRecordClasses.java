/*
 * Binds the generic edit and list sources to the Goods record class and supplies a goods record
 * panel, titled for user columns, that is built on the goods list source and acts as a SizedDialog
 * value consumer.
 */
package com.cm55.gs.swt.usercolumn;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.goods.select.GoodsRecordPanel;
import com.cm55.gs.swt.usercolumn.source.EditSource;
import com.cm55.gs.swt.usercolumn.source.ListSource;

import org.eclipse.swt.widgets.Control;

/** 商品レコード関連のまとめクラス。 */
public class GoodsRecordClasses {
  
  /** 商品情報エディタ  */
  public static class GoodsEditSource extends EditSource<Goods> {
    public GoodsEditSource() {
      super(Goods.class);
    }
  }  
  
  /** 商品一覧情報エディタ */
  public static class GoodsListSource extends ListSource<Goods> {
    public GoodsListSource() {
      super(Goods.class);
    }    
  }
  
  public static class UserColumnGoodsPanel extends GoodsRecordPanel implements SizedDialog.ValueConsumer {
    public UserColumnGoodsPanel(Control parentControl) {
      super(parentControl, "ユーザ列", new GoodsListSource());
    }
  }
}
