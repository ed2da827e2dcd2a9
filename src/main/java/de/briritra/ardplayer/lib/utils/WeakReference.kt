package de.briritra.ardplayer.lib.utils

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Returns delegated flexible weak reference.
 *
 * @param getDefaultValue optional default value which will be used if reference is null or referenced object was garbage collected
 */
fun <T> weakReference(
    initialRef: T? = null,
    getDefaultValue: (() -> T)? = null,
    valueChange: ((previous: T?, new: T?) -> Unit)? = null
): ReadWriteProperty<Any?, T?> = object : ReadWriteProperty<Any?, T?> {
    var reference: WeakReference<T>? = initialRef?.let(::WeakReference)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        // use current value and not default value
        valueChange?.invoke(reference?.get(), value)
        // Only a weak link is kept: unless the caller holds the object elsewhere, reads can fall
        // back to the default.
        reference = value?.let(::WeakReference)
    }

    // The default is computed again on every such read and never stored.
    override fun getValue(thisRef: Any?, property: KProperty<*>): T? =
        reference?.get() ?: getDefaultValue?.invoke()
}
