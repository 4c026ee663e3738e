// Stand-in for odo.core's PropertyBinding: a bean property as a getter and a setter, either may be null.
package org.selvarel.beans;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class PropertyBinding<T, K> {
  protected final Function<T, K> getter;
  protected final BiConsumer<T, K> setter;

  public PropertyBinding(Function<T, K> getter, BiConsumer<T, K> setter) {
    this.getter = getter;
    this.setter = setter;
  }

  /**
   * Null where there is no getter.
   */
  public K get(T instance) {
    return getter != null ? getter.apply(instance) : null;
  }

  public void set(T instance, K value) {
    setter.accept(instance, value);
  }

  public BiConsumer<T, K> getSetter() {
    return setter;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PropertyBinding<?, ?> other = (PropertyBinding<?, ?>) o;
    return Objects.equals(getter, other.getter) && Objects.equals(setter, other.setter);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getter, setter);
  }
}
