package com.altatix.languageserver

/** A language server that could not start, or did not answer. */
class LanguageServerFailure(message: String, cause: Throwable? = null) : Exception(message, cause)
