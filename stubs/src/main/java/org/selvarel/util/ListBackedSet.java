// Stand-in for odo.core's ListBackedSet: a small Set in insertion order.
package org.selvarel.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListBackedSet<E> extends AbstractSet<E> {
  private final List<E> elements;

  public ListBackedSet(int capacity) {
    elements = new ArrayList<>(capacity);
  }

  @Override
  public boolean add(E element) {
    return !elements.contains(element) && elements.add(element);
  }

  @Override
  public Iterator<E> iterator() {
    return elements.iterator();
  }

  @Override
  public int size() {
    return elements.size();
  }
}
