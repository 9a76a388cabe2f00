/*
 * Maps a lendable document with a title of up to 200 characters and a number. Its store adds
 * nothing to RecordStore.
 */
package com.cm55.gs.db.document;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 貸し出す資料
 * 表gs_documentとして登録されるレコード。
 */
@TableMapping(tableName="gs_document", keyClass=Document.DocumentStore.class, description="資料", sequenceName="doc")
public class Document extends Record {

  /**
   * Starts as an empty string, so a new record holds no null title.
   */
  @Column(description="題名", size=200)
  public String doc_title = "";

  @Column(description="資料番号")
  public int doc_number;

  public static class DocumentStore extends RecordStore<Document> {
    public DocumentStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
