package org.selvarel.sql.util.schema;

import java.sql.ResultSet;
import java.util.Map;
import java.util.Objects;

import org.selvarel.beans.PropertyBinding;
import org.selvarel.sql.ColumnIndex;
import org.selvarel.sql.util.Key;
import org.selvarel.sql.util.MappingContext;
import org.selvarel.util.Pair;

public class OneToMany<T, K> extends BaseRelationship<T, K> {


  public OneToMany(String name, String owner, Class<K> target, PropertyBinding<T, K> setter, Pair<String, String>... columnBindings) {
    this(name, owner, target, setter, Pair.toMap(columnBindings));
  }

  public OneToMany(String name, String owner, Class<K> target, PropertyBinding<T, K> setter, Map<String, String> columnBindings) {
    super(name, owner, target, setter, columnBindings);
  }

  @Override
  public void map(ResultSet rs,
                  Schema schema,
                  MappingContext context,
                  Key ownerKey,
                  T result) {
    Table<K> targetTable = schema.getByType(getTarget());
    ColumnIndex targetIndex = context.getTableIndexMap(targetTable.getName());
    if (targetIndex == null) {
      return; // the target table is not part of the result set
    }
    ColumnIndex tableIndex = targetIndex.extract(columnBindings.values().toArray(new String[0]));
    Key foreignKey = Key.createKey(tableIndex, rs);

    // todo maybe the exception is better on the Key.isNull part
    if(foreignKey.isNull()) {
      return; // no relationship if we dont have a reference
    }

    // At most one child per row; the setter is called once for each child, on the row that first
    // maps it, while later rows still map the child's own one-to-many relations.
    boolean mapped = context.get(targetTable.getName(), targetTable.getPrimarykey().createKey(targetIndex, rs))
                            .isPresent();
    Pair<Key, K> targetInstance = targetTable.mapInstance(context, rs);

    if(targetInstance == null || mapped) return;

    boolean isSame = true;

    // Compares with ownerKey, the parent's already built key, instead of rereading owner columns
    // from the row.
    for (Map.Entry<String, String> binding : columnBindings.entrySet()) {
      isSame &= Objects.equals(ownerKey.get(binding.getKey()), foreignKey.get(binding.getValue()));
    }

    if (isSame)
      property.getSetter().accept(result, targetInstance.getRight());
    else throw new IllegalStateException(ownerKey + " didn't match " + foreignKey);
  }
}
