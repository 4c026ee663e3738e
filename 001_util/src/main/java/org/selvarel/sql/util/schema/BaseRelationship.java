package org.selvarel.sql.util.schema;

import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

import org.selvarel.beans.PropertyBinding;
import org.selvarel.util.Strings;

/**
 * Common part of the relationships: the owner's table name, the target type, the property set with
 * the target, and the column bindings, owner column to target column.
 */
@Getter
public abstract class BaseRelationship<T, K> implements Relation<T, K> {
  private final String owner;
  private final Class<K> target;
  protected final PropertyBinding<T, K> property;
  protected final Map<String, String> columnBindings;

  public BaseRelationship(String name, String owner, Class<K> target, PropertyBinding<T, K> property,
                          Map<String, String> columnBindings) {
    this.owner = owner;
    this.target = target;
    this.property = property;
    this.columnBindings = columnBindings;
  }

  @Override
  public String leftJoin(Schema schema) {
    String targetName = schema.getByType(target).getFullName();
    String ownerName = Strings.isNotBlank(schema.getName()) ? String.join(".", schema.getName(), owner) : owner;
    return "left join " + targetName + " on " + columnBindings
        .entrySet()
        .stream()
        .map(it -> ownerName + "." + it.getKey() + " = " + targetName + "." + it.getValue())
        .collect(Collectors.joining(" and "));
  }
}
