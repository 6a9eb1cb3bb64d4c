package com.galrinia.chat.media

import java.io.IOException

/**
 * The source's real byte count no longer matches the [UploadSource.size]
 * it promised.
 */
class SourceChangedException : IOException("source size changed")
