/*
 * Postal code book held as a TreeMap from code to candidate addresses and stored through
 * Preference. add builds it and getEntries flattens it in ascending code order. findAddresses
 * looks codes up in a copy that is loaded on first use and kept until clearCache.
 */
package com.cm55.gs.db.zip;

import com.cm55.gs.db.Preference;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 郵便番号簿。郵便番号から住所の候補を引く。Preferenceに格納される。
 * 一つの郵便番号に複数の住所がありうる。
 */
@Bean
public class ZipCodeList implements Serializable {

  private static final long serialVersionUID = 1L;

  /** 郵便番号→住所の候補 */
  public TreeMap<Integer, ArrayList<String>> zipCodeMap = new TreeMap<>();

  /** 住所を加える。同じ郵便番号が既にあればfalse（住所は候補として加える） */
  public boolean add(int zipCode, String address) {
    ArrayList<String> list = zipCodeMap.get(zipCode);
    if (list == null) {
      list = new ArrayList<>();
      zipCodeMap.put(zipCode, list);
      list.add(address);
      // true only when the code is new; later addresses for the same code return false.
      return true;
    }
    // An address already listed for the code is not added again.
    if (!list.contains(address)) list.add(address);
    return false;
  }

  public void clear() {
    zipCodeMap.clear();
  }

  /** 一覧表示の行 */
  public static class ZipEntry {
    public final int zipCode;
    public final String address;
    /** 同じ郵便番号に複数の住所がある */
    public final boolean duplicated;

    ZipEntry(int zipCode, String address, boolean duplicated) {
      this.zipCode = zipCode;
      this.address = address;
      this.duplicated = duplicated;
    }
  }

  /** すべての住所。郵便番号順 */
  public ZipEntry[] getEntries() {
    List<ZipEntry> list = new ArrayList<>();
    for (Map.Entry<Integer, ArrayList<String>> e : zipCodeMap.entrySet()) {
      // duplicated is set on every row of a code that has more than one address, so two addresses
      // under one code give two rows, both marked true.
      for (String address : e.getValue()) list.add(new ZipEntry(e.getKey(), address, e.getValue().size() > 1));
    }
    return list.toArray(new ZipEntry[0]);
  }

  /** 読み込んだ郵便番号簿 */
  private static ZipCodeList cache;

  /** 郵便番号の住所の候補。無ければnull */
  public static synchronized String[] findAddresses(Session session, int zipCode) {
    // The list is loaded on first use and then reused, so changes saved later are not seen until
    // clearCache runs; both methods synchronize on the class, so a load and a reset do not
    // interleave.
    if (cache == null) cache = Preference.getPreference(session, ZipCodeList.class, true);
    ArrayList<String> list = cache.zipCodeMap.get(zipCode);
    // Returns a new array, so callers cannot change the cached list through it.
    return list == null ? null : list.toArray(new String[0]);
  }

  /** 郵便番号簿が変更されたので、次の検索で読み直す */
  public static synchronized void clearCache() {
    cache = null;
  }
}
