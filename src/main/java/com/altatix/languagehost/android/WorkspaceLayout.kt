package com.altatix.languagehost.android

/** The layout of a workspace: its modules and its libraries. */
data class WorkspaceLayout(val modules: List<WorkspaceModule>, val libraries: List<WorkspaceLibrary>)
