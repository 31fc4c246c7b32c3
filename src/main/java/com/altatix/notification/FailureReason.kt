/*
 * Turns an error into showable text: an error with a missing or blank message falls back to its
 * simple class name, so a bare IllegalStateException gives "IllegalStateException".
 */
package com.altatix.notification

import com.altatix.languagehost.install.ServerInstallException

/** Why work failed, in words a caller can show. */
data class FailureReason(val message: String) {
    companion object {
        /** An install's own message is kept; any other error is named by its message, else its type. */
        fun of(error: Throwable): FailureReason = when (error) {
            is ServerInstallException -> FailureReason(error.message)
            else -> FailureReason(error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName)
        }
    }
}
