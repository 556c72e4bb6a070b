package com.solrira.app.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Each missing key or non-object step yields null, so a broken path returns null instead of
 * throwing.
 */
fun JsonElement?.at(vararg keys: String): JsonElement? {
    var cur: JsonElement? = this
    for (k in keys) {
        cur = (cur as? JsonObject)?.get(k)
    }
    return cur
}

fun JsonElement?.arr(): List<JsonElement> {
    return when (this) {
        is JsonArray -> this
        else -> emptyList()
    }
}

fun JsonElement?.str(): String? {
    return if (this is JsonPrimitive && isString) content else null
}

/**
 * Joined "runs" texts win; then "simpleText"; then the element itself if it is a string.
 */
fun JsonElement?.runsText(): String? {
    val runs = at("runs").arr().map { it.at("text").str() }.filterNotNull().joinToString("")
    if (runs.isNotEmpty()) return runs
    return at("simpleText").str() ?: str()
}

fun JsonElement?.findAll(key: String): Sequence<JsonElement> = sequence {
    // Iterative depth-first search
    val stack = ArrayDeque<JsonElement?>()
    stack.addLast(this@findAll)
    
    while (stack.isNotEmpty()) {
        // Null entries are skipped, so a null receiver yields an empty sequence.
        val current = stack.removeLast() ?: continue
        when (current) {
            is JsonObject -> {
                val matchingValue = current[key]
                if (matchingValue != null) yield(matchingValue)
                
                // Descend into the other entries
                val entries = current.entries
                // Children are pushed in reverse so they pop in document order. The matched key's
                // value is not searched further, so nested matches inside it are not yielded.
                for (i in entries.indices.reversed()) {
                    if (entries.elementAt(i).key != key) {
                        stack.addLast(entries.elementAt(i).value)
                    }
                }
            }
            is JsonArray -> {
                val list = current.toList()
                for (i in list.indices.reversed()) {
                    stack.addLast(list[i])
                }
            }
            else -> { /* Primitives have no children */ }
        }
    }
}
