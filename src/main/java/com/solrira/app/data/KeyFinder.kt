/*
 * Lazily yields every value stored under one key anywhere in a JSON tree, walking it with an
 * explicit stack instead of recursion.
 */
package com.solrira.app.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private class KeyFinder(
    private val root: JsonElement?,
    private val key: String,
) {
    // Depth-first walk in document order; values found under the key are yielded but not searched further.
    fun sequence(): Sequence<JsonElement> = sequence {
        val stack = ArrayDeque<JsonElement>()
        // A null root yields nothing.
        root?.let(stack::addLast)
        while (stack.isNotEmpty()) {
            when (val node = stack.removeLast()) {
                is JsonObject -> {
                    // A node's own match comes before its children's: for {"a":{"id":1},"id":2}
                    // and key id this yields 2, then 1.
                    node[key]?.let { yield(it) }
                    node.entries.reversed().forEach { if (it.key != key) stack.addLast(it.value) }
                }
                is JsonArray -> node.reversed().forEach(stack::addLast)
                else -> Unit
            }
        }
    }
}
