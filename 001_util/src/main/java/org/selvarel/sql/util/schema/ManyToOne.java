/*
 * Maps a reference from an owner row to one target object. When the target's columns are in the
 * row and its foreign key is not all null, it rebuilds the target through the shared context,
 * checks that the owner's bound columns equal the target's, and sets the property.
 */
package org.selvarel.sql.util.schema;

import java.sql.ResultSet;
import java.util.Map;
import java.util.Objects;

import org.selvarel.beans.PropertyBinding;
import org.selvarel.sql.ColumnIndex;
import org.selvarel.sql.util.Key;
import org.selvarel.sql.util.MappingContext;
import org.selvarel.util.Pair;

public class ManyToOne<T, K> extends BaseRelationship<T, K> {

  public ManyToOne(String name, String owner, Class<K> target, PropertyBinding<T, K> setter, Pair<String, String>... columnBindings) {
    this(name, owner, target, setter, Pair.toMap(columnBindings));
  }

  public ManyToOne(String name, String owner, Class<K> target, PropertyBinding<T, K> setter, Map<String, String> columnBindings) {
    super(name, owner, target, setter, columnBindings);
  }

  @Override
  public void map(ResultSet rs,
                  Schema schema,
                  MappingContext context,
                  Key ownerKey,
                  T result) {
    Table<K> targetTable = schema.getByType(getTarget());
    // Target columns come from the index under the target's name, as owner columns below use
    // getOwner; no target columns in the result set means the target was not joined.
    ColumnIndex targetIndex = context.getTableIndexMap(targetTable.getName());
    if (targetIndex == null) {
      return;
    }
    // Binding values name the target's columns and binding keys name the owner's.
    ColumnIndex tableIndex = targetIndex.extract(columnBindings.values().toArray(new String[0]));
    Key foreignKey = Key.createKey(tableIndex, rs);

    if (foreignKey.isNull()) {
      return; // no relationship if we dont have a reference
    }

    Pair<Key, K> targetInstance = targetTable.mapInstance(context, rs);

    if (targetInstance == null) return;

    // The owner's side of each binding is read from the same row, so the owner's index must be
    // present.
    ColumnIndex localIndex = context.getTableIndexMap(getOwner())
                                    .extract(columnBindings.keySet().toArray(new String[0]));
    Key localKey = Key.createKey(localIndex, rs);
    boolean isSame = true;

    // Every binding must match: binding author_id to id with author_id 7 and id 7 sets the
    // property, while 7 against 8 throws.
    for (Map.Entry<String, String> binding : columnBindings.entrySet()) {
      isSame &= Objects.equals(localKey.get(binding.getKey()), foreignKey.get(binding.getValue()));
    }

    if (isSame)
      property.getSetter()
              .accept(result, targetInstance.getRight());
    else throw new IllegalStateException(localKey + " didn't match " + foreignKey);
  }
}
