/*
 * Tests LocalProcesses.run and ExecutableFinder.searched. The run tests check how a result's
 * output and errors combine the two streams, what discarding standard output removes, and that a
 * process still running past its timeout fails with TimedOut and is ended. The last test checks
 * the search order of the folders ExecutableFinder.searched returns.
 */
package com.altatix.process

import com.altatix.languagehost.ExecutableFinder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class LocalProcessesTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Writes one line to each stream, so each test can tell which stream reached which field.
     */
    private val both = listOf("sh", "-c", "echo out; echo err >&2")

    @Test
    fun `output holds both streams and errors only standard error`() = runBlocking {
        val result = LocalProcesses().run(ProcessSpec(both), 10.seconds)
        assertTrue("out" in result.output && "err" in result.output, result.output)
        assertEquals("err", result.errors.trim())
    }

    @Test
    fun `discarded standard output is left out of output`() = runBlocking {
        val result = LocalProcesses().run(ProcessSpec(both, discardStandardOutput = true), 10.seconds)
        assertFalse("out" in result.output, result.output)
        // With standard output discarded, output holds only the standard error line.
        assertEquals("err", result.output.trim())
    }

    @Test
    fun `a process that outlives its timeout fails and is ended`() {
        val pidFile = dir.resolve("pid")
        val began = TimeSource.Monotonic.markNow()
        assertFailsWith<ProcessFailure.TimedOut> {
            runBlocking {
                // The shell writes its own pid, then exec replaces it with sleep under the same
                // pid, so the file names the process that must be ended.
                LocalProcesses().run(ProcessSpec(listOf("sh", "-c", "echo $$ > '$pidFile'; exec sleep 30")), 500.milliseconds)
            }
        }
        // The failure came from the 500 ms timeout, well before the 30 second sleep would end.
        assertTrue(began.elapsedNow() < 10.seconds)
        val pid = Files.readString(pidFile).trim().toLong()
        val deadline = TimeSource.Monotonic.markNow() + 5.seconds
        // Ending can take a moment, so this polls for up to 5 seconds; a pid that no longer exists
        // counts as not alive.
        while (ProcessHandle.of(pid).map { it.isAlive }.orElse(false) && deadline.hasNotPassedNow()) Thread.sleep(20)
        assertFalse(ProcessHandle.of(pid).map { it.isAlive }.orElse(false), "sleep $pid still runs")
    }

    @Test
    fun `searched puts PATH before the program folders`() {
        val home = Path.of("/home/u")
        // An explicit environment and home make the result the same on any machine.
        val searched = ExecutableFinder.searched(mapOf("PATH" to "/a:/b"), home)
        assertEquals(listOf(Path.of("/a"), Path.of("/b")), searched.take(2))
        // The program folders under home come after the PATH entries.
        assertTrue(searched.containsAll(listOf(home.resolve(".cargo/bin"), home.resolve("go/bin"), home.resolve(".local/bin"))), searched.toString())
    }
}
