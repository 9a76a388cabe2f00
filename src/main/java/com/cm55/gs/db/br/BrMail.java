/*
 * Defines the mail address record and its store, which keeps the tetragram rows in BrMailIndex in
 * step with each address. Before a save the store deletes and rebuilds the index rows for the
 * record, and before a delete it removes them, so a mail's index rows are replaced as a whole. The
 * store also copies or deletes a mail by id.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * メールアドレスを表すデータ項目。
 */
@TableMapping(tableName = "br_mail",
  keyClass = BrMail.BrMailStore.class,
  description="メールアドレスを表すデータ",
  sequenceName="mal"
)
public class BrMail extends Record {

  @Column(size=50, description="メールアドレス")
  public String mal_address;
  
  /**
   * メールアドレスを連続する文字の集合(tetragram)に分割する際の文字数。
   */
  public static final int TETRAGRAM_LENGTH = 4;
  
  public static class BrMailStore extends TrackedRecordHandler<BrMail> {

    public BrMailStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    @Override
    protected void onBeforeSave(BrMail rec) {
      // 挿入、更新の際にはBrMailIndexを更新
      BrMailIndex.BrMailIndexStore indexStore = getSession().getStore(BrMailIndex.class);
      indexStore.updateForRecord(rec);
    }

    @Override
    protected void onBeforeDelete(BrMail rec) {
      // メールアドレスが削除される際にはBrMailIndexを削除
      BrMailIndex.BrMailIndexStore indexStore = getSession().getStore(BrMailIndex.class);
      indexStore.deleteForRecord(rec);
    }

    /**
     * Copies only the address into a new record and writes it. Returns the new record's f_id, or
     * null when no mail has the given id.
     */
    public Long duplicateMail(Long mail_id) {
      BrMail src = findRecord(mail_id);
      if (src == null) return null;
      
      BrMail dst = newRecord();
      dst.mal_address = src.mal_address;
      dst.write(null);
      return dst.f_id;
    }
    
    /**
     * Does nothing when no mail has the given id.
     */
    public void deleteMail(Long mail_id) {
      BrMail mail = findRecord(mail_id);
      if (mail == null) return;
      mail.deleteRecord(null);
    }

  }
  
  @Override
  public String toString() {
    return mal_address;
  }
}
