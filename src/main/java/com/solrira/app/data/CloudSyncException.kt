package com.solrira.app.data

/** Error raised by cloud sync operations. */
class CloudSyncException(message: String) : Exception(message)
