package org.selvarel.sql.util.schema;

import java.util.function.BiConsumer;
import java.util.function.Function;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.selvarel.beans.PropertyBinding;
import org.selvarel.util.NullSafe;
import org.selvarel.util.Strings;

/**
 * Definition of a single column
 *
 * @param <T> lang object type being saved into db
 * @param <K> language type of the property
 * @param <Z> db type we convert to
 */
@EqualsAndHashCode(callSuper = true)
@ToString
public class Column<T, K, Z> extends PropertyBinding<T, K> {
  @Getter
  private final String name;
  @Getter
  private final Function<Z, K> dbToObjectConverter;
  @Getter
  private final Function<K, Z> objectToDbConverter;

  /**
   * Both converters default to unchecked casts, so database and property types must already match.
   */
  public Column(String name, BiConsumer<T, K> setter, Function<T, K> getter) {
    this(name, setter, getter, it -> (K) it, it -> (Z) it);
  }

  public Column(String name, BiConsumer<T, K> setter, Function<T, K> getter,
                Function<Z, K> dbToObjectConverter,
                Function<K, Z> objectToDbConverter
  ) {
    super(getter, setter);
    this.name = Strings.requireNotBlank(name, "you need to specify the column name");
    // Null converters fall back to the same unchecked casts.
    this.dbToObjectConverter = NullSafe.ifNullReturn(dbToObjectConverter, it -> (K) it);
    this.objectToDbConverter = NullSafe.ifNullReturn(objectToDbConverter, it -> (Z) it);
  }

  /**
   * Returns the value of this column, in a format appropriate for a jdbc driver
   * It is currently in a Language + Converter state
   * Here we move to the DB_TYPE format:  x -> K -> Z
   *
   * @param instance bean to read the property from
   * @return value suitable for ResultSet
   */
  public Z getForDB(T instance) {
    // A null property value skips the converter, so converters never receive null.
    K value = get(instance);
    return (value != null) ? getObjectToDbConverter().apply(value) : null;
  }

  /**
   * Takes a DB value and applies any necessary transformation to transform into a property suitable for a language bean.
   * We go through Z -> K -> x
   *
   * @param instance bean to write the property to
   * @param dbValue  value as read from the database
   */
  public void setFromDB(T instance, Z dbValue) {
    // Null database values are passed through as null without calling the converter.
    K value = dbValue != null ? getDbToObjectConverter().apply(dbValue) : null;
    set(instance, value);
  }

  /**
   * Columns created without a setter, as by the getter-only col factory, report false here.
   */
  public boolean isWritable() {
    return setter != null;
  }

  public boolean isReadable() {
    return getter != null;
  }

}
