/*
 * Maps a br_phone row holding a single number string. PhoneStore keeps PhoneIndex in step through
 * its hooks: onBeforeSave rebuilds the index entries for the record, and onBeforeDelete removes
 * them. copyPhone and deleteWithAttr work by id; for an id with no record, copyPhone returns null
 * and deleteWithAttr does nothing.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.db.br.PhoneIndex.PhoneIndexStore;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 電話を表すレコード
 */
@TableMapping(
  tableName="br_phone", 
  keyClass=Phone.PhoneStore.class, 
  sequenceName="phn",
  description="電話番号・FAX番号・携帯電話番号を表すデータ。"
)
public class Phone extends Record {
  
  @Override
  public String toString() {
    return phn_number;
  }
  
  public static class PhoneStore extends TrackedRecordHandler<Phone> {
    
    public PhoneStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    @Override
    protected void onBeforeSave(Phone rec) {
      if (log.isTraceEnabled()) log.trace("buildForRecord "+rec);
      // インデクスストアを取得
      PhoneIndexStore indexStore = getSession().getStore(PhoneIndex.class);
      // インデックスを更新
      indexStore.rebuildForRecord(rec);
    }

    @Override
    protected void onBeforeDelete(Phone rec) {
      if (log.isTraceEnabled()) log.trace("deleteForRecord "+rec);
      // インデクスストアを取得
      PhoneIndexStore indexStore = getSession().getStore(PhoneIndex.class);
      // インデックスを削除
      indexStore.deleteForRecord(rec);
    }

    /**
     * 電話番号をコピーする。
     */
    public Long copyPhone(Long phone_id) {
      Phone src = findRecord(phone_id);
      if (src == null) return null;
      // Only phn_number is copied into a new record; the copy's f_id is returned after the write.
      Phone dst=newRecord();
      dst.phn_number = src.phn_number;
      dst.write(null);
      return dst.f_id;
    }
    
    /**
     * 存在するなら削除する
     */
    public void deleteWithAttr(Long phone_id) {
      if (log.isTraceEnabled()) log.trace("deleteWithAttr "+phone_id);
      Phone phone=findRecord(phone_id);
      // An id with no record is ignored rather than treated as an error.
      if (phone==null) return;
      phone.deleteRecord(null);
    }
    
  }
  
  private static final Log log = LogFactory.getLog(Phone.class);

  /**
   * 電話番号等のタイプのコード
   */
  public static final int TYPE_CODE = 4;

  /**
   * 電話番号・FAX番号・携帯電話番号文字列
   */
  @Column(size=20, description="電話番号・FAX番号・携帯電話番号")
  public String phn_number;
  
}
