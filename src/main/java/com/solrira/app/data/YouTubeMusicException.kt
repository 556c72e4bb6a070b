/*
 * An Exception subclass carrying only a message, thrown by the YouTube Music account code.
 */
package com.solrira.app.data

class YouTubeMusicException(message: String) : Exception(message)
