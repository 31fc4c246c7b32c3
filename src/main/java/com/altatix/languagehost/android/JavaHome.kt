/*
 * Reads a JDK home's properties-format release file into its version, module list and optional
 * lib/src.zip path; of returns null when the file is missing, unreadable or names no modules.
 */
package com.altatix.languagehost.android

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

data class JavaHome(
    val home: String,
    val version: String,
    val modules: List<String>,
    val sources: String?
) {
    companion object {
        fun of(home: Path): JavaHome? {
            val release = home.resolve("release")
            if (!Files.isRegularFile(release)) return null
            val values = Properties()
            runCatching { Files.newBufferedReader(release).use { values.load(it) } }
                .onFailure { return null }
            // Trims the value and drops one pair of surrounding quotes, so "17.0.2" becomes
            // 17.0.2.
            fun text(key: String): String? = values.getProperty(key)?.trim()?.removeSurrounding("\"")
            val modules = text("MODULES")?.split(' ')?.filter(String::isNotBlank).orEmpty()
            if (modules.isEmpty()) return null
            val sources = home.resolve("lib").resolve("src.zip").takeIf(Files::isRegularFile)
            return JavaHome(home.toString(), text("JAVA_VERSION").orEmpty(), modules, sources?.toString())
        }
    }
}
