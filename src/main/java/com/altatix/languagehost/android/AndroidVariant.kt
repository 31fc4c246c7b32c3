package com.altatix.languagehost.android

/**
 * One build variant of the app.
 */
data class AndroidVariant(
    /** The variant name (`fooDebug`). */
    val name: String = "",
    /** The build type half (`debug`), or null. */
    val buildType: String? = null,
    /** The flavor half (`foo`), or null. */
    val flavorName: String? = null,
    /** Every flavor on the project. */
    val flavors: List<String> = emptyList(),
) {
    /** The flavor and build type joined by `/`, or the variant name when both are missing. */
    val folder: String get() = listOfNotNull(flavorName?.takeIf { it.isNotBlank() }, buildType).joinToString("/").ifEmpty { name }
}
