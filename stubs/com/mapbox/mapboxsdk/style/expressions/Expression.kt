// Stand-in for Mapbox's style Expression: an operator and its arguments, written as the style
// JSON's array, e.g. ["interpolate",["linear"],["zoom"],5.0,0.0,6.0,0.7].
package com.mapbox.mapboxsdk.style.expressions

open class Expression(private val operator: String, private vararg val arguments: Any?) {
    class Stop(val input: Any, val output: Any)

    override fun toString(): String =
        (listOf(operator) + arguments).joinToString(",", "[", "]") { if (it is String) "\"$it\"" else it.toString() }

    companion object {
        fun rgba(red: Number, green: Number, blue: Number, alpha: Number) = Expression("rgba", red, green, blue, alpha)

        fun get(key: String) = Expression("get", key)

        fun zoom() = Expression("zoom")

        /**
         * This returns a plain Expression here, while Mapbox's linear() gives an Interpolator,
         * which is the type interpolate takes.
         */
        fun linear() = Expression("linear")

        fun stop(input: Any, output: Any) = Stop(input, output)

        fun interpolate(interpolation: Expression, input: Expression, vararg stops: Stop) =
            Expression("interpolate", interpolation, input, *flatten(stops))

        fun step(input: Expression, defaultOutput: Any, vararg stops: Stop) =
            Expression("step", input, defaultOutput, *flatten(stops))

        private fun flatten(stops: Array<out Stop>): Array<Any> = stops.flatMap { listOf(it.input, it.output) }.toTypedArray()
    }
}
