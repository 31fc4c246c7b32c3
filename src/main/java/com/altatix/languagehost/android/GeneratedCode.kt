/*
 * Holds generated source and jar lists; none is true when both are empty.
 */
package com.altatix.languagehost.android

/** Generated sources and jars. */
data class GeneratedCode(val sources: List<String> = emptyList(), val jars: List<String> = emptyList()) {
    val none: Boolean get() = sources.isEmpty() && jars.isEmpty()
}
