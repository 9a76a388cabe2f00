/*
 * Stores one row for each distinct four-character window of each mail's normalized address, and
 * uses those rows to find mails whose address contains a search string. Normalizing converts
 * full-width to half-width and lowercases, then each window is packed into an int. A search breaks
 * the query up the same way and returns the mails that hold every one of its windows. Strings
 * under four characters give no windows, so such addresses get no rows and such queries match
 * nothing.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.RecordBase;
import com.cm55.gs.orm.RecordTable;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.japanese.HankakuConverter;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@TableMapping(tableName = "br_mail_index", keyClass = BrMailIndex.BrMailIndexStore.class,
  primaryKeys = "0:mli_tetragram,mli_mail_id",
  sequenceName = "mli"
)
/**
 * メールアドレスをtetragram(４文字ずつ)のインデックスに分割したもの
 */
public class BrMailIndex extends RecordBase {

  private static final Log log = LogFactory.getLog(BrMailIndex.class);
  
  @Column(description="メールアドレスの４文字分を表すtetragram")
  public int mli_tetragram;
  
  @Column(referenceTo=BrMail.class, description="br_mailテーブルのf_id")
  public Long mli_mail_id;
  
  public static class BrMailIndexStore extends RecordTable<BrMailIndex> {

    public BrMailIndexStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /**
     * すべてのBrMailIndexを再構築する。
     */
    public void rebuildAll() {
      // Bulk update mode is opened on the mail mapping and closed after the final commit. The
      // table is emptied and committed before it is rebuilt from all mails.
      BrMail.BrMailStore mailStore = session.getStore(BrMail.class);
      EntityMapping mapping = mailStore.getMapping();
      mapping.beginBulkUpdate(session);

      session.execute("delete from br_mail_index");
      session.commit();
      
      BrMail[] recs = mailStore.getAllRecords(null);
      int counter = 0;
      for (BrMail rec: recs) {
        buildForRecord(rec);
        if (log.isTraceEnabled())
          log.trace("rebuilding BrMailIndex "+(counter)+"/"+recs.length);
        counter++;
      }
      session.commit();
      mapping.endBulkUpdate(session);
    }

    /** 指定されたメールに関連するインデックスのレコードを削除する */
    public void deleteForRecord(BrMail rec) {
      if (log.isTraceEnabled()) log.trace("deleteForRecord "+rec.f_id);
      getSession().execute("delete from br_mail_index where mli_mail_id="+rec.f_id);
    }
    
    /**
     * Deletes first so that windows of a previous address do not survive a change of address.
     */
    public void updateForRecord(BrMail rec) {
      deleteForRecord(rec);
      buildForRecord(rec);
    }
    
    /** 指定されたメールに関連するインデックスのレコードを構築する */
    public void buildForRecord(BrMail rec) {
      if (log.isTraceEnabled()) log.trace("buildForRecord "+rec.f_id);

      Set<Integer> set = tetragramsOf(rec.mal_address);
      // ４文字未満であればnull
      if (set == null) return;

      for (int tetragram: set) {
        BrMailIndex index = newRecord();
        index.mli_tetragram = tetragram;
        index.mli_mail_id = rec.f_id;
        index.insert(null);
      }
    }
    
    /**
     * Counts the mail's index rows. A mail whose address is under four characters has none, so it
     * reports false.
     */
    public boolean existsForMail(Long mail_id) {
      QueryResult qr = getSession().query("select count(*) from br_mail_index where mli_mail_id="+mail_id);
      try {
        qr.next();
        return qr.getInt(0) > 0;
      } finally {
        qr.close();
      }
    }
    
    public int countMatches(String number) {
      return 0;
    }
    
    public Set<Long> searchMailIds(String number) {
      if (log.isTraceEnabled()) log.trace("searchTarget ["+number+"]");
      
      Set<Integer> set = tetragramsOf(number);
      if (log.isTraceEnabled()) {
        if (set == null) log.trace("set null");
        else log.trace("set "+set);
      }
      // tetragramのセットが作れなければ空
      if (set == null) return new HashSet<>();
      
      // Keeps only mails that hold as many distinct matching windows as the query has. For "abcde"
      // the set is {abcd, bcde}, so "xabcdey" matches. Holding every window does not prove the
      // query occurs in one piece: "abcd-bcde" also matches.
      QueryResult qr = getSession().query(
        "select mli_mail_id from br_mail_index where "
          +"mli_tetragram in ([)"
          +" group by mli_mail_id"
          +" having count(distinct mli_tetragram) ="+set.size()
        , new Object[]{set.toArray()}
      );
      try {
        Set<Long> result = new HashSet<>();
        while (qr.next()) {
          result.add((Long)qr.getObject(0));
        }
        return result;
      } finally {
        qr.close();
      }
    }
    
    /**
     * Slides a four-char window over the normalized text and packs each window into one int, with
     * the first char in the top byte. "abcd" gives 0x61626364, "abcdef" gives three values, and
     * repeated windows collapse in the set. Chars above 0xFF overlap neighbouring bytes, and int
     * arithmetic wraps a first char of 0x80 or more to a negative value.
     */
    protected Set<Integer> tetragramsOf(String address) {
      
      String s = normalizeAddress(address);
      // ４文字に満たない場合は空セットを作らずnullを返す。
      if (s.length() < BrMail.TETRAGRAM_LENGTH) return null;

      char[] chars = s.toCharArray();
      
      Set<Integer> set = new HashSet<>();
      for (int i = 0; i < chars.length-BrMail.TETRAGRAM_LENGTH+1; i++) {
        int value = 0;
        value += chars[i+0] * 0x1000000;
        value += chars[i+1] * 0x0010000;
        value += chars[i+2] * 0x0000100;
        value += chars[i+3];
        set.add(value);
      }
      return set;
    }

    protected String normalizeAddress(String s) {
      // 全角->半角
      s = HankakuConverter.convert(s);
      // 小文字に
      s = s.toLowerCase();
      return s;
    }
    
  }
}
