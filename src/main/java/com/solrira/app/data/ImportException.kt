package com.solrira.app.data

/** Import failed for a reason worth showing to the user. */
class ImportException(message: String) : Exception(message)
