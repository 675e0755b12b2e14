@file:JvmName("BaseVmActivityKt")

package com.xh.common.base

import java.lang.reflect.ParameterizedType

/** Returns the first type argument of the generic superclass of [obj]. */
@Suppress("UNCHECKED_CAST")
fun <VM : Any> getVmClazz(obj: Any): VM {
    // Only the direct superclass is read; a non-generic superclass throws ClassCastException.
    return (obj.javaClass.genericSuperclass
            as ParameterizedType).actualTypeArguments[0] as VM
}
