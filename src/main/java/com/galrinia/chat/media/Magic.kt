package com.galrinia.chat.media

/** Coarse verdict on the first bytes of a file, independent of its name. */
enum class Magic(
    val family: String?,
) {
    /**
     * A null family means no content-mismatch judgement; executable and key types are blocked
     * before family is read.
     */
    PE_EXECUTABLE(null),
    ELF(null),
    MACH_O(null),
    DEX(null),
    SHEBANG(null),
    PEM(null),
    JKS(null),
    ZIP("archive"),
    PDF("document"),
    PNG("image"),
    JPEG("image"),
    GIF("image"),
    WEBP("image"),
    BMP("image"),
    MP3("audio"),
    OGG("audio"),
    WAV("audio"),
    FLAC("audio"),
    /**
     * MP4 has its own family because audio and video share the ftyp box.
     */
    MP4("mp4"),
    UNKNOWN(null),
}
