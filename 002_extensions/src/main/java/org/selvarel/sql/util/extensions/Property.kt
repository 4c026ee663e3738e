package org.selvarel.sql.util.extensions

import java.util.function.BiConsumer
import java.util.function.Function

import org.selvarel.sql.util.schema.Column

class Property<T, K, Z>(
    val name: String,
    var setter: ((T, K) -> Unit)? = null,
    var getter: ((T) -> K)? = null,
    var fromDb: ((Z) -> K)? = null,
    var toDb: ((K) -> Z)? = null) {

    /**
     * Any of the getter, the setter and both converters may stay null: a column without a getter
     * is only written into the object.
     */
    fun build() = Column<T, K, Z>(
        name,
        setter?.let { BiConsumer(it) },
        getter?.let { Function(it) },
        fromDb?.let { Function(it) },
        toDb?.let { Function(it) })

}
