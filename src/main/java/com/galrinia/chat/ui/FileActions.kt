package com.galrinia.chat.ui

import com.galrinia.chat.media.AttachmentMeta

/** Download/open callbacks for a file attachment, together with its download status. */
class FileActions(
    val download: DownloadUi?,          // status of this message's download (null when idle; otherwise Progress/Done/Failed)
    val isMine: Boolean,
    val onDownload: (AttachmentMeta) -> Unit,
    val onCancelDownload: (AttachmentMeta) -> Unit,
    val onOpen: (AttachmentMeta, DownloadUi.Done) -> Unit,
)
