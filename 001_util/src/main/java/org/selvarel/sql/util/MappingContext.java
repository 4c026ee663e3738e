/*
 * Holds the instances already rebuilt during one mapping pass, grouped by table name and keyed by
 * primary key, together with a ColumnIndex per table that gives where that table's columns sit in
 * the result set. Callers register instances through set, which hands back any instance already
 * stored under the same key, so rows repeating a parent reuse one object.
 */
package org.selvarel.sql.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.selvarel.sql.ColumnIndex;
import org.selvarel.sql.SQLSupplier;
import org.selvarel.sql.SQLWrappedException;
import org.selvarel.util.Pair;

/**
 * A context used during the mapping phase when multiple entities have to be rebuilt
 * It keeps track of both the instances, but also their "table of origin". Primary key columns are used as identifiers
 *
 */
public class MappingContext {

  /**
   * Table name to primary key to instance, with insertion order kept by LinkedHashMap at both
   * levels.
   */
  private final Map<String, Map<Key, MappedInstance<Object>>> context;
  private final Map<String, ColumnIndex> indexMap;

  public MappingContext(Map<String, ColumnIndex> indexMap) {
    this.indexMap = Objects.requireNonNull(indexMap, "index map");
    context = new LinkedHashMap<>();
  }

  public <T> T set(String table, Key key, T instance) {
    return set(table, key, () -> instance);
  }

  /**
   * The supplier runs only when no instance is stored for the key yet; otherwise it is never
   * called and the earlier instance is returned, so the first mapping of a key wins.
   */
  public <T> T set(String table, Key key, SQLSupplier<T> instance) {
    Object result;
    synchronized (context) {
      Map<Key, MappedInstance<Object>> tableInstances = context.computeIfAbsent(table, k -> new LinkedHashMap<>());
      result = tableInstances.computeIfAbsent(key, k -> new MappedInstance<>(SQLWrappedException.get(instance), key))
                             .getInstance();
    }
    return (T) result;
  }

  /**
   * Adds an empty entry for an unknown table, and collects into a set, so insertion order is not
   * kept in the result.
   */
  public <T> Collection<T> get(String table) {
    return context.computeIfAbsent(table, k -> new LinkedHashMap<>())
                  .values()
                  .stream()
                  .map(it -> (T) it.getInstance())
                  .collect(Collectors.toSet());
  }

  public <T> Collection<Pair<Key, MappedInstance<T>>> getInstances(String table) {
    return context.computeIfAbsent(table, k -> new LinkedHashMap<>()).entrySet()
                  .stream()
                  .map(it -> Pair.cons(it.getKey(), (MappedInstance<T>) it.getValue()))
                  .collect(Collectors.toSet());
  }


  /**
   * Unlike get(table), an unknown table leaves the context unchanged here.
   */
  public <T> Optional<T> get(String table, Key key) {
    Map<Key, MappedInstance<Object>> tableInstances = context.get(table);
    if (tableInstances != null) {
      return Optional.ofNullable(tableInstances.get(key)).map(it -> (T) it.getInstance());
    }
    return Optional.empty();
  }

  public <T> Optional<MappedInstance<T>> getInstance(String table, Key key) {
    Map<Key, MappedInstance<Object>> tableInstances = context.get(table);
    if (tableInstances != null) {
      return Optional.ofNullable((MappedInstance<T>) tableInstances.get(key));
    }
    return Optional.empty();
  }

  public MappingContext setReference(String table, String id, Key pk, Key foreignKey) {
    getInstance(table, pk).ifPresent(
        it -> {
        });

    return this;
  }

  /**
   * Null when the result set holds no columns of that table, which relationship mappers use to
   * skip a target that was not joined.
   */
  public ColumnIndex getTableIndexMap(String table) {
    return getIndexMap().get(table);
  }

  public Map<String, Map<Key, MappedInstance<Object>>> getContext() {
    return context;
  }

  public Map<String, ColumnIndex> getIndexMap() {
    return indexMap;
  }


}
