/*
 * Describes one mapped table by its name, entity type, primary key, columns and relations, and
 * uses them to read objects from joined result-set rows and to write an object back as a
 * column-to-value map. mapInstance builds or reuses one instance per key through the shared
 * mapping context, filling its columns and then its relations. toMap goes the other way and also
 * copies bound values out of many-to-one related objects. buildJoin follows one-to-many relations
 * to write a select over the joined tables. getFullName and the relation paths read the schema
 * given through setSchema.
 */
package org.selvarel.sql.util.schema;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.selvarel.sql.ColumnIndex;
import org.selvarel.sql.SQLUtils;
import org.selvarel.sql.util.Key;
import org.selvarel.sql.util.MappingContext;
import org.selvarel.util.ListBackedMap;
import org.selvarel.util.Pair;
import org.selvarel.util.Strings;

public class Table<T> {
    private Schema schema;
    private final String name;
    /**
     * Created on first use; a linked set, so relations are mapped and joined in the order they
     * were added.
     */
    private Set<Relation<T, ?>> relationships;
    /**
     * Keyed by column name in insertion order and created on first use.
     */
    private Map<String, Column> columns;
    private final PrimaryKey<T> primarykey;
    /**
     * Builds a new, otherwise empty instance from its primary key; the key columns and the other
     * columns are set on it afterwards.
     */
    private final Function<Key, T> constructor;
    private final Class<T> type;

    public Table(String name,
                 Class<T> type,
                 Function<Key, T> constructor,
                 Set<Column<T, ?, ?>> primaryKey) {
        // Wraps the key column set in a PrimaryKey and defers to the main constructor.
        this(name, type, constructor, new PrimaryKey<>(primaryKey));
    }

    public Table(String name,
                 Class<T> type,
                 Function<Key, T> constructor,
                 PrimaryKey<T> primaryKey) {
        this.name = Strings.requireNotBlank(name, "name is required");
        this.type = Objects.requireNonNull(type);
        this.primarykey = Objects.requireNonNull(primaryKey, "primary key cannot be null");
        // A table without key columns could not build the key that mapInstance uses to tell rows
        // apart.
        if (primaryKey.size() == 0) {
            throw new IllegalArgumentException("primary key must contain at least one column");
        }
        this.constructor = Objects.requireNonNull(constructor, "constructor is required for type " + type.getName());
    }

    protected void setSchema(Schema schema) {
        this.schema = schema;
    }

    protected Map<String, Column> getColumns() {
        if (columns == null) {
            columns = new LinkedHashMap<>();
        }
        return columns;
    }

    public <K, Z> Table<T> column(Column<T, K, Z> column) {
        // A column with the same name as an earlier one replaces it, keeping the earlier position
        // in iteration order.
        this.getColumns().put(column.getName(), column);
        return this;
    }

    public Set<Relation<T, ?>> getRelationships() {
        if (this.relationships == null) {
            this.relationships = new LinkedHashSet<>();
        }
        return this.relationships;
    }

    public Table<T> addRelationship(Relation<T, ?> relation) {
        getRelationships().add(Objects.requireNonNull(relation));
        return this;
    }

    /**
     * Returns the row's key paired with its instance, or null when the mapping context holds no
     * column index for this table, that is, when the query did not select it.
     */
    public Pair<Key, T> mapInstance(MappingContext mappingContext, ResultSet rs) {
        ColumnIndex columnIndex = mappingContext.getTableIndexMap(getName());
        if (columnIndex == null) {
            //not part of the result set
            return null;
        }
        String[] pkColumns = primarykey.getPrimaryKeyColumns();
        // The key is read from the result-set positions of the key columns, so rows are matched by
        // key value rather than by row position.
        Key primaryKey = primarykey.createKey(columnIndex.extract(pkColumns), rs);
        // The body only runs when no instance is yet registered under this table name and key;
        // later rows with the same key return the first instance, mapping only its one-to-many
        // relations, for the children that those rows carry.
        final Optional<T> known = mappingContext.get(getName(), primaryKey);
        known.ifPresent(it -> getRelationships().stream().filter(p -> p instanceof OneToMany)
                .forEach(p -> p.map(rs, schema, mappingContext, primaryKey, it)));
        final T result = known
                .orElseGet(() -> {
                            T instance = constructor.apply(primaryKey);
                            primarykey.mapInstance(instance, columnIndex, rs);
                            // The instance is registered before its columns and relations are
                            // filled in, so the context already holds it while the relations map.
                            mappingContext.set(getName(), primaryKey, instance);
                            for (String column : getColumns().keySet()) {
                                // Every column is read from the row, but only writable ones are
                                // set on the instance.
                                Object value = SQLUtils.getColumn(rs, columnIndex.get(column));
                                final Column colDef = getColumns().get(column);
                                if (colDef.isWritable()) {
                                    colDef.setFromDB(instance, value);
                                }
                            }
                            // Every kind of relation is mapped here for the first row, while rows
                            // seen later only add one-to-many children.
                            for (Relation relationship : this.getRelationships()) {
                                relationship.map(rs, schema, mappingContext, primaryKey, instance);
                            }
                            return instance;
                        }
                );
        return Pair.cons(primaryKey, result);
    }


    /**
     * Puts the key values first and then every column through its database-side conversion, sized
     * for exactly those entries before relations add more.
     */
    public Map<String, Object> toMap(T instance) {
        Map<String, Object> map = new ListBackedMap(primarykey.size() + getColumns().size());
        primarykey.toMap(instance, map);
        for (Map.Entry<String, Column> columnEntry : getColumns().entrySet()) {
            Column column = columnEntry.getValue();
            final Object value = column.getForDB(instance);
            map.put(columnEntry.getKey(), value);
        }
        // For each many-to-one whose related object is set, each binding maps a local column name
        // to a column of the related table, and that column's value is copied in under the local
        // name.
        this.getRelationships()
                .stream()
                .filter(p -> p instanceof ManyToOne)
                .forEach(p -> {
                    ManyToOne<T, ?> relationship = (ManyToOne<T, ?>) p;
                    Object relatedInstance = relationship.getProperty().get(instance);
                    if (relatedInstance != null) {
                        // The related table is looked up by the runtime class of the related
                        // object, not by the relation's declared target.
                        Table<?> relatedTable = schema.getByType(relatedInstance.getClass());
                        relationship.getColumnBindings().forEach((key, relatedColumnName) -> {
                            final Column relatedColumn = relatedTable.getColumn(relatedColumnName);
                            map.put(key, relatedColumn.getForDB(relatedInstance));
                        });
                    }
                });
        return map;
    }

    private Column<T, ?, ?> getColumn(String columnName) {
        final Column column = this.getColumns().get(columnName);
        // A key column added by name alone is held by the primary key only.
        return column != null ? column : primarykey.getPrimaryKey().stream()
                .filter(it -> it.getName().equals(columnName)).findFirst().orElse(null);
    }

    /**
     * With fetchDepth 1 or less no join is written and only this table is selected; with 2 only
     * this table's own one-to-many joins are added, because the recursive call at depth 2 returns
     * at once.
     */
    public String buildJoin(int fetchDepth) {
        StringBuilder sql = new StringBuilder();
        HashSet<String> tableSet = new HashSet<>();
        tableSet.add(this.getFullName());
        this.appendRelationships(sql, 1, fetchDepth, tableSet);
        String columns = tableSet
                .stream()
                .map(p -> String.join(".", p, "*"))
                .collect(Collectors.joining(", "));
        StringBuilder selectClause = new StringBuilder("select ")
                .append(columns)
                .append(" from ")
                .append(this.getFullName());
        return selectClause.append('\n').append(sql).toString();

    }

    private void appendRelationships(StringBuilder sql, int currentDepth, int fetchDepth, Set<String> tables) {
        if (currentDepth >= fetchDepth) {
            return;
        }
        // All joins of this level are written before any deeper ones, and each child's subtree
        // then follows in relation order.
        final List<Relation<T, ?>> oneToManys = this.getRelationships().stream().filter(p -> p instanceof OneToMany).collect(Collectors.toList());
        for (Relation relationship : oneToManys) {
            sql.append('\n').append(relationship.leftJoin(schema));
        }
        for (Relation relationship : oneToManys) {
            //only one to manys
            final Table targetTable = this.getSchema().getByType(relationship.getTarget());
            targetTable.appendRelationships(sql, currentDepth + 1, fetchDepth, tables);
            // Each joined table is added to the set so that the select clause lists its columns as
            // name.*; the set drops repeats, and its order is not fixed.
            tables.add(targetTable.getFullName());
        }
    }

    public String getFullName() {
        // A blank schema name gives the bare table name; otherwise it is schema.table.
        if (Strings.isNotBlank(this.schema.getName())) {
            return String.join(".", this.schema.getName(), this.getName());
        } else {
            return this.getName();
        }
    }

    public Schema getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public PrimaryKey<T> getPrimarykey() {
        return primarykey;
    }

    public Function<Key, T> getConstructor() {
        return constructor;
    }

    public Class<T> getType() {
        return type;
    }
}
