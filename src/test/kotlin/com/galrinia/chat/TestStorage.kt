/*
 * Backs two content providers with files in one temp directory, so tests can hand the app picked
 * documents and read back what it saves. document() writes the bytes and records the MIME type,
 * then returns a URI that Documents answers by its last segment: name and size from query, type
 * from the map, and a read-only descriptor from openFile. Media answers insert with the given URI
 * plus a counter, and openFile writes "saved-<segment>", which saved() reads back. install() must
 * run before the app resolves either authority.
 */
package com.galrinia.chat

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.robolectric.Robolectric

/** The device's storage in tests: a documents provider to pick files from, and MediaStore to save to. */
object TestStorage {
    /**
     * Authority of every URI document() builds; install() registers Documents under it.
     */
    const val DOCUMENTS = "com.galrinia.chat.testdocuments"
    /**
     * Files are keyed by name alone, so two documents with the same name share one file and the
     * later write wins.
     */
    private val dir = File(System.getProperty("java.io.tmpdir"), "galrinia-test-storage").apply { mkdirs() }
    /**
     * MIME type per document name; a name never given to document() yields null from getType.
     */
    private val types = mutableMapOf<String, String?>()

    /**
     * "media" is the MediaStore authority, so the app's MediaStore inserts and writes land in
     * Media.
     */
    fun install() {
        Robolectric.buildContentProvider(Documents::class.java).create(DOCUMENTS)
        Robolectric.buildContentProvider(Media::class.java).create("media")
    }

    /** A picked document named [name] holding [bytes]. */
    fun document(name: String, type: String?, bytes: ByteArray): Uri {
        File(dir, name).writeBytes(bytes)
        types[name] = type
        return Uri.parse("content://$DOCUMENTS/$name")
    }

    /** The bytes saved under a MediaStore uri. */
    fun saved(uri: Uri): ByteArray = File(dir, "saved-" + uri.lastPathSegment).readBytes()

    class Documents : ContentProvider() {
        override fun onCreate() = true
        // Ignores projection and selection and always returns one row; File.length() gives 0 for a
        // missing file.
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                addRow(arrayOf(uri.lastPathSegment, File(dir, uri.lastPathSegment!!).length()))
            }
        override fun getType(uri: Uri): String? = types[uri.lastPathSegment]
        // Always read-only, whatever mode is asked for; a missing file makes open throw.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    }

    class Media : ContentProvider() {
        /**
         * Per-instance counter: the first insert returns <uri>/1, the next <uri>/2.
         */
        private var next = 0
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, (++next).toString())
        /**
         * The segment is the counter value insert appended, so <uri>/1 is written to saved-1, the
         * file saved() reads for that URI. The file is truncated, so reopening the same URI
         * replaces earlier bytes.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
            File(dir, "saved-" + uri.lastPathSegment),
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE,
        )
        /**
         * Update and delete report one row changed without touching any file.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 1
    }
}
