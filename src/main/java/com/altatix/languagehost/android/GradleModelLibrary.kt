package com.altatix.languagehost.android

/** A library jar or AAR, by path, with coordinates when known. */
data class GradleModelLibrary(
    val file: String = "",
    val group: String? = null,
    val name: String? = null,
    val version: String? = null,
) {
    /** `group:name:version` when the library carries coordinates. */
    val coordinate: String?
        get() = if (group != null && name != null) {
            // A null version is dropped: group "a", name "b" gives "a:b".
            listOfNotNull(group, name, version).joinToString(":")
        } else {
            // Null without both group and name, even when a version is set.
            null
        }
}
