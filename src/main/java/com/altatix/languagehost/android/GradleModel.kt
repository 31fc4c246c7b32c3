package com.altatix.languagehost.android

/**
 * The Gradle build model: where the build lives, which Gradle and JDK it
 * uses, and its projects.
 */
data class GradleModel(
    val format: Int = 0,
    val root: String = "",
    val gradleUserHome: String? = null,
    val javaHome: String? = null,
    val gradle: String? = null,
    /** The variant asked for when the model was read, or null when none was. */
    val requested: String? = null,
    /** Gradle's own inputs for this build. */
    val inputs: List<String> = emptyList(),
    val projects: List<GradleModelProject> = emptyList(),
) {
    /**
     * The default `format` of 0 never equals FORMAT, so a model built without one stands apart.
     */
    companion object {
        const val FORMAT = 2
    }
}
