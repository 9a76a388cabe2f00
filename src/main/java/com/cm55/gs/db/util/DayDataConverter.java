/*
 * Turns an object into bytes for a record's byte column. Null gives null; anything else gives the
 * ObjectSerializer output. serialize and convert are plain aliases of toBytes.
 */
package com.cm55.gs.db.util;

import com.cm55.util.ObjectSerializer;

/**
 * レコードのバイト列カラムに格納するデータの変換。
 * 形式は{@link ObjectSerializer}と同じ（GZIP圧縮したJavaシリアライズ）なので、
 * 格納したデータはObjectSerializer.deserializeで読み戻せる。
 */
public class DayDataConverter {

  /** オブジェクトをバイト列に変換する。nullはnull */
  public static byte[] toBytes(Object object) {
    if (object == null) return null;
    return ObjectSerializer.serialize(object);
  }

  public static byte[] serialize(Object object) {
    return toBytes(object);
  }

  public static byte[] convert(Object object) {
    return toBytes(object);
  }
}
