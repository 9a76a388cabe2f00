package com.cm55.gs.db.label;

import com.cm55.gs.db.misc.CompanyData;
import com.cm55.gs.orm.Session;

/**
 * テンプレートに与えるデータ。指定IDのレコードと、システム・会社の情報を参照できる。
 * <pre>{@code
 * ${record.fullName} ${system.date} ${company.name} ${nonpluCode}
 * }</pre>
 * NON-PLUラベルの値は、印刷する側がサブクラスで与える。
 */
public class LabelBean {

  protected final Session session;
  protected final Long id;
  protected final Object data;

  /**
   * @param session セッション
   * @param id レコードID
   * @param data 印刷する側の付加データ、無ければnull
   */
  public LabelBean(Session session, Long id, Object data) {
    this.session = session;
    this.id = id;
    this.data = data;
  }

  /** レコード */
  public Object getRecord() {
    // With no id the record is null, so ${record.x} expands to empty text.
    if (id == null) return null;
    return session.getRecord(id);
  }

  /** 付加データ */
  public Object getData() {
    return data;
  }

  /**
   * A new instance on each call, so the time is taken when the template reads it.
   */
  public SystemData getSystem() {
    return new SystemData();
  }

  public CompanyData getCompany() {
    return CompanyData.load(session);
  }

  /** NON-PLUコード */
  public String getNonpluCode() {
    // Empty unless a subclass supplies NON-PLU values.
    return "";
  }

  /** NON-PLU価格文字列 */
  public String getNonpluPriceStr() {
    return "";
  }

  /** NON-PLU数量文字列 */
  public String getNonpluQuantityStr() {
    return "";
  }
}
