/*
 * One test feeds FilePolicy.checkUpload a file name, an optional MIME type, a size and optional
 * leading bytes, and pins the verdict for each case: blocked by name, by header, by a declared
 * type that doesn't match the content, by size, or allowed with the name, type and kind it
 * derives.
 */
package com.galrinia.chat.media

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilePolicyTest {

    /**
     * Passed with an audio type these bytes give a mismatch; with a .png name they are allowed.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

    @Test
    fun uploadCheckRefusesExecutablesKeysAndEmptyFilesAndKeepsImages() {
        // Blocked by name alone: no type and no bytes given.
        assertEquals(PolicyVerdict.Blocked(BlockReason.DANGEROUS_TYPE), FilePolicy.checkUpload("setup.exe", null, 10, null))
        // An executable header behind an image name is refused by its content.
        assertEquals(PolicyVerdict.Blocked(BlockReason.DANGEROUS_TYPE), FilePolicy.checkUpload("photo.jpg", "image/jpeg", 10, byteArrayOf(0x4D, 0x5A, 0, 0)))
        assertEquals(PolicyVerdict.Blocked(BlockReason.SENSITIVE_KEY), FilePolicy.checkUpload("id_rsa", null, 10, null))
        assertEquals(PolicyVerdict.Blocked(BlockReason.SENSITIVE_KEY), FilePolicy.checkUpload(".netrc", null, 10, null))
        assertEquals(PolicyVerdict.Blocked(BlockReason.CONTENT_MISMATCH), FilePolicy.checkUpload("song.mp3", "audio/mpeg", 10, png))
        // A size of 0 is refused even with a plain text type.
        assertEquals(PolicyVerdict.Blocked(BlockReason.EMPTY), FilePolicy.checkUpload("notes.txt", "text/plain", 0, null))
        assertEquals(PolicyVerdict.Blocked(BlockReason.TOO_LARGE), FilePolicy.checkUpload("notes.txt", "text/plain", 26_214_401, null))
        // The directory part is dropped ("dir/cat.png" becomes "cat.png") and image/png is derived
        // with no type given.
        assertEquals(PolicyVerdict.Allowed("cat.png", "image/png", MediaKind.IMAGE), FilePolicy.checkUpload("dir/cat.png", null, 8, png))
        // A HEIC photo's header is an ISO BMFF ftyp box.
        val heic = byteArrayOf(0, 0, 0, 0x18) + "ftypheic".toByteArray()
        // Size 12 matches the 4 + 8 header bytes.
        assertEquals(PolicyVerdict.Allowed("photo.heic", "image/heic", MediaKind.IMAGE), FilePolicy.checkUpload("photo.heic", null, 12, heic))
    }
}
