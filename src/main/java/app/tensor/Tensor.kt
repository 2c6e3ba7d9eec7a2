package app.tensor

import java.lang.System.arraycopy
import kotlin.math.min

/**
 * A multi-dimensional data set of floats.
 */
class Tensor(shape: IntArray) {

    /**
     * The size of each dimension in this tensor.
     */
    private var shape: IntArray = shape

    /**
     * Declared before data so that size is set when the init block allocates the array.
     */
    private var size: Int = sizeOf(shape)

    /**
     * The number of dimensions in this tensor.
     */
    val rank: Int get() = shape.size

    /**
     * Returns the size of the given dimension. The [dimension] is in the interval [0, rank[.
     */
    fun getDimension(dimension: Int): Int = shape[dimension]

    /**
     * Changes the shape. The data is copied into a new array of the new size,
     * truncated or padded with zeros.
     */
    fun reshape(newShape: IntArray) {

        shape = newShape

        val newSize = sizeOf(newShape)
        val newData = FloatArray(newSize)

        // Data stays in flat order, not per dimension. Example: shape [2,3] to [3,3] keeps 6
        // values and adds 3 zeros.
        arraycopy(data, 0, newData, 0, min(size, newSize))

        data = newData
        size = newSize
    }

    var data: FloatArray private set

    init {
        data = FloatArray(size)
    }

    companion object Shapes {

        /**
         * The product of all dimensions, e.g. [2,3,4] gives 24. Any zero dimension gives 0.
         */
        private fun sizeOf(shape: IntArray): Int {

            if (shape.isEmpty())
                throw UnsupportedOperationException("Empty array can't be reduced.")

            var result = shape[0]
            for (idx in 1..shape.lastIndex) {
                result *= shape[idx]
            }

            return result
        }
    }
}
