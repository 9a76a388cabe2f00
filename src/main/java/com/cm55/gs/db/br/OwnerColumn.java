/*
 * Feeds the rows of the phone query into the inherited form by storing them under originTable in
 * the shared DataCache. The nested Column then shows each row's result from that cache as text.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.model.DataCache;
import com.cm55.gs.orm.model.DataFormer;
import com.cm55.gs.orm.model.RecordSource;
import com.cm55.gs.orm.table.ColumnSpec;
import com.cm55.gs.orm.table.query.RecordQuery;

/**
 * 電話番号の表の各行の電話の持ち主({@link Recipient})を行とする表。
 * 持ち主の決め方は{@link PhoneUserResolver}と同じ。
 */
public class OwnerColumn extends PhoneUserResolver {

  /** 電話の表 */
  protected final RecordQuery<Phone> phoneQuery;

  public OwnerColumn(RecordQuery<Phone> phoneQuery) {
    super(new PhoneRows());
    this.phoneQuery = phoneQuery;
  }

  @Override
  protected void form(DataCache dataCache) {
    // 電話の表の行を、解決の元になる表の行とする
    Object[] phones = dataCache.get(phoneQuery);
    // With no phones, an empty Recipient array is stored under this former and the inherited form
    // is skipped.
    if (phones == null || phones.length == 0) {
      dataCache.put(this, new Recipient[0]);
      return;
    }
    dataCache.put(originTable, phones);
    super.form(dataCache);
  }

  /** 解決の元になる電話の行を置くためのもの */
  private static class PhoneRows extends DataFormer implements RecordSource {
    @Override
    protected void form(DataCache dataCache) {
    }
  }

  /** 持ち主を表示する列 */
  public class Column extends ColumnSpec {

    public Column(String name) {
      super(name);
    }

    @Override
    public String getCellText(int row) {
      // Before any form has run, dataCache is null, so every cell shows empty.
      Object owner = dataCache == null ? null : dataCache.getRow(OwnerColumn.this, row);
      return owner == null ? "" : owner.toString();
    }
  }
}
