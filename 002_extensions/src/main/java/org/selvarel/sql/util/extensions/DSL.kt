package org.selvarel.sql.util.extensions

import kotlin.reflect.KClass
import org.selvarel.beans.PropertyBinding
import org.selvarel.kt.extensions.Converter
import org.selvarel.sql.util.Key
import org.selvarel.sql.util.schema.Schema
import org.selvarel.sql.util.schema.SchemaBuilder
import org.selvarel.sql.util.schema.TableBuilder

/**
 * DSL for binding class property
 */
fun <T, K> binding(getter: (T) -> K, setter: (T, K) -> Unit): PropertyBinding<T, K> {
    return PropertyBinding<T, K>({ getter(it) }, setter)
}

/**
 * DSL for binding a read-only class property
 */
fun <T, K> binding(getter: (T) -> K): PropertyBinding<T, K> {
    // A null setter leaves the binding read-only.
    return PropertyBinding<T, K>(getter, null)
}

/**
 * DSL for binding a write-only class property
 */
fun <T, K> binding(setter: (T, K) -> Unit): PropertyBinding<T, K> {
    // A null getter leaves the binding write-only.
    return PropertyBinding<T, K>(null, setter)
}

/**
 * Get value from key
 */
inline fun <reified T: Any> Key.value(property: String, defaultValue: T? = null): T {
    // The converted value wins over defaultValue. When both are null the lookup throws
    // IllegalArgumentException naming the property.
    return (Converter.convert<T>(get(property)) ?: defaultValue)
        ?: throw IllegalArgumentException("$property not found in key")
}

/**
 * Add one to Many Relationship
 *
 * @param target: Target class
 * @param mapping: Pair of property name
 * @param addingFunction: Property adding function
 */
fun <T, K : Any> TableBuilder<T>.oneToMany(
    target: KClass<K>,
    mapping: Pair<String, String>,
    addingFunction: PropertyBinding<T, K>
) = apply {
    oneToMany(target.java, addingFunction, org.selvarel.util.Pair.cons(mapping.first, mapping.second))
}

/**
 * Add many to one relationship
 *
 * @param target: Target class
 * @param mapping: Pair of property name
 * @param settingFunction: Property setting function
 */
fun <T, K : Any> TableBuilder<T>.manyToOne(
    target: KClass<K>,
    mapping: Pair<String, String>,
    settingFunction: PropertyBinding<T, K>
) = apply {
    manyToOne(target.java, settingFunction, org.selvarel.util.Pair.cons(mapping.first, mapping.second))
}

/**
 * Add a read-only property
 *
 * @param getter: The column getter handler
 */
fun <T, K> TableBuilder<T>.readOnlyProperty(name: String, getter: (T) -> K) {
    val property = Property<T, K, Any?>(name, null, getter, null, null)
    column(property)
}

/**
 * Add a write-only property
 *
 * @param setter: The column setter handler
 */
fun <T, K> TableBuilder<T>.writeOnlyProperty(name: String, setter: (T, K) -> Unit) {
    val property = Property<T, K, Any?>(name, setter, null, null, null)
    column(property)
}

/**
 * Add a read/Write property
 */
fun <T, K> TableBuilder<T>.property(name: String, getter:((T) -> K), setter: ((T, K) -> Unit)) {
    val property = Property<T, K, Any?>(name, setter, getter, null, null)
    column(property)
}

/**
 * Extension function for mapping table
 */
inline fun <reified T : Any> Schema.mapping(name: String) = TableBuilderKt<T>(name,T::class)

/**
 * Schema builder
 */
fun schema(
    name: String? = null ,
    builder: Schema.() -> Unit) = (if (name != null) SchemaBuilder.schema(name) else SchemaBuilder.schema()).apply {
        // Without a name the builder comes from the no-argument SchemaBuilder.schema(). Either way
        // the block runs against it and that same object is returned.
        builder(this)
    }

/**
 * Add a column
 */
fun <T, K, Z> TableBuilder<T>.column(property: Property<T, K, Z>) = apply {
    column(property.build())
}

/**
 * Extension function for mapping
 */
fun <T, K, Z> TableBuilder<T>.column(name: String, init: Property<T, K, Z>.() -> Unit) =
        apply {
            // init runs before build, so the column carries whatever the block set.
            column(Property<T, K, Z>(name).apply(init).build())
        }

/**
 * Extension function for mapping
 */
fun <T, K, Z> TableBuilder<T>.primaryKey(name: String, init: Property<T, K, Z>.() -> Unit) =
    apply {
        primaryKey(Property<T, K, Z>(name).apply(init).build())
    }

/**
 * The reified T supplies the mapped class, so callers give it only as a type argument.
 */
inline fun <reified T : Any> Schema.table(name: String, table: TableBuilderKt<T>.() -> Unit) {
    val tableBuilder = TableBuilderKt<T>(name,T::class)
    table(tableBuilder)
    // Added only after the block has run, so the schema receives the table with everything
    // configured inside it.
    add(tableBuilder.builder)
}
