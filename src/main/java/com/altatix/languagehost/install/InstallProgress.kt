package com.altatix.languagehost.install

/** Progress of an install: [done] so far, and [total] when it is known. */
data class InstallProgress(val done: Long, val total: Long?)
