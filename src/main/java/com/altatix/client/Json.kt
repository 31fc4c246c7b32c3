package com.altatix.client

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/** The JSON the library reads and writes. */
object Json {
    /**
     * Knows Kotlin classes, so values missing from the text take their defaults. Properties a
     * class does not declare, such as ones it computes, are passed over on reading.
     */
    val mapper: ObjectMapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /** [value] as indented JSON text; the same value always gives the same text. */
    fun write(value: Any?): String = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value)
}
