// Stand-in for MacroFocus's com.macrofocus.common.properties, which no registry here serves.
package com.macrofocus.common.properties

import java.util.concurrent.CopyOnWriteArrayList

class PropertyEvent<T>(val oldValue: T, val newValue: T)

abstract class PropertyListener<T> {
    abstract fun propertyChanged(event: PropertyEvent<out T>)
}

class SimpleProperty<T>(value: T) {
    private val listeners = CopyOnWriteArrayList<PropertyListener<T>>()

    var value: T = value
        set(newValue) {
            if (newValue == field) return
            val event = PropertyEvent(field, newValue)
            field = newValue
            listeners.forEach { it.propertyChanged(event) }
        }

    fun addPropertyListener(listener: PropertyListener<T>) {
        listeners.add(listener)
    }
}
