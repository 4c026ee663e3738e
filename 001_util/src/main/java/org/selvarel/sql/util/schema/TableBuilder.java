/*
 * Collects a table's name, type, constructor, key columns, columns and relations through chained
 * calls, and build copies them into a new Table. Columns keep insertion order, and a later column
 * with the same name replaces an earlier one. Each relation is created with a fresh random UUID
 * string as its first argument.
 */
package org.selvarel.sql.util.schema;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.selvarel.beans.PropertyBinding;
import org.selvarel.sql.util.Key;
import org.selvarel.util.ListBackedSet;
import org.selvarel.util.Pair;
import org.selvarel.util.Strings;

public class TableBuilder<T> {
    private String name;
    /**
     * Null until the first relation is added; build then skips relations entirely.
     */
    private Set<Relation> relationships;
    private Map<String, Column> columns;
    private Set<Column<T, ?, ?>> primaryKey;
    private Function<Key, T> constructor;
    private Class<T> type;

    public static <K> TableBuilder<K> table(String name, Class<K> type) {
        TableBuilder<K> mapping = new TableBuilder<>();
        mapping.name = Strings.requireNotBlank(name, "name is required");
        mapping.type = Objects.requireNonNull(type, "type is required");
        return mapping;
    }

    public TableBuilder<T> constructor(Function<Key, T> constructor) {
        this.constructor = constructor;
        return this;
    }

    /**
     * A key column added by name goes only into the key set and not into the column map, so Table
     * reaches it through the primary key rather than its columns.
     */
    public <K> TableBuilder<T> primaryKey(String name, Function<T, K> getter, BiConsumer<T, K> setter) {
        this.getPrimaryKey().add(new Column<>(name, setter, getter));
        return this;
    }

    public <K> TableBuilder<T> primaryKey(String name, Function<T, K> getter) {
        return primaryKey(name, getter, null);
    }

    /**
     * Columns passed here go into both the key set and the column map; collecting them into a set
     * drops equal columns and does not keep argument order.
     */
    @SafeVarargs
    public final TableBuilder<T> primaryKey(Column<T, ?, ?>... columns) {
        Set<Column<T, ?, ?>> columnSet = Arrays.stream(columns).collect(Collectors.toSet());
        getPrimaryKey().addAll(columnSet);
        columnSet.forEach(this::column);
        return this;
    }

    public Set<Column<T, ?, ?>> getPrimaryKey() {
        if (this.primaryKey == null) {
            // Created with a capacity of 1, as most keys have a single column.
            this.primaryKey = new ListBackedSet<>(1);
        }
        return primaryKey;
    }

    public <K, Z> TableBuilder<T> column(Column<T, K, Z> colDef) {
        initColumns();
        columns.put(colDef.getName(), colDef);
        return this;
    }

    private void initColumns() {
        if (columns == null) {
            columns = new LinkedHashMap<>();
        }
    }

    public <K> TableBuilder<T> column(String columnName, Function<T, K> getter, BiConsumer<T, K> setter) {
        initColumns();
        columns.put(columnName, new Column<>(columnName, setter, getter));
        return this;
    }


    /**
     * The two converters turn a database value into the property type and back, for columns whose
     * stored form differs from the object field.
     */
    public <K, Z> TableBuilder<T> column(String columnName, Function<T, K> getter, BiConsumer<T, K> setter, Function<Z, K> dbToObjectConverter, Function<K, Z> objectToDbConverter) {
        initColumns();
        columns.put(columnName, new Column<>(columnName, setter, getter, dbToObjectConverter, objectToDbConverter));
        return this;
    }

    /**
     * Takes a getter only and passes null as the setter.
     */
    public <K> TableBuilder<T> column(String columnName, Function<T, K> getter) {
        initColumns();
        columns.put(columnName, new Column<>(columnName, null, getter));
        return this;
    }


    @SafeVarargs
    public final <K> TableBuilder<T> oneToMany(Class<K> target, PropertyBinding<T, K> property, Pair<String, String>... bindings) {
        if (this.relationships == null) {
            this.relationships = new LinkedHashSet<>();
        }
        // The binding pairs become a map from local column name to target column name.
        return this.addRelation(new OneToMany<>(UUID.randomUUID().toString(), this.name, target, property, Pair.toMap(bindings)));
    }


    public final TableBuilder<T> addRelation(Relation<T, ?> relation) {
        if (this.relationships == null) {
            this.relationships = new LinkedHashSet<>();
        }
        this.relationships.add(Objects.requireNonNull(relation, "relation cannot be null"));
        return this;
    }

    @SafeVarargs
    public final <K> TableBuilder<T> manyToOne(Class<K> target, PropertyBinding<T, K> setter, Pair<String, String>... bindings) {
        return this.addRelation(new ManyToOne<>(UUID.randomUUID().toString(), this.name, target, setter, Pair.toMap(bindings)));
    }

    /**
     * Recorded as a ManyToOne, so Table.toMap copies its bound columns and buildJoin does not
     * follow it.
     */
    @SafeVarargs
    public final <K> TableBuilder<T> oneToOne(Class<K> target, PropertyBinding<T, K> setter, Pair<String, String>... bindings) {
        return this.addRelation(new ManyToOne<>(UUID.randomUUID().toString(), this.name, target, setter, Pair.toMap(bindings)));
    }

    public Table<T> build() {
        // The key set is passed as collected; Table rejects an empty key.
        Table<T> table = new Table<>(name, type, constructor, primaryKey);
        // Makes sure a table built without columns gets an empty map rather than failing on
        // iteration.
        initColumns();
        columns.forEach((name, column) -> table.column(column));
        if (this.relationships != null) {
            this.relationships.forEach(table::addRelationship);
        }
        return table;
    }

    public String getName() {
        return name;
    }

    public Set<Relation> getRelationships() {
        return relationships;
    }

    public Map<String, Column> getColumns() {
        return columns;
    }

    public Function<Key, T> getConstructor() {
        return constructor;
    }

    public Class<T> getType() {
        return type;
    }
}
