package org.selvarel.sql.util;

import java.util.Optional;
import java.util.stream.Stream;

import org.selvarel.sql.DBStatement;

/**
 * An alternative to using raw SQL, this intermediate layer is responsible for creating the SQL that will be
 * executed. It uses the {@link org.selvarel.sql.util.schema.Table} definitions to create the actual SQL.
 * Basic operations (CRUD) are supported, or alternatively, one can execute direct SQL statements bypassing this layer
 *
 * @param <T> object type managed by this repository
 */
public interface Repository<T> {

  /**
   * Returns whatever count the template reports for the generated insert.
   */
  int create(T instance);

  int save(T instance);

  /**
   * fetchDepth is passed to the table's join builder to decide how far related tables are joined.
   */
  Optional<T> get(Key key, int fetchDepth);

  /**
   * Rows of any statement are mapped through the table definition, so its columns must fit that
   * mapping.
   */
  Stream<T> find(DBStatement statement);

  Stream<T> findAll(int fetchDepth);
}
