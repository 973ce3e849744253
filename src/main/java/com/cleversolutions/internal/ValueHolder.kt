/*
 * Property delegate keeping one value: every read returns it and every write replaces it.
 */
package com.cleversolutions.internal

import kotlin.reflect.KProperty

/**
 * Delegate that holds a property value.
 */
class ValueHolder<T>(private var value: T) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }
}
