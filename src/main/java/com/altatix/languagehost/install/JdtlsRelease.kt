/*
 * Reads the pinned jdt.ls release from a properties resource beside this class and derives its
 * download URI from version and build.
 */
package com.altatix.languagehost.install

import java.net.URI
import java.util.Properties

/**
 * The jdt.ls release this build pins, read from `jdtls-release.properties`, and the digest its
 * bytes must hash to.
 */
data class JdtlsRelease(
    val version: String,
    val build: String,
    val sha256: String,
    val url: URI =
        URI("https://download.eclipse.org/jdtls/milestones/$version/jdt-language-server-$version-$build.tar.gz"),
) {
    companion object {
        fun pinned(): JdtlsRelease {
            val properties = Properties()
            // A resource missing from the build throws at once.
            val stream = JdtlsRelease::class.java.getResourceAsStream("jdtls-release.properties")
                ?: error("This build names no Java language server release: jdtls-release.properties is missing.")

            // use closes the stream after loading, even when load throws.
            stream.use(properties::load)

            // url is left to its default, so version 1.0 with build b gives
            // jdt-language-server-1.0-b.tar.gz.
            return JdtlsRelease(
                version = properties.getProperty("version"),
                build = properties.getProperty("build"),
                sha256 = properties.getProperty("sha256"),
            )
        }
    }
}
