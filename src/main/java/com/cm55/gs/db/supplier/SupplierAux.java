/*
 * Keeps arbitrary per-supplier blobs in gs_supp_aux, one row per supplier and AuxKind, with that
 * pair as the primary key. The kind is stored as its enum ordinal. SupplierAuxStore reads raw
 * bytes or a deserialized object, creating a fresh instance when nothing is stored. It writes raw
 * bytes or a serialized object and deletes the row when given null bytes.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ObjectSerializer;

/**
 * 仕入先に付属する任意の情報を格納する
 */
@TableMapping(tableName = "gs_supp_aux", description = "仕入先に関する任意の情報", sequenceName = "sau", keyClass = SupplierAux.SupplierAuxStore.class,
    primaryKeys = "0:sau_supplier_id,sau_kind")
public class SupplierAux extends Record {
  
  /**
   * Stored by ordinal in sau_kind, so new constants must be appended; NONE takes ordinal 0.
   */
  public static enum AuxKind {
    
    NONE,
    
    GOODS_IMP_TEMPL,  // 商品登録カスタムテンプレート
    
    BARGAIN_IMP_TEMPL, // 安値登録カスタムテンプレート
    
    BUYING_IMP_TEMPL, // 仕入登録カスタムテンプレート
    
    EDLP_IMP_TEMPL, // EDLP登録カスタムテンプレート
    
    GOODS_IMP_EXP_TEMPL, // 商品インポート帳票カスタムテンプレート
    
    ORDER_IMP_TEMPL, // 発注カスタムテンプレート
    ;
  }
  
  @Column(description = "仕入先ID")
  public Long sau_supplier_id;
  
  @Column(description = "付帯情報種類")
  public int sau_kind;
  
  @Column(description = "付帯情報", nullable=true)
  public byte[] sau_bytes;
  
  public static class SupplierAuxStore extends RecordStore<SupplierAux> {
    public SupplierAuxStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    public byte[] getBytes(Long supplierId, AuxKind kind) {
      SupplierAux rec = getRecordWhere("sau_supplier_id="+supplierId+" and sau_kind="+kind.ordinal());
      if (rec == null) return null;
      return rec.sau_bytes;
    }
    

    /**
     * Deserializes the stored bytes. When that gives null, it builds a new instance through the
     * no-arg constructor and wraps any reflection failure in a RuntimeException. The new instance
     * is not saved.
     */
    public <T> T getOrCreate(Long supplierId, AuxKind kind, Class<T> clazz) {
      T result = ObjectSerializer.deserialize(getBytes(supplierId, kind));
      if (result == null) {
        try {result = clazz.newInstance();} catch (Exception ex) {throw new RuntimeException(ex);}
      }
      return result;
    }
    
    /**
     * Upserts by supplier and kind. Null bytes delete an existing row and do nothing otherwise.
     * Non-null bytes update the existing row or create one with the key fields set.
     */
    public void setBytes(Long supplierId, AuxKind kind, byte [] bytes) {
      
      SupplierAux rec = getRecordWhere("sau_supplier_id="+supplierId+" and sau_kind="+kind.ordinal());
      if (bytes==null) {
        if (rec!=null) rec.deleteRecord(null);
        return;
      }
      if (rec==null) {        
        rec = newRecord();
        rec.sau_supplier_id = supplierId;
        rec.sau_kind = kind.ordinal();
      }
      rec.sau_bytes = bytes;
      rec.write(null);
    }
    
    public void setObject(Long supplierId, AuxKind kind, Object o) {
      setBytes(supplierId, kind, new DayDataConverter().serialize(o));
    }
    
  }
}
