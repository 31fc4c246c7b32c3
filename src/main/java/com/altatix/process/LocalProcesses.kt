/*
 * Runs one program to its end with ProcessBuilder. Standard input is closed at once, and daemon
 * threads drain standard output and error into a combined output buffer, with errors also kept
 * alone. The wait is bounded by the time-out, and on a time-out or cancellation the process and
 * its descendants are killed. The result carries the exit code and both texts.
 */
package com.altatix.process

import java.io.IOException
import java.io.InputStream
import java.lang.ProcessBuilder.Redirect
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Runs programs on this machine. */
class LocalProcesses : Processes {
    override suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult {
        val builder = ProcessBuilder(spec.command)
        spec.directory?.let { builder.directory(it.toFile()) }
        builder.environment().putAll(spec.environment)
        builder.redirectInput(Redirect.PIPE)
        // With standard output discarded, no reader is started for it below.
        if (spec.discardStandardOutput) builder.redirectOutput(Redirect.DISCARD)
        val process = try {
            withContext(Dispatchers.IO) { builder.start() }
        } catch (e: IOException) {
            throw ProcessFailure.NotStarted(spec.command, e)
        }
        // Closing standard input gives a program that reads it end of input instead of a wait.
        process.outputStream.close()
        // Both streams go into one output as they come; standard error goes to its own as well.
        val output = StringBuffer()
        val errors = StringBuffer()
        val readers = listOfNotNull(
            if (spec.discardStandardOutput) null else drain(process.inputStream, output),
            drain(process.errorStream, output, errors),
        )
        try {
            // A time-out throws TimedOut, and the finally block then kills the process.
            withTimeoutOrNull(timeout) { process.onExit().await() }
                ?: throw ProcessFailure.TimedOut(spec.command, timeout)
            // Joined after exit, so all the output is in the buffers before the result is built.
            withContext(Dispatchers.IO) { readers.forEach { it.join() } }
            return ProcessResult(process.exitValue(), output.toString(), errors.toString())
        } finally {
            // Reached alive only on a time-out or a cancellation.
            if (process.isAlive) {
                // Descendants go first, so no children are left running once the parent is ended.
                process.descendants().forEach { it.destroyForcibly() }
                process.destroyForcibly()
            }
        }
    }

    /** Copies [stream] into each of [into] as it arrives, on a thread of its own. */
    private fun drain(stream: InputStream, vararg into: StringBuffer): Thread = thread(isDaemon = true) {
        val reader = stream.bufferedReader()
        // Reads up to 8192 characters at a time.
        val chunk = CharArray(8192)
        try {
            while (true) {
                val n = reader.read(chunk)
                if (n < 0) break
                // One lock over all the buffers keeps the two streams' chunks whole in output.
                synchronized(into.first()) { into.forEach { it.append(chunk, 0, n) } }
            }
        } catch (_: IOException) {
            // The process was ended under the reader.
        }
    }
}
