/*
 * Collects the space-separated parts of registered names into an ordered cache, where a null value
 * marks a part that still lacks a reading. buildPartsList takes a snapshot of those parts, in
 * registration order, for a subclass to resolve. convert reads whatever has been filled in.
 */
package com.cm55.util.japanese;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 名前の読みを部分（空白で区切った語）ごとに求める変換器の基底。
 * register()した名前の部分をcacheに読み未定（null）として登録し，派生クラスが読みを埋める。
 */
public class NameConverter {

  /** 部分から読みへ。読みが未定の部分はnull */
  protected final Map<String, String> cache = new LinkedHashMap<String, String>();

  /** 読みを求める部分の一覧。buildPartsList()が作る */
  protected List<String> partsList;

  /** 名前を空白で部分に分ける */
  public static String[] splitParts(String name) {
    String trimmed = name.replace('\u3000', ' ').trim();
    // Without this check, splitting an empty string would yield one empty part.
    if (trimmed.length() == 0) return new String[0];
    return trimmed.split(" +");
  }

  /** 名前の部分のうち，まだ無いものを読み未定として登録する */
  public void register(String name) {
    for (String part : splitParts(name)) {
      // Existing keys are skipped, so a filled reading is never reset to null.
      if (!cache.containsKey(part)) cache.put(part, null);
    }
  }

  /** 読み未定の部分の一覧を作る */
  protected void buildPartsList() {
    partsList = new ArrayList<String>();
    for (Map.Entry<String, String> e : cache.entrySet()) {
      if (e.getValue() == null) partsList.add(e.getKey());
    }
  }

  /** 部分の読み。未定ならnull */
  public String convert(String part) {
    return cache.get(part);
  }
}
