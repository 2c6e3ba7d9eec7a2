/*
 * Picks a random element of an ArrayList, or null when it is empty.
 */
@file:JvmName("MainActivityKt")

package app.sytelio.activity

import app.sytelio.util.Utils

public fun <E> ArrayList<E>.random(): E? {
    if (size == 0)
        return null
    else
        return this[Utils.random(0, size-1)]
}
