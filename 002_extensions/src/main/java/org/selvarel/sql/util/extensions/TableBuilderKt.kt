/*
 * Wraps a TableBuilder for type T in a chainable Kotlin API in which each method registers
 * something on the wrapped builder and returns this. Column methods adapt Kotlin getter and setter
 * lambdas to the builder's column calls. Relation methods build OneToMany or ManyToOne objects
 * that link this table's name to a target class through a column mapping. All registrations go
 * into the one builder created at construction.
 */
package org.selvarel.sql.util.extensions

import java.util.UUID
import kotlin.reflect.KClass
import org.selvarel.beans.PropertyBinding
import org.selvarel.sql.util.Key
import org.selvarel.sql.util.schema.ManyToOne
import org.selvarel.sql.util.schema.OneToMany
import org.selvarel.sql.util.schema.TableBuilder

class TableBuilderKt<T : Any>(val name: String, type: KClass<T>) {

    /**
     * Created once from the table name and T's Java class; every later call on this wrapper
     * registers into this same builder.
     */
    val builder = TableBuilder.table(name, type.java)

    fun <X: Any, Z: Any> propertyWithTypeConversion(name: String, builder: Property<T, X, Z>.() -> Unit): TableBuilderKt<T> {
        val property = Property<T,X,Z>(name)
        builder(property)
        // The check runs after the configuring lambda, so a property left without a getter throws
        // IllegalArgumentException and no column is added.
        if (property.getter == null) throw IllegalArgumentException("you need to at least provide the getter feature")

        this.builder.column(property.build())
        return this
    }

    fun <X: Any> property(name: String, getter: (T) -> X): TableBuilderKt<T> {
        builder.column(name) { t -> getter(t); }
        return this;
    }

    fun <X: Any> property(name: String, getter: (T) -> X, setter: (T, X) -> Unit): TableBuilderKt<T> {
        builder.column(name, { item -> getter(item) }) { item: T, x: X -> setter(item, x); }
        return this
    }

    fun <X: Any> property(name: String, setter: (T, X) -> Unit): TableBuilderKt<T> {
        // A null getter registers a column that can only be written.
        builder.column(name, null) { t: T, x: X -> setter(t, x); }
        return this
    }


    /**
     * By default each call gets a fresh random UUID as its name, so unnamed relations never share
     * a name.
     */
    fun <X : Any> oneToMany(targetTable: KClass<X>, mapping: Map<String, String>, setter: PropertyBinding<T, X>,
                            relationShipName: String = UUID.randomUUID().toString()
    ): TableBuilderKt<T> {
        val relationship = OneToMany(relationShipName, this.name, targetTable.java, setter, mapping)
        builder.addRelation(relationship)
        return this
    }

    /**
     * Turns a single mapping such as "id" to "owner_id" into a one-entry map and delegates to the
     * Map overload.
     */
    fun <X : Any> oneToMany(targetTable: KClass<X>, mapping: Pair<String, String>, setter: PropertyBinding<T, X>,
                            relationShipName: String = UUID.randomUUID().toString()): TableBuilderKt<T> =
            oneToMany(targetTable, mapOf(mapping), setter, relationShipName)


    fun <X : Any> manyToOne(targetTable: KClass<X>, mapping: Map<String, String>, setter: PropertyBinding<T, X>,
                            relationShipName: String = UUID.randomUUID().toString()): TableBuilderKt<T> {
        val relationship = ManyToOne<T, X>(relationShipName, this.name, targetTable.java, setter, mapping)
        builder.addRelation(relationship)
        return this
    }

    fun <X : Any> manyToOne(targetTable: KClass<X>, mapping: Pair<String, String>, setter: PropertyBinding<T, X>,
                            relationShipName: String = UUID.randomUUID().toString()): TableBuilderKt<T> =
            manyToOne(targetTable, mapOf(mapping), setter, relationShipName)


    fun <X : Any> primaryKey(name: String,
                             getter: (T) -> X,
                             setter: (T, X) -> Unit): TableBuilderKt<T> {
        return primaryKey(Property<T, X, Any?>(name, setter, getter))
    }

    fun <X : Any> primaryKey(name: String,
                             getter: (T) -> X): TableBuilderKt<T> {
        return primaryKey(Property<T, X, Any?>(name, getter = getter))
    }

    fun primaryKey(vararg columns: Property<T, *, *>): TableBuilderKt<T> {
        // Each Property is built into a column in argument order, and all of them are passed to
        // the builder in a single call.
        val cols = columns.map { p -> p.build() }.toTypedArray()
        this.builder.primaryKey(*cols)
        return this
    }

    fun constructor(function: (Key) -> T): TableBuilderKt<T> {
        // Adapts the Kotlin function to the builder's constructor callback, which receives a Key
        // and must return a T.
        this.builder.constructor { k -> function(k)}
        return this
    }


}
