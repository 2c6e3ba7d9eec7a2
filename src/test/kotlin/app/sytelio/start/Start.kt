/*
 * Reads the call file named by the calls system property and plays its lines through one Player,
 * closing it afterwards, or plays an empty list when no file is named.
 */
package app.sytelio.start

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start (README): plays the call file named by -Dcalls, or on_flutter_is_ready alone.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun play() {
        val file = System.getProperty("calls").orEmpty()
        val lines = if (file.isBlank()) emptyList() else File(file).readLines()
        Player().use { it.play(lines) }
    }
}
