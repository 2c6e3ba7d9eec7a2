package app.sytelio.common

/**
 *
 * Set of macros to make null checkings easier
 *
 */

@Suppress("WHEN_ENUM_CAN_BE_NULL_IN_JAVA")
inline fun <T1, T2, R> whenBothNonNull(p1: T1?, p2: T2?, block: (T1, T2) -> R): R? = when {
    // Runs block only when both values are non-null; otherwise it returns null without calling
    // block.
    p1 != null && p2 != null -> block(p1, p2)
    else -> null
}
