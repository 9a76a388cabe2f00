/*
 * Sorts items by their reading and hangs them under a root node. Ten or fewer items go directly
 * under the root; larger sets are grouped under one node per kana row. Subclasses supply the
 * reading and the node operations.
 */
package com.cm55.gs.db.br;

import java.util.Arrays;
import java.util.Comparator;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 五十音ツリー構築
 * <P>
 * 五十音ツリーを構築する抽象クラス
 */
public abstract class YomiTreeBuilder<S, D> {

  private static final Logger log = LogFactory2.getLogger(YomiTreeBuilder.class);
  
  public static final char kanaTable[] =
    new char[] {'あ', 'か', 'さ', 'た', 'な', 'は', 'ま', 'や', 'ら', 'わ', '他'};
  
  public static final int kanaCount = kanaTable.length;

  private static final int bucketThreshold = 10;
  
  /** sources をyomiの昇順にソートしてからツリーを構築する */
  public D buildTree(S[] sources) {
    // Sorts the caller's array in place.
    Arrays.sort(sources, new Comparator<S>() {
      @Override
      public int compare(S s1, S s2) {
        return getYomi(s1).compareTo(getYomi(s2));
      }
    });
    
    D rootNode = getRoot();
    // Small inputs stay flat: 10 items all go under the root, while 11 are split into rows.
    if (sources.length <= bucketThreshold) {
      for (S source: sources) {
        addItem(rootNode, source);
      } 
      return rootNode;
    }
    
    // 各項目がどこに属するかを調べる
    int[] sourcesIndices = new int[sources.length]; 
    for (int index = 0; index < sources.length; index++) {
      String yomi = getYomi(sources[index]);
      int partIndex;
      // A null or empty reading goes to the last bucket, 他.
      if (yomi == null || yomi.length() <= 0) partIndex = kanaCount-1;
      else partIndex = kanaIndexOf(yomi.charAt(0));
      sourcesIndices[index] = partIndex;
    }
    
    // Every row node is fetched or created, even a row with no items, and items keep their sorted
    // order within each row.
    for (int partIndex = 0; partIndex < kanaCount; partIndex++) {
      D hiraNode = getOrCreateKanaNode(rootNode, kanaTable[partIndex]);
      for (int index = 0; index < sources.length; index++) {
        if (sourcesIndices[index] != partIndex) continue;
        addItem(hiraNode, sources[index]);
      }
    }
    return rootNode;
  }

  private static int kanaIndexOf(char c) {
    for (int i = 0; i < kanaCount-1; i++) {
      // Finds the row whose start is at or below c while the next row's start is above it. For
      // example, 'き' falls between 'か' and 'さ' and gives 1, while 'A', which is below 'あ', matches
      // no row and gets 10.
      if (kanaTable[i] <= c && c < kanaTable[i+1]) return i;
    }
    return kanaCount-1;
  }

  protected abstract String getYomi(S s);
  protected abstract D getRoot();
  protected abstract D getOrCreateKanaNode(D parent, char hira);
  protected abstract D addItem(D parent, S s);
}
