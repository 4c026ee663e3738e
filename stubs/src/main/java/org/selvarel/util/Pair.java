// Stand-in for odo.core's Pair.
package org.selvarel.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds two values; toMap keeps pair order, later duplicate keys overwriting.
 */
public class Pair<L, R> {
  private final L left;
  private final R right;

  private Pair(L left, R right) {
    this.left = left;
    this.right = right;
  }

  public static <L, R> Pair<L, R> cons(L left, R right) {
    return new Pair<>(left, right);
  }

  public R getRight() {
    return right;
  }

  /**
   * Left to right, in the order given.
   */
  @SafeVarargs
  public static <K, V> Map<K, V> toMap(Pair<K, V>... pairs) {
    Map<K, V> map = new LinkedHashMap<>();
    for (Pair<K, V> pair : pairs) {
      map.put(pair.left, pair.right);
    }
    return map;
  }
}
