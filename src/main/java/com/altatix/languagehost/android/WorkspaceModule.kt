package com.altatix.languagehost.android

/** One source set in the IntelliJ model. */
data class WorkspaceModule(
    val name: String,
    /** Whether this is a test source set. */
    val test: Boolean,
    /** Whether the project it belongs to is an Android project. */
    val android: Boolean,
    val folders: List<WorkspaceFolder>,
    val modules: List<String>,
    val libraries: List<String>,
)
