/*
 * An exception for parse failures, with an optional underlying cause.
 */
package parsing

class ParsingException(message: String, cause: Throwable? = null) : Exception(message, cause)
