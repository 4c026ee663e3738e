package org.selvarel.sql.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.selvarel.sql.DBStatement;
import org.selvarel.sql.SQLStatement;
import org.selvarel.sql.SQLTemplate;
import org.selvarel.sql.SQLUtils;
import org.selvarel.sql.util.schema.Schema;
import org.selvarel.sql.util.schema.Table;
import org.selvarel.util.Assertions;

/**
 * Default implementation of the {@link Repository} interface
 * This class relies on the {@link SQLTemplate} to actually execute the statements
 * All SQL is generated under the hood, and this class is what implement normal operations
 *
 * @param <T> object type managed by this repository
 */
public abstract class DefaultRepository<T> implements Repository<T> {

  /**
   * Resolved in the constructor, and again from the new schema by setSchema.
   */
  private Table<T> defn;
  private Class<T> type;
  private Schema schema;
  private SQLTemplate sqlTemplate;

  public DefaultRepository(Class<T> type,
                           Schema schema,
                           SQLTemplate sqlTemplate) {
    this.type = Assertions.notNull(type, "type");
    this.schema = Assertions.notNull(schema, "schema");
    this.sqlTemplate = Assertions.notNull(sqlTemplate, "sqlTemplate");

    // Fails at construction when the type has no table, so every later method can use defn
    // directly.
    this.defn = schema.<T>getDefn(type)
        .orElseThrow(() -> new IllegalStateException("no definition for "
            + this.type
            + " is registered in the schema"));
  }

  @Override
  public int create(T instance) {
    Insert<T> insert = new Insert<T>(schema, Objects.requireNonNull(instance, "instance cannot be null"));
    return sqlTemplate.execute(insert);
  }

  @Override
  public int save(T instance) {
    Update<T> update = new Update<T>(schema, Objects.requireNonNull(instance, "instance cannot be null"));
    return sqlTemplate.execute(update);
  }

  @Override
  public Optional<T> get(Key key, int fetchDepth) {
    String instanceSQL = defn.buildJoin(fetchDepth);

    // One equality per key column, qualified by the table's full name, e.g. id and ver give "<full
    // name>.id = ? and <full name>.ver = ?".
    String pkClause = key
        .keySet()
        .stream()
        .map(o -> String.join(" = ", String.join(".", defn.getFullName(), o), "?"))
        .collect(Collectors.joining(" and "));
    String sqlStmt = String.join("\nwhere ", instanceSQL, pkClause);
    SQLStatement stmt = SQLStatement.sql(sqlStmt);
    // Binding relies on values() iterating in the same order as keySet() above, so each ? receives
    // its own column's value.
    for (Object value : key.values()) {
      stmt.bind(value);
    }
    // Every matching row is mapped, so later rows add their children; only the first object is kept.
    return find(stmt).findFirst();
  }

  @Override
  public Stream<T> findAll(int fetchDepth) {
    String instanceSQL = defn.buildJoin(fetchDepth);
    SQLStatement stmt = SQLStatement.sql(instanceSQL);
    return find(stmt);
  }

  /**
   * One MappingContext is shared by every row of this stream.
   */
  @Override
  public Stream<T> find(DBStatement statement) {

    // the mapping context is built lazily from the first row's result set metadata
    AtomicReference<MappingContext> ctx = new AtomicReference<>();
    // A row per joined child maps its parent again: each object is given once.
    Set<T> mapped = Collections.newSetFromMap(new IdentityHashMap<>());

    return sqlTemplate.stream(statement, rs -> {
      // The column index is built from the first row only and reused, so all rows must share one
      // column layout.
      if (ctx.get() == null) ctx.set(new MappingContext(SQLUtils.getIndex(statement.getSql(), rs)));
      // getRight is the mapped object; its key on the left is dropped.
      return defn.mapInstance(ctx.get(), rs).getRight();
    }).filter(mapped::add);
  }

  public Class<T> getType() {
    return type;
  }

  public Schema getSchema() {
    return schema;
  }

  public void setSchema(Schema schema) {
    this.schema = schema;
    this.defn = schema.<T>getDefn(type)
        .orElseThrow(() -> new IllegalStateException("no definition for " + type + " is registered in the schema"));
  }

  public SQLTemplate getSqlTemplate() {
    return sqlTemplate;
  }

  public void setSqlTemplate(SQLTemplate sqlTemplate) {
    this.sqlTemplate = sqlTemplate;
  }
}
