package com.altatix.languagehost.android

/**
 * Turns Gradle's "What went wrong" block into one plain sentence
 * that says what happened and what the user can do about it, without the
 * jargon: finding the SDK (`sdk.dir`), the JDK, or the network.
 */
object GradleFailure {

    /** The lines of the "What went wrong" block, or empty when the output has none. */
    fun wentWrong(output: String): String {
        val lines = output.lines()
        // Trimmed so the marker still matches when indented or followed by trailing spaces.
        val head = lines.indexOfFirst { it.trim() == "* What went wrong:" }
        if (head < 0) return ""
        // The block ends at the next "* " section header, such as "* Try:", or else runs to the
        // end of the output.
        return lines.drop(head + 1)
            .takeWhile { !it.startsWith("* ") }
            .joinToString("\n")
            .trim()
    }

    fun sentence(output: String): String {
        // Without a "What went wrong" block, the whole output is searched instead.
        val reason = wentWrong(output).ifEmpty { output }
        // First match wins, so the SDK checks come before the broader local.properties check.
        return when {
            "SDK location not found" in reason || "ANDROID_HOME" in reason || "sdk.dir" in reason ->
                "Gradle cannot find the Android SDK: set sdk.dir in local.properties, " +
                    "or ANDROID_HOME, to where the SDK is installed."
            "local.properties" in reason ->
                "The build needs a local.properties file it does not have (it is not kept " +
                    "in the repository): copy it from a teammate or create it with what the build asks for."
            "Unsupported class file major version" in reason
                || "incompatible with the Java version" in reason
                || "requires Java" in reason
                || "Android Gradle plugin requires" in reason ->
                "Gradle cannot run this build on the chosen JDK: pick another JDK in the Gradle panel's Status."
            "Could not resolve" in reason || "Could not GET" in reason
                || "Could not HEAD" in reason || "Could not download" in reason ->
                "Some of the build's plugins or libraries could not be downloaded: " +
                    "check the network or the repositories it uses."
            else ->
                "Gradle could not configure the build: run Sync in the Gradle panel to see why."
        }
    }
}
