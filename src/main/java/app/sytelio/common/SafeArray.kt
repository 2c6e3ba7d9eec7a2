package app.sytelio.common

/**
 * Retrieves the value from the indexed array
 * Example:
 * ['v1', 'v2', 'v3', 'v4'] // Indexed arrays start from 0 until 3
 * [index] [obj]
 * 0       v1
 * 1       v2
 * 2       v3
 * 3       v4
 * ============================
 * it.get(1) -> v2
 * {missing_array_index}.get(1) -> null
 */

infix fun Array<out Any?>.getOrNull(index: Int?): Any? = safeGet(index)

/**
 * A null, negative or out-of-range index returns null instead of throwing. A stored null element
 * also returns null, so callers cannot tell the two cases apart.
 */
private fun <T> Array<out T>.safeGet(index: Int?): T? {
    if (index == null) {
        return null
    }
    if (index < 0) {
        return null
    }
    if (index >= size) {
        return null
    }
    return this[index]
}
