/*
 * Reorders an array in place so each position holds the target whose seed, computed by the
 * subclass's seedOf, equals the seed at that position.
 */
package com.cm55.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 各ターゲットから得られる種をもとに、ターゲット配列を並べ替える。
 */
public abstract class SeedMapper<S,T> {
  
  /**
   * 指定されたseedsの順に従って、targetsの順序を変更する
   * <ul>
   * <li>たとえば、seedsが"a","b","c"、targetsが"c","b","a"の順序であるなら"a","b","c"の順となるように変更する
   * </ul>
   */
  public void reorder(S[] seeds, T[] targets) {
    // Example: seeds [1, 2] with targets whose seeds are 2 and 1 swaps the targets. A seed with no
    // matching target leaves null, and targets sharing a seed keep only the last one.
    assert seeds.length == targets.length;
    Map<S,T> map = new HashMap<S,T>();
    
    // 先にMapに全エントリを詰める
    for (T target: targets) {
      S seed = seedOf(target);
      map.put(seed, target);
    }
    
    // seedsの順でtargetsをセットしなおす
    for (int i = 0; i < targets.length; i++) {
      targets[i] = map.get(seeds[i]);
    }
  }
  
  /**
   * 指定されたtargetに関連する種を返す
   */
  protected abstract S seedOf(T object);
  
  public static abstract class LongKeyed<T> extends SeedMapper<Long,T> {}
  
  public static abstract class IntKeyed<T> extends SeedMapper<Integer,T> {}
  
}
