/*
 * A Key maps column names to the values that identify one row. It is built by hand for lookups or
 * read from a result set row, and its equals and hashCode make it usable as a map key, as
 * MappingContext does.
 */
package org.selvarel.sql.util;

import java.sql.ResultSet;
import java.util.Map;

import lombok.NonNull;

import org.selvarel.sql.ColumnIndex;
import org.selvarel.sql.SQLWrappedException;
import org.selvarel.util.ListBackedMap;

/**
 * Key class representing primary key (or any set of keys) that identifies a row in the database
 */
public class Key extends ListBackedMap<String, Object> {

  /**
   * Column name given to single-value keys; because it is a mutable static, a change applies only
   * to keys built afterwards.
   */
  public static String DEFAULT_ID_FIELD = "id";

  public Key() {
  }

  public Key(Object value) {
    this(DEFAULT_ID_FIELD, value);
  }

  public Key(String key, Object value) {
    super(key, value);
  }

  public Key set(String column, Object value) {
    super.put(column, value);
    return this;
  }

  public static Key of(Object value) {
    return new Key(value);
  }

  public static Key of(String column, Object value) {
    return new Key(column, value);
  }

  public static Key of(String column1, Object value1, String column2, Object value2) {
    return new Key(column1, value1).set(column2, value2);
  }

  /**
   * Reads each indexed column by its result-set position and stores the value under the column's
   * name, so an index {author_id=3} takes column 3 of the current row.
   */
  public static Key createKey(ColumnIndex index, ResultSet rs) {
    Key key = new Key();
    for (Map.Entry<String, Integer> keyColumn : index.entrySet()) {
      key.put(keyColumn.getKey(), SQLWrappedException.get(() -> rs.getObject(keyColumn.getValue())));
    }
    return key;
  }

  @Override
  @NonNull
  public Object get(Object key) {
    return super.get(key);
  }

  public String[] getColumns() {
    return keySet().toArray(new String[0]);
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o);
  }

  /**
   * True only when every value is null; an empty key has no values, so it counts as null too.
   */
  public boolean isNull() {
    boolean isNull = true;
    for (Object value : values()) {
      isNull &= (value == null);
    }
    return isNull;
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  /**
   * These getters cast the stored value, so a column held as another type throws
   * ClassCastException.
   */
  public Integer getInteger(String column) {
    return (Integer) get(column);
  }

  public Long getLong(String column) {
    return (Long) get(column);
  }

  public String getString(String column) {
    return (String) get(column);
  }
}
