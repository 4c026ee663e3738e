package org.selvarel.sql.util.schema;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.selvarel.sql.BaseDBStatement;
import org.selvarel.sql.ColumnIndex;
import org.selvarel.sql.SQLUtils;
import org.selvarel.sql.util.Key;

/**
 * Primary Key definition
 * todo - make sure that the column must be a the identifiers, and not needing to be extracted from the ResultSet on its own
 * todo - (ie, we match by name)
 *
 * @param <T> the type of object being stored
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class PrimaryKey<T> {
  // col list
  private Set<Column<T, ?, ?>> primaryKey;

  /**
   * Both caches are filled on first use and never reset, so every column must be added before the
   * first lookup.
   */
  private String[] primaryKeyNamesCache = null;

  // formatted where clause to be used for primary keys lookup and replacing a single row
  private String whereClauseCache = null;


  /**
   * Starts empty; unlike the other constructor, an empty key is allowed until columns are added.
   */
  public PrimaryKey() {
    primaryKey = new LinkedHashSet<>();
  }

  /**
   * Keeps the caller's set itself, so later changes to it show here.
   */
  public PrimaryKey(Set<Column<T, ?, ?>> primaryKey) {
    this.primaryKey = Objects.requireNonNull(primaryKey, "primary key cannot be null");
    if (this.primaryKey.isEmpty())
      throw new IllegalArgumentException("primary key must at least contain one column");
  }

  public PrimaryKey<T> add(Column<T, ?, ?> column) {
    primaryKey.add(Objects.requireNonNull(column, "column argument cannot be null"));
    return this;
  }

  public String[] getPrimaryKeyColumns() {
    if (primaryKeyNamesCache == null) {
      primaryKeyNamesCache = primaryKey.stream()
                                       .map(Column::getName)
                                       .collect(Collectors.toList())
                                       .toArray(new String[0]);
    }

    return primaryKeyNamesCache;
  }

  /**
   * Given the identifying columns from @see Column#name
   * builds a "composite key" from the state of a resultset
   *
   * @param columnIndex index of the columns in the result set
   * @param rs          result set positioned on the row to read
   * @return key built from the primary key columns
   */
  Key createKey(ColumnIndex columnIndex, ResultSet rs) {
    // Narrows the index to the primary key columns before reading the row.
    return Key.createKey(columnIndex.extract(getPrimaryKeyColumns()), rs);
  }

  void mapInstance(T instance, ColumnIndex columnIndex, ResultSet rs) {
    // Read-only key columns are skipped; their values are still in the key built by createKey.
    for (Column pkColumn : primaryKey) {
      if (pkColumn.isWritable())
        pkColumn.setFromDB(
            instance,
            SQLUtils.getColumn(rs, columnIndex.get(pkColumn.getName())));
    }
  }

  public int size() { return primaryKey.size();}

  // todo - rename to PARAM_BINDINGS
  Map<String, Object> toMap(T instance, Map<String, Object> targetMap) {
    // Writes each key column's converted value under its name, overwriting existing entries with
    // that name.
    for (Column<T, ?, ?> pkColumn : primaryKey) {
      Object value = pkColumn.getForDB(instance);
      targetMap.put(pkColumn.getName(), value);
    }
    return targetMap;
  }

  /**
   * Builds a formatted where clause for lookup
   *
   * @return where clause build from the primary key
   */
  public String whereClause() {
    // Names are not table-qualified, e.g. id and ver give "id = ? and ver = ?".
    if (whereClauseCache == null) {
      whereClauseCache = Arrays
          .stream(getPrimaryKeyColumns())
          .map(it -> String.join(" = ", it, "?"))
          .collect(Collectors.joining(" and "));
    }

    return whereClauseCache;
  }

  // Adds bindings for the statement using the primary key
  public void populateStatement(T instance, BaseDBStatement statement) {
    // Bindings follow primaryKey's iteration order, the same order whereClause uses for its
    // placeholders.
    primaryKey.stream()
              .map(it -> it.getForDB(instance))
              .forEach(it -> statement.addBinding(it));
  }
}
