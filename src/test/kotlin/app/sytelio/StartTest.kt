/*
 * Runs the start Player against a recorded call file and a plain launch. These check that the
 * replies are printed as "< method: reply" lines and that WorkManager runs the BAQI alert worker
 * at startup, which sends an analytics event to Flutter.
 */
package app.sytelio

import app.sytelio.start.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun theStartPlaysTheExampleCallFile() {
        val out = ByteArrayOutputStream()
        // Each line of the example file is played as a call. Replies go to the captured stream,
        // which is then split into lines.
        Player(PrintStream(out)).use { it.play(File("examples/calls.txt").readLines()) }
        val lines = out.toString().lines()
        assertTrue(lines.contains("< on_flutter_is_ready: 1"))
        assertTrue(lines.contains("< get_env: production"))
        assertTrue(lines.contains("< get_degrees_units: FAHRENHEIT"))
        // An unknown method is still answered, with "0".
        assertTrue(lines.contains("< no_such_method: 0"))
    }

    @Test
    fun workManagerRunsTheBaqiWorkerOnStart() {
        Player().use { player ->
            player.launch()
            // Gives WorkManager time to run the worker, which records its run time as a positive
            // timestamp.
            player.wait(1.0)
            val lastRun = player.call("get_last_alert_job_service_timestamp_run") as String
            assertTrue(lastRun.toLong() > 0)
            assertEquals("1", player.call("on_flutter_is_ready"))
            // The worker's analytics event is delivered once Flutter says it is ready.
            assertTrue(player.flutterCalls.contains("send_analytics_event {event_name=baqi_alert_worker_executed}"))
        }
    }
}
