/*
 * Holds a component's classpath as module strings, libraries and unresolved entries, each empty by
 * default.
 */
package com.altatix.languagehost.android

data class GradleModelClasspath(
    val modules: List<String> = emptyList(),
    val libraries: List<GradleModelLibrary> = emptyList(),
    val unresolved: List<String> = emptyList(),
)
