package org.selvarel.sql.util;

import org.selvarel.util.Assertions;

/**
 * Container class to keep a mapped instance + its primary key
 *
 * @param <T> type of the mapped instance
 */
public class MappedInstance<T> {
  private T instance;
  private Key primaryKey;

  /**
   * Both parts are required; the key lets a context find an instance it has already built.
   */
  public MappedInstance(T instance, Key primaryKey) {
    this.instance = Assertions.notNull(instance, "instance");
    this.primaryKey = Assertions.notNull(primaryKey, "primaryKey");
  }

  @Override
  public String toString() {
    // Only the instance is printed, not the key.
    return "MappedInstance{" +
        instance +
        "}";
  }

  public T getInstance() {
    return instance;
  }

  public Key getPrimaryKey() {
    return primaryKey;
  }
}
