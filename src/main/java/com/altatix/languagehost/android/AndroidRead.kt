package com.altatix.languagehost.android

import java.nio.file.Path

/** What one read of an Android directory yields. */
data class AndroidRead(
    val model: GradleModel,
    /** Why the read failed, or `null`. */
    val failure: String?,
    val generated: Map<String, GeneratedCode>,
    /** The paths this read waited on. */
    val awaited: List<Path>,
    val stamp: Map<String, String>,
)
