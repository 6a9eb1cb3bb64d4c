package com.galrinia.chat.ui

import com.galrinia.chat.media.MediaRepository

// Clear the media staging area.
internal fun clearStagingFiles(media: MediaRepository) {
    media.clearStaging()
}
