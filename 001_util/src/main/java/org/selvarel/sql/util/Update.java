package org.selvarel.sql.util;

import java.util.Map;
import java.util.stream.Collectors;

import org.selvarel.sql.BaseDBStatement;
import org.selvarel.sql.util.schema.Schema;
import org.selvarel.sql.util.schema.Table;

/**
 * Update statement for the row of one instance, found by its primary key; values bound as parameters
 *
 * @param <T> type of the updated instance
 */
public class Update<T> extends BaseDBStatement {
  private final String sql;

  public Update(Schema schema, T instance) {
    Table<T> table = (Table<T>) schema.getByType(instance.getClass());
    Map<String, Object> values = table.toMap(instance);
    sql = "update " + table.getFullName() + " set "
        + values.keySet().stream().map(it -> it + " = ?").collect(Collectors.joining(", "))
        + " where " + table.getPrimarykey().whereClause();
    values.values().forEach(this::addBinding);
    table.getPrimarykey().populateStatement(instance, this);
  }

  @Override
  public String getSql() {
    return sql;
  }
}
