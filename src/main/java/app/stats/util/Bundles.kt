/*
 * Fills the given Bundle in place and returns that same object, so the result can be passed on
 * directly.
 */
package app.stats.util

import android.os.Bundle

/** Puts each param into the bundle by its type; other types go in as their string. */
fun bundleFrom(bundle: Bundle, params: Map<String, Any>): Bundle {
    // A type without its own branch takes the else path, so a Float 1.5f is put as the string
    // "1.5", not as a number.
    params.forEach { (key, value) ->
        when (value) {
            is String -> bundle.putString(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            else -> bundle.putString(key, value.toString())
        }
    }
    return bundle
}
