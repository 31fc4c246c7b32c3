package com.altatix.notification

/** What is being done: its [kind], the [label] shown for it, and the [subject] it is done for. */
data class Work(val kind: String, val label: String, val subject: String)
