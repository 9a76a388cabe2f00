/*
 * Converts objects to GZIP-compressed Java serialization bytes and back again. serialize wraps any
 * IOException in a RuntimeException. deserialize returns null for null input and for each listed
 * read failure, logging that failure as a warning.
 */
package com.cm55.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ObjectSerializer {
  final private static Logger log = LogFactory2.getLogger(ObjectSerializer.class);

  /**
   * Serializableなクラスのインスタンスをバイト配列に変換する。
   *
   * @param object
   * @return
   */
  public static byte[] serialize(Object object) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = null;
    try {
      // The object stream writes into a GZIP stream over the byte buffer, and closing out in
      // finally completes the GZIP data.
      out = new ObjectOutputStream(new GZIPOutputStream(bytes));
      out.writeObject(object);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
    if (out != null) {
      try {
        out.close();
      } catch (IOException e) {
        // クローズ時の例外は無視する
      }
    }
    }
    // Read after close, so the buffer holds the complete compressed stream.
    return bytes.toByteArray();
  }

  /**
   * 配列からオブジェクトを再現する。
   */
  public static <T> T deserialize(byte[] bytes) {
    if (log.isTraceEnabled()) log.trace("bytesToObject " + bytes);
    if (bytes == null) return null;
    ObjectInputStream in = null;
    try {
      in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)));
      Object object = in.readObject();
      if (log.isTraceEnabled()) log.trace("object " + object);
      // Unchecked cast: a mismatch with T shows up as a ClassCastException where the caller
      // assigns the result, not here.
      return (T)object;
    } catch (NullPointerException e) {
      log.warn("NullPointerException:" + e);
      return null;
    } catch (InstantiationError e) {
      log.warn("InstantiationError:" + e);
      return null;
    } catch (ClassNotFoundException e) {
      log.warn("ClassNotFoundException:" + e);
      return null;
    } catch (InvalidClassException e) {
      log.warn("InvalidClassException:" + e);
      return null;
    } catch (IOException e) {
      log.warn("IOException at reading:" + e);
      return null;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          // クローズ時の例外は無視する
        }
      }
    }
  }

}
