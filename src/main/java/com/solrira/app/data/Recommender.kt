package com.solrira.app.data

/** Version of the recommendations output. */
const val RECOMMENDATIONS_VERSION = 4
