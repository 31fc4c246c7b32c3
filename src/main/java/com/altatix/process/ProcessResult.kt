package com.altatix.process

/** How a process ended and what it wrote. */
data class ProcessResult(
    val exitCode: Int,
    /** All the process wrote, both streams as they came (less standard output when discarded). */
    val output: String,
    /** What it wrote to standard error alone. */
    val errors: String,
) {
    /** Whether it exited with 0. */
    val ok: Boolean get() = exitCode == 0
}
