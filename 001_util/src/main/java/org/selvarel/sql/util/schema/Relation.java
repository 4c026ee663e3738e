package org.selvarel.sql.util.schema;

import java.sql.ResultSet;

import org.selvarel.sql.util.Key;
import org.selvarel.sql.util.MappingContext;

/**
 * A relationship from the rows of one table to the rows of another
 *
 * @param <T> owner type
 * @param <K> target type
 */
public interface Relation<T, K> {

  /**
   * Maps the target from the row rs sits on and attaches it to result, the owner keyed by ownerKey.
   */
  void map(ResultSet rs, Schema schema, MappingContext context, Key ownerKey, T result);

  String leftJoin(Schema schema);

  Class<K> getTarget();
}
