package com.altatix.languageserver

/** Whether the server is [busy] with work it reported, and the [task] it named for it. */
data class Readiness(val busy: Boolean, val task: String?)
