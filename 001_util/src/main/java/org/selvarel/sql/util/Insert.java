package org.selvarel.sql.util;

import java.util.Collections;
import java.util.Map;

import org.selvarel.sql.BaseDBStatement;
import org.selvarel.sql.util.schema.Schema;
import org.selvarel.sql.util.schema.Table;

/**
 * Insert statement for one instance: every column of its table, values bound as parameters
 *
 * @param <T> type of the inserted instance
 */
public class Insert<T> extends BaseDBStatement {
  private final String sql;

  public Insert(Schema schema, T instance) {
    Table<T> table = (Table<T>) schema.getByType(instance.getClass());
    Map<String, Object> values = table.toMap(instance);
    sql = "insert into " + table.getFullName()
        + " (" + String.join(", ", values.keySet()) + ")"
        + " values (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
    values.values().forEach(this::addBinding);
  }

  @Override
  public String getSql() {
    return sql;
  }
}
