package com.altatix.languagehost.android

data class GradleModelComponent(
    val name: String = "",
    val sources: List<String> = emptyList(),
    val classpath: GradleModelClasspath? = null,
) {
    /** Every component other than `main` is a test component. */
    val test: Boolean
        get() = name != MAIN

    companion object {
        /**
         * Compared exactly, so "Main" or an empty name counts as a test component.
         */
        const val MAIN = "main"
    }
}
