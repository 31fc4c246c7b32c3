package com.altatix.languagehost.android

/** One folder of a workspace, and whether it is generated. */
data class WorkspaceFolder(val path: String, val generated: Boolean)
