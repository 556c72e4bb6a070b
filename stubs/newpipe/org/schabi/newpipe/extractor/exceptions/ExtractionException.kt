// Stand-in for NewPipe Extractor's ExtractionException (org.schabi.newpipe.extractor.exceptions).
package org.schabi.newpipe.extractor.exceptions

/** Thrown when a request fails or its answer can't be read. */
open class ExtractionException(message: String, cause: Throwable? = null) : Exception(message, cause)
