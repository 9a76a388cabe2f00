/*
 * Looks a part up in the ReadingDictionary given at construction, returning null when the word is
 * absent.
 */
package com.cm55.util.text.furigana;

/**
 * 辞書にある語の読みを返す変換
 */
public class DictionaryConverter {

  private final ReadingDictionary dictionary;

  public DictionaryConverter(ReadingDictionary dictionary) {
    this.dictionary = dictionary;
  }

  /** 読み。辞書に無ければnull */
  public String convert(String part) {
    return dictionary.get(part);
  }
}
