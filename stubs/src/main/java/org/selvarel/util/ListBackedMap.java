// Stand-in for odo.core's ListBackedMap: a small Map in insertion order, equal and hashed as a Map.
package org.selvarel.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ListBackedMap<K, V> extends AbstractMap<K, V> {
  private final List<Map.Entry<K, V>> entries;

  public ListBackedMap() {
    this(4);
  }

  public ListBackedMap(K key, V value) {
    this(1);
    put(key, value);
  }

  public ListBackedMap(int capacity) {
    entries = new ArrayList<>(capacity);
  }

  @Override
  public V put(K key, V value) {
    for (Map.Entry<K, V> entry : entries) {
      if (Objects.equals(entry.getKey(), key)) {
        return entry.setValue(value);
      }
    }
    entries.add(new SimpleEntry<>(key, value));
    return null;
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    return new AbstractSet<>() {
      @Override
      public Iterator<Map.Entry<K, V>> iterator() {
        return entries.iterator();
      }

      @Override
      public int size() {
        return entries.size();
      }
    };
  }
}
