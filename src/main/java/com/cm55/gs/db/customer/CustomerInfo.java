/*
 * Builds read-only customer summaries by joining each customer either to a person's household
 * location or to a group's location, with phone and fax numbers taken from that location. find and
 * findArray both delegate to findMap. findMap splits long id lists into batches of at most 100,
 * queries person-linked customers first, and runs the group query only for ids still unmatched.
 * The resulting objects offer accessors that turn missing phone, fax or address parts into empty
 * text, and getDescription joins them with sex and age into one display line.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.br.Labeled;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * 顧客情報を取得する。
 * 顧客の氏名は、人物、グループ順に選択される。
 */
public class CustomerInfo implements Labeled {
  
  /** ロガー */
  private static final Logger log = LogFactory2.getLogger(CustomerInfo.class);
  
  /** グループか */
  public boolean isGroup;
  /** 顧客ID */
  public final Long id;
  /** 顧客コード */
  public final int code;
  /** 名前 */
  public final String name;
  /** ヨミ */
  public final String yomi;
  /** 電話番号 */  
  public final String phone;
  /** FAX番号 */  
  public final String fax;
  /** 郵便番号 */
  public final String zipCode;
  /** 住所1 */
  public final String address1;
  /** 住所2 */
  public final String address2;
  /** ロケーションID */
  public final Long locationId;
  
  /** 性別 */
  public final int sex;
  /** 生年月日 */
  public final EDate birthDay;

  @Override
  public String toString() {
    return name;
  }
  
  /**
   * The label used for Labeled is the reading (yomi), while toString shows the name.
   */
  @Override
  public String getLabel() {
    return yomi;
  }

  public String getPhone() {
    if (phone != null) return phone;
    else return "";
  }
  
  public String getFax() {
    if (fax != null) return fax;
    else return "";
  }
  
  /**
   * The two address parts are joined with no separator; when both are null the result is empty
   * text.
   */
  public String getAddress() {
    StringBuilder b = new StringBuilder();
    if (address1 != null) b.append(address1);
    if (address2 != null) b.append(address2);
    return b.toString();
  }
  
  public String getDescription() {
    StringBuilder buf = new StringBuilder();
    buf.append(getAddress());
    String phone = getPhone();
    
    if (phone.length() > 0) buf.append("　TEL:"+phone);
    if (sex != 0) buf.append("　"+(sex == 1?"男":"女"));
    if (birthDay != null) {
      EDate today = new EDate();
      buf.append("　"+birthDay.getAge(today)+"歳("+birthDay+")");
    }
    return buf.toString();
  }
  
  /**
   * Only findMap creates instances; group entries pass sex 0 and a null birthday, so
   * getDescription omits both for groups.
   */
  private CustomerInfo(
      boolean isGroup,
      Long id, int code, String name, String yomi, String phone, String fax,
      String zipCode, String address1, String address2,
      Long location_id,
      int sex,
      EDate birthDay
  ) {
    this.isGroup = isGroup;
    this.id = id;
    this.code = code;
    this.name = name;
    this.yomi = yomi;
    this.phone = phone;
    this.fax = fax;
    
    this.zipCode = zipCode;
    this.address1 = address1;
    this.address2 = address2;
    this.locationId = location_id;
    
    this.sex = sex;
    this.birthDay = birthDay;
  }

  /**
   * Returns null when the id matches no person or group customer, because the map then has no
   * entry for it.
   */
  public static CustomerInfo find(Session session, Long id) {
    if (log.isTraceEnabled()) log.trace("get "+id);
    Map<Long, CustomerInfo> map = findMap(session, new Long[] {id});
    return map.get(id);
  }
    
  /**
   * The result is aligned with ids by position; an unmatched id leaves null at its slot, and a
   * repeated id gets the same object at each slot.
   */
  public static CustomerInfo[] findArray(Session session, Long[] ids) {
    if (log.isTraceEnabled()) log.trace("getArray "+ids.length);
    Map<Long, CustomerInfo> map = findMap(session, ids);
    CustomerInfo[] result = new CustomerInfo[ids.length];
    for (int i = 0; i < ids.length; i++) result[i] = map.get(ids[i]);
    return result;
  }
  
  /**
   * 複数顧客情報をマップにして一括取得する。
   */
  public static Map<Long, CustomerInfo> findMap(Session session, Long[] ids) {
    if (log.isTraceEnabled()) {
      log.trace("getMap ... ");
      for (Long id:ids) log.trace("  id:"+id);
    }
    // An empty id array returns this empty map at once, without querying.
    HashMap<Long, CustomerInfo> infoMap =  new HashMap<Long, CustomerInfo>(ids.length);
    if (ids.length == 0) return infoMap;
    
    // The set removes duplicate ids and tracks ids not yet matched to a person; whatever remains
    // after the person query decides what the group query covers.
    HashSet<Long> idSet = new HashSet<Long>(Arrays.asList(ids));
    
    // 最大100個ずつ処理する。
    if (ids.length > 100) {
      for (int i = 0; i < ids.length; i+=100) {
        // For example, 250 ids become recursive calls with 100, 100 and 50 ids; each call has at
        // most 100, so it does not split again.
        int size = Math.min(ids.length - i, 100);
        Long[] temp = new Long[size];
        System.arraycopy(ids, i, temp, 0, size);
        infoMap.putAll(findMap(session, temp));
      }
      return infoMap;
    }
    
    String sql; QueryResult qr;
          
    // 個人顧客
    sql =
        "select C.f_id,P.f_id,P.psn_name,P1.phn_number,P2.phn_number,"
        +"L.loc_address1,L.loc_address2,L.f_id,P.psn_yomi,P.psn_sex,P.psn_birth_day,L.loc_zip_code,C.cst_code"
        +" from gs_customer C"
        +" left outer join br_person P on C.cst_person_id=P.f_id"  
        +" left outer join br_household H on P.psn_household_id=H.f_id"
        +" left outer join br_location L on H.hsh_location_id=L.f_id"
        +" left outer join br_phone P1 on L.loc_phone_id=P1.f_id"
        +" left outer join br_phone P2 on L.loc_fax_id=P2.f_id"
        +" where C.f_id in ([)";

    // The deduplicated ids are passed as one array parameter for the in-list marker in the SQL.
    qr = session.query(
        sql, 
        new Object[] {idSet.toArray(new Long[0])}
    );
    try {
      while (qr.next()) {
        
        Long customer_id = (Long)qr.getObject(0);
        
        Long person_id = (Long)qr.getObject(1);
        String name = qr.getString(2);
        String phone = qr.getString(3);
        String fax = qr.getString(4);
        String address1 = qr.getString(5);
        String address2 = qr.getString(6);
        Long location_id = qr.getLong(7);
        String yomi = qr.getString(8);
        int sex = qr.getInt(9);
        EDate birthDay = qr.getEDate(10);
        String zipCode = qr.getString(11);
        int code = qr.getInt(12);

        // Because of the outer joins, every existing customer id yields a row even without a
        // person. Only rows with a person become entries. Removing the id keeps a customer with a
        // person link out of the group query.
        if (person_id != null) {
          if (log.isTraceEnabled()) log.trace("got person "+customer_id+","+person_id);
          idSet.remove(customer_id);
          infoMap.put(customer_id, new CustomerInfo(false, customer_id, code, name, yomi, phone, fax, zipCode, address1, address2, location_id, sex, birthDay));
        } 
      }
    } finally {
      qr.close();
    }
    
    // グループ
    if (idSet.size() > 0) {
      sql = 
          "select C.f_id,G.f_id,G.grp_name,P1.phn_number,P2.phn_number,"
          +"L.loc_address1,L.loc_address2,L.f_id,G.grp_yomi,L.loc_zip_code,C.cst_code"
          +" from gs_customer C"
          +" left outer join br_group G on C.cst_group_id=G.f_id"
          +" left outer join br_location L on G.grp_location_id=L.f_id"
          +" left outer join br_phone P1 on L.loc_phone_id=P1.f_id"  
          +" left outer join br_phone P2 on L.loc_fax_id=P2.f_id" 
          +" where C.f_id in ([)";

      qr = session.query(sql, new Object[] {idSet.toArray(new Long[0])}
      );
      try {
        while (qr.next()) {
          Long customer_id = (Long)qr.getObject(0);
          Long group_id = (Long) qr.getObject(1);
          String name = qr.getString(2);
          String phone = qr.getString(3);
          String fax = qr.getString(4);
          String address1 = qr.getString(5);
          String address2 = qr.getString(6);
          Long location_id = qr.getLong(7);
          String yomi = qr.getString(8);
          String zipCode = qr.getString(9);
          int code = qr.getInt(10);
          // Rows without a group are skipped.
          if (group_id != null) {
            if (log.isTraceEnabled()) log.trace("got group "+customer_id+","+group_id);
            infoMap.put(customer_id, new CustomerInfo(true, customer_id, code,name, yomi, phone, fax, zipCode, address1, address2, location_id , 0, null));
          }
        }
      } finally {
        qr.close();
      }
    }
    return infoMap;
    
  }
}
