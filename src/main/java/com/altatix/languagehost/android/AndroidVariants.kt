package com.altatix.languagehost.android

/**
 * The build variants a project knows about. [names] is every variant name; [used] is the variant
 * running would build, when known; [chosen] is the one in play right now.
 */
data class AndroidVariants(
    val names: List<String>,
    val used: String?,
    val chosen: String?,
)
