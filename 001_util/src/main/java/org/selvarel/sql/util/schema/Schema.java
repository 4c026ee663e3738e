package org.selvarel.sql.util.schema;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * A set of table definitions, one per mapped type. A blank name leaves the tables unqualified.
 */
public class Schema {
  private final String name;
  private final Map<Class<?>, Table<?>> tables = new LinkedHashMap<>();

  public Schema() {
    this(null);
  }

  public Schema(String name) {
    this.name = name;
  }

  /**
   * Builds the table, gives it this schema and registers it under its type.
   */
  public <T> void add(TableBuilder<T> builder) {
    Table<T> table = builder.build();
    table.setSchema(this);
    tables.put(table.getType(), table);
  }

  public <T> Optional<Table<T>> getDefn(Class<T> type) {
    return Optional.ofNullable((Table<T>) tables.get(type));
  }

  public <K> Table<K> getByType(Class<K> type) {
    return getDefn(type).orElseThrow(() -> new IllegalArgumentException("no table for " + type + " in the schema"));
  }

  public String getName() {
    return name;
  }
}
