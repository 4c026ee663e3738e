// Stand-in for odo.core's Converter: turns a value read from the database into the type asked for.
package org.selvarel.kt.extensions

import kotlin.reflect.KClass

object Converter {

    /**
     * Null stays null; a value of another type is converted where it is a number or T is String.
     */
    inline fun <reified T : Any> convert(value: Any?): T? = convert(value, T::class) as T?

    @PublishedApi
    internal fun convert(value: Any?, type: KClass<*>): Any? = when {
        value == null || type.javaObjectType.isInstance(value) -> value
        type == String::class -> value.toString()
        value is Number -> when (type) {
            Long::class -> value.toLong()
            Int::class -> value.toInt()
            Short::class -> value.toShort()
            Double::class -> value.toDouble()
            Float::class -> value.toFloat()
            else -> type.javaObjectType.cast(value)
        }
        else -> type.javaObjectType.cast(value)
    }
}
