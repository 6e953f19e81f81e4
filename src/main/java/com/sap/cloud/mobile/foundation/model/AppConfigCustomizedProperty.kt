package com.sap.cloud.mobile.foundation.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * A sealed class used for the values of customized properties.
 * For JSON objects:
 * val obj = AppConfigCustomizedProperty.JsonObjectProperty("object", buildJsonObject {
 *             put("key1","value1")
 *             putJsonObject("object") {
 *                 put("key2", "value2")
 *             }
 * })
 * For JSON array:
 * val arr = AppConfigCustomizedProperty.JsonArrayProperty("array", buildJsonArray {
 *             add(buildJsonObject {
 *                 put("key1","value1")
 *                 putJsonObject("object") {
 *                     put("key2", "value2")
 *                 }
 *             })
 * })
 */
sealed class AppConfigCustomizedProperty {
    /**
     * Represents a customized property with string value.
     */
    data class StringProperty(val key: String, val content: String): AppConfigCustomizedProperty() {
        /**
         * Renders one JSON member, not a whole object: StringProperty("k", "v") gives "k":"v". Key
         * and content are inserted verbatim, without escaping.
         */
        override fun toString(): String {
            return "\"${key}\":\"${content}\""
        }
    }
    /**
     * Represents a customized property with integer value.
     */
    data class IntProperty(val key: String, val content: Int): AppConfigCustomizedProperty() {
        /**
         * The number is left unquoted, so IntProperty("n", 3) gives "n":3.
         */
        override fun toString(): String {
            return "\"${key}\":$content"
        }
    }
    /**
     * Represents a customized property with boolean value.
     */
    data class BooleanProperty(val key: String, val content: Boolean): AppConfigCustomizedProperty() {
        /**
         * Kotlin prints true or false, which are also the JSON literals, so BooleanProperty("b",
         * true) gives "b":true.
         */
        override fun toString(): String {
            return "\"${key}\":$content"
        }
    }
    /**
     * Represents a customized property with double value.
     */
    data class DoubleProperty(val key: String, val content: Double): AppConfigCustomizedProperty() {
        /**
         * Uses Kotlin's Double text, so DoubleProperty("d", 1.0) gives "d":1.0.
         */
        override fun toString(): String {
            return "\"${key}\":$content"
        }
    }
    /**
     * Represents a customized property with long value.
     */
    data class LongProperty(val key: String, val content: Long): AppConfigCustomizedProperty() {
        override fun toString(): String {
            return "\"${key}\":$content"
        }
    }
    /**
     * Represents a customized property with JSON object value.
     */
    data class JsonObjectProperty(val key: String, val content: JsonObject) : AppConfigCustomizedProperty() {
        /**
         * JsonObject.toString yields its JSON text, so the value nests as an object.
         */
        override fun toString(): String {
            return "\"${key}\":${content}"
        }
    }
    /**
     * Represents a customized property with JSON array value.
     */
    data class JsonArrayProperty(val key: String, val content: JsonArray) : AppConfigCustomizedProperty() {
        override fun toString(): String {
            return "\"${key}\":${content}"
        }
    }
}
