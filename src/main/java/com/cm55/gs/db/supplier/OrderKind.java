/*
 * Maps the gs_supp_order_kind table. Each row holds a name of up to 50 characters and two flags:
 * whether an order of this kind prints an order sheet and whether it sends mail. OrderKindStore
 * gives typed access through the session.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 発注種類
 */
@TableMapping(tableName = "gs_supp_order_kind", keyClass = OrderKind.OrderKindStore.class, sequenceName = "sok")
public class OrderKind extends Record {

  @Column(size = 50, description = "名称")
  public String sok_name;
  
  @Column(description = "発注書を印刷する")
  public boolean sok_print;
  
  @Column(description = "メールを送信する")
  public boolean sok_mail;
  
  public static class OrderKindStore extends RecordStore<OrderKind> {
    public OrderKindStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
