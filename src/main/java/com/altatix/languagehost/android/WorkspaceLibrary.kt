package com.altatix.languagehost.android

/** A jar that modules refer to by name. */
data class WorkspaceLibrary(
    /** Unique among the libraries of the layout. */
    val name: String,
    /** The jar path. */
    val file: String,
    /** The sources jar, if known. */
    val sources: String?,
)
