/*
 * Runs an Android foreground service that works through DownloadQueue one book at a time. For each
 * book it fetches the zip archive and the cover image in parallel, unpacks the archive into
 * chapter files and a cover image, and records them through BooksManager. onStartCommand starts a
 * loop on an IO coroutine that puts each queue item into the shared `book` field and calls
 * downloadBook, which waits for downloadArchive and downloadCoverFile, updates the database and
 * broadcasts the final state. Cancelling works through shared state: the copy loop checks
 * isDownloading and the current book's downloadState at every chunk, and zipFile is kept in a
 * field so it can be deleted from outside that loop.
 */
package cz.telvotor.progresguru.features.downloading

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.database.entities.Book
import cz.telvotor.progresguru.database.entities.Chapter
import cz.telvotor.progresguru.database.relations.BookDetail
import cz.telvotor.progresguru.ui.shelf.MainActivity
import cz.telvotor.progresguru.utils.helpers.FileHelper
import cz.telvotor.progresguru.utils.services.BaseService
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadService : BaseService() {
    /**
     * Set in onCreate, so it must not be used before the service is created; it resolves where
     * archives, covers and book files are written.
     */
    lateinit var fileHelper: FileHelper

    companion object {
        /**
         * The foreground and progress notifications share this id, so each update replaces one
         * entry. The completion notice (1129) and error notices (random ids) stay separate from
         * it.
         */
        const val NOTIFICATION_ID = 1128
        const val ACTION_DOWNLOAD = "cz.telvotor.progresguru.ACTION_DOWNLOAD"
        const val ACTION_DOWNLOAD_STATE_CHANGED = "cz.telvotor.progresguru.ACTION_DOWNLOAD_STATE_CHANGED"
        const val ACTION_CANCEL_DOWNLOAD = "cz.telvotor.progresguru.ACTION_STOP_DOWNLOAD"

        /**
         * Acts as a process-wide guard: a second ACTION_DOWNLOAD cannot start another loop while
         * it is true. It is cleared when the loop ends or in onDestroy, and the copy loop aborts
         * when it reads false.
         */
        var isDownloading = false
        /**
         * Whole-percent progress of the archive being copied; it sits in the companion so it can
         * be read without a service instance.
         */
        var progress = 0

        // Parses the first group of digits in the chapter name
        fun chapterOrder(chapterName: String): Int {
            // Example: "Chapter 12 part 3" collects "12" and returns 12 when it reaches the space.
            // A name with no digits, or a digit run too long for Int, makes toIntOrNull return
            // null, which gives 0.
            var order = ""
            var dig = false
            for (i in chapterName.indices) {
                val c = chapterName[i]
                if (c.isDigit()) {
                    order += c
                    dig = true
                } else if (dig) {
                    return order.toIntOrNull() ?: 0
                }
            }
            return order.toIntOrNull() ?: 0
        }
    }

    private lateinit var notificationManager: NotificationManager
    /**
     * The last percentage that was posted. The notification is rebuilt only when the whole percent
     * changes, so there are at most about 101 updates per archive however many chunks arrive.
     */
    var oldProgress = 0
    /**
     * Kept as a field rather than a local so the cancel branch and the exception handlers can
     * delete the partial archive.
     */
    private var zipFile: File? = null
    /**
     * The queue item now in progress. The cancel branch matches against it by ean, and the copy
     * loop reads its downloadState.
     */
    private var book: BookDetail? = null

    override fun onCreate() {
        super.onCreate()

        fileHelper = FileHelper(this)
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * The work runs on a new IO coroutine, so this returns at once. On a sticky restart the intent
     * may be null; its action is then null and neither branch runs.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        CoroutineScope(Dispatchers.IO).launch {
            val action = intent?.action
            if (action == ACTION_DOWNLOAD && !isDownloading) {
                // Enters the foreground before the long transfer begins.
                startForeground(NOTIFICATION_ID, notify(false, book = book?.book))
                isDownloading = true

                // canGoNext is checked again after each book, so items queued while the loop is
                // running are also downloaded by it.
                while (DownloadQueue.canGoNext()) {
                    book = DownloadQueue.getNext()
                    downloadBook()
                }

                showCompletedNotification()
                isDownloading = false
                stopForeground(true)
                stopSelf()
            } else if (action == ACTION_CANCEL_DOWNLOAD) {
                // Only the item now being processed is handled here; the book must match it by
                // ean.
                val currentItem = DownloadQueue.getCurrent()
                if (book?.book?.let { currentItem.book.ean == it.ean } == true) {
                    Log.d("mirek", "canceled")
                    // The running transfer sees this at its next chunk and stops.
                    if (currentItem.downloadState == DownloadState.Canceled) book?.downloadState = DownloadState.Canceled
                    zipFile?.delete()
                    // Removes the current entry from the queue, so the loop does not pick it up
                    // again after the transfer aborts.
                    DownloadQueue.removeItem()
                }

                // If more items remain, the service stays in the foreground for them. Otherwise it
                // stops.
                if (DownloadQueue.canGoNext()) {
                    startForeground(NOTIFICATION_ID, notify(false, book = book?.book))
                } else {
                    stopForeground(true)
                    stopSelf()
                }

                // A loop that is already running takes the rest of the queue itself.
                if (!isDownloading) {
                    isDownloading = true
                    while (DownloadQueue.canGoNext()) {
                        book = DownloadQueue.getNext()
                        downloadBook()
                    }

                    showCompletedNotification()
                    isDownloading = false
                    stopForeground(true)
                    stopSelf()
                }
            }
        }
        return START_STICKY
    }

    /**
     * Shown only when MainActivity is not active. It uses id 1129, so stopForeground(true)
     * removing the progress notification does not remove it.
     */
    fun showCompletedNotification() {
        if (!MainActivity.active) {
            val builder = NotificationCompat.Builder(
                applicationContext,
                getString(R.string.download_channel_id_2)
            )
                .setContentTitle(getString(R.string.download_complete))
                .setContentText(null)
                .setOngoing(false)
                .setAutoCancel(true)
                .setSound(null)
                .setSmallIcon(
                    android.R.drawable.stat_sys_download_done
                )

            val intent = Intent(applicationContext, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // On Android 12 (S) and later a PendingIntent must declare its mutability, so
            // FLAG_IMMUTABLE is passed there and no flags are passed on older versions.
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    applicationContext, 0, intent, 0
                )
            }
            val notification = builder
                .setContentIntent(pendingIntent)
                .build()

            notificationManager.notify(1129, notification)
        }
    }

    /**
     * When done is false, the title carries the percentage, for example "Name (42%)" with the
     * running text. When done is true, it shows the plain name, the preparing text and the
     * finished icon.
     */
    fun notify(
        done: Boolean,
        progress: Int = 0,
        book: Book?
    ): Notification {
        val builder = NotificationCompat.Builder(
            applicationContext,
            getString(R.string.download_channel_id_2)
        )
            .setContentTitle(
                if (done) book?.name
                else "${book?.name} (${progress}%)"
            )
            .setContentText(
                if (done) getString(R.string.book_is_preparing)
                else getString(R.string.download_runing)
            )
            .setOngoing(true)
            .setSound(null)
            .setSmallIcon(
                if (done) android.R.drawable.stat_sys_download_done
                else android.R.drawable.stat_sys_download
            )
        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                applicationContext, 0, intent, 0
            )
        }
        builder.setContentIntent(pendingIntent)
        // At 0 (no bytes counted yet, or the length is unknown) and at 100 (unpacking) the bar is
        // indeterminate, because there is no measurable progress to show.
        if (progress == 0 || progress == 100) {
            builder.setProgress(100, progress, true)
        } else {
            builder.setProgress(100, progress, false)
        }
        return builder.build()
    }

    /**
     * Not ongoing, so the user can dismiss it. It carries the book name as its text.
     */
    private fun notifyError(
        book: Book?
    ): Notification {
        val builder = NotificationCompat.Builder(
            applicationContext,
            getString(R.string.download_channel_id_2)
        )
            .setContentTitle(getString(R.string.book_download_error))
            .setContentText(book?.name)
            .setOngoing(false)
            .setSound(null)
            .setSmallIcon(
                android.R.drawable.stat_sys_download_done
            )
        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                applicationContext, 0, intent, 0
            )
        }
        builder.setContentIntent(pendingIntent)
        return builder.build()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag makes a running copy loop throw CancelException at its next chunk.
        isDownloading = false
    }

    /**
     * Handles one queue item. A book already marked Canceled is only broadcast as such and
     * skipped, without any network access.
     */
    private suspend fun downloadBook() = withContext(Dispatchers.IO) {
        if (book?.downloadState == DownloadState.Canceled) {
            book?.downloadState = DownloadState.Canceled
            sendBroadcast(book, DownloadState.Canceled)
            return@withContext
        }
        book?.downloadState = DownloadState.Downloading
        sendBroadcast(book, DownloadState.Downloading)
        var downloadState: DownloadState? = null
        var coverLocation: String? = null

        // Both async blocks run at the same time in this IO context and write into the locals
        // above. forEach awaits both before the database is updated.
        listOf(
            async { downloadState = downloadArchive(book?.book) },
            async { coverLocation = downloadCoverFile(book?.book) }
        ).forEach { it.await() }

        // The cover is applied after unpacking has finished. A downloaded cover therefore replaces
        // any image path that unpackZip stored from the archive.
        coverLocation?.let { book?.book?.image = it }
        BooksManager.update(book?.book)


        (downloadState ?: DownloadState.Error).let {
            // The book leaves the queue by ean whatever its outcome.
            DownloadQueue.remove(book?.book?.ean)
            book?.downloadState = it
            sendBroadcast(book, it)
            // With the activity visible, the error goes out as a broadcast. Otherwise each failure
            // gets its own notification under a random id, and the progress notification is
            // removed once nothing remains to download.
            if (it == DownloadState.Error) {
                if (MainActivity.active) {
                    sendBroadcast(book?.book, it)
                } else {
                    notificationManager.notify(Random.nextInt(100000), notifyError(book?.book))
                    if (!DownloadQueue.canGoNext()) {
                        notificationManager.cancel(NOTIFICATION_ID)
                    }
                }

            }
        }
    }

    /**
     * Returns Downloaded only if the copy and the unpack both succeed. CancelException gives
     * Canceled, and any other exception gives Error; each of these paths deletes the archive file.
     */
    private suspend fun downloadArchive(book: Book?): DownloadState = withContext(Dispatchers.IO) {
        try {
            progress = 0
            oldProgress = 0
            notificationManager.notify(NOTIFICATION_ID, notify(false, progress, book))
            // A missing book or zipUrl returns Error before any connection is made; the 0%
            // notification has already been posted.
            book ?: return@withContext DownloadState.Error
            val zipUrl = book.zipUrl ?: return@withContext DownloadState.Error
            val url = URL(zipUrl)
            val urlConnection = url.openConnection()
            urlConnection.apply {
                addRequestProperty("Connection", "keep-alive")
                addRequestProperty("Accept", "*/*")
                addRequestProperty("Accept-Encoding", "gzip, deflate, br")
                connect()
            }
            // contentLengthLong needs API 24 (N). Either form yields -1 when the server sends no
            // length, which turns off percentage reporting below.
            val fileLength = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                urlConnection.contentLengthLong
            } else {
                urlConnection.contentLength.toLong()
            }
            zipFile = fileHelper.createFile("${book.slug}.zip", FileHelper.FileType.Archive)

            val input = BufferedInputStream(urlConnection.getInputStream(), 4096)
            val output = FileOutputStream(zipFile)
            val data = ByteArray(4096)
            var total = 0
            var count: Int
            // Copies the body in 4096-byte chunks until read returns -1.
            count = input.read(data)
            while (count != -1) {
                total += count
                // onDestroy clears this flag, and a cancel marks the book, so the transfer stops at
                // the next chunk and the partial zip is deleted in the CancelException handler.
                if (!isDownloading || this@DownloadService.book?.downloadState == DownloadState.Canceled) {
                    throw CancelException()
                }
                if (fileLength > 0) {
                    // Example: 1,572,864 of 3,145,728 bytes gives 50. Multiplying as Long keeps
                    // total × 100 from overflowing Int on files larger than about 21 MB.
                    progress = (total.toLong() * 100 / fileLength).toInt()
                    if (progress != oldProgress) {
                        oldProgress = progress
                        notificationManager.notify(NOTIFICATION_ID, notify(false, progress, book))
                    }

                }
                output.write(data, 0, count)
                count = input.read(data)
            }
            output.flush()
            output.close()
            input.close()
            // Switches to the "preparing" notification before unpacking, which can take a while
            // for large archives.
            notificationManager.notify(NOTIFICATION_ID, notify(true, 100, book))
            val unpack = unpackZip(zipFile, book)
            // The archive is removed after unpacking whether or not the unpack succeeded; only the
            // extracted files are kept.
            zipFile?.delete()

            if (unpack) {
                DownloadState.Downloaded
            } else {
                DownloadState.Error
            }
        } catch (e: CancelException) {
            e.printStackTrace()
            zipFile?.delete()

            sendBroadcast(book, DownloadState.Canceled)
            if (!DownloadQueue.canGoNext()) {
                stopForeground(true)
                stopSelf()
            }
            DownloadState.Canceled
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("mirek", "download error: ${e.message}")
            zipFile?.delete()

            sendBroadcast(book, DownloadState.Error)
            if (!DownloadQueue.canGoNext()) {
                stopForeground(true)
                stopSelf()
            }
            DownloadState.Error
        }
    }

    /**
     * Writes the image at book.image into a cover file in the book's chapter folder and returns
     * its path. Any exception, such as a failed connection, returns null, so the image from the
     * archive is kept.
     */
    private suspend fun downloadCoverFile(book: Book?): String? = withContext(Dispatchers.IO) {
        val coverFile = fileHelper.createChapterFile("${book?.slug}-cover.jpg", book?.slug)
        try {
            URL(book?.image).openStream().use { bufReader ->
                FileOutputStream(coverFile).use { output ->
                    val data = ByteArray(4096)
                    var count: Int
                    count = bufReader.read(data, 0, data.size)
                    // read returns -1 at the end of the stream. A read of 0 bytes writes nothing
                    // and the loop continues.
                    while (count >= 0) {
                        output.write(data, 0, count)
                        count = bufReader.read(data, 0, data.size)
                    }
                }
            }
            return@withContext coverFile.path
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Extracts every file entry. Image entries become the book image, and other files are stored
     * as chapters with their durations.
     */
    private suspend fun unpackZip(zipFile: File?, book: Book?): Boolean =
        withContext(Dispatchers.IO) {
            zipFile ?: return@withContext false
            val inputStream = FileInputStream(zipFile)
            val zipInputStream = ZipInputStream(BufferedInputStream(inputStream))
            try {
                // Entry names are stored in lowercase, so entries whose names differ only by case
                // are processed once, the first one winning.
                val loadedZip = ArrayList<String?>()

                var zipEntry: ZipEntry?
                val buffer = ByteArray(4096)
                while (zipInputStream.nextEntry.also { zipEntry = it } != null) {
                    val name = zipEntry?.name?.lowercase()
                    if (loadedZip.contains(name)) {
                        continue
                    }

                    if (zipEntry?.isDirectory == false) {
                        // Only the last path segment is used, so folders inside the archive are
                        // flattened into the book's file location.
                        val file = fileHelper.getBookFile(
                            title = Uri.parse(zipEntry?.name).lastPathSegment,
                            book = book
                        )
                        FileOutputStream(file).use { fos ->
                            var n: Int
                            n = zipInputStream.read(buffer)
                            while (n != -1) {
                                fos.write(buffer, 0, n)
                                n = zipInputStream.read(buffer)
                            }
                        }
                        zipInputStream.closeEntry()

                        when {
                            // An image entry sets book.image and saves the book at once. If there
                            // are several, the last one extracted wins.
                            FileHelper.supportedImages.contains(file.extension) -> {
                                book?.let {
                                    if (!file.path.contains("__MACOSX/")) {
                                        book.image = file.path
                                        BooksManager.update(book)
                                    }
                                }
                            }
                            file.exists() && file.isFile -> {
                                if (!file.path.contains("__MACOSX/")) {
                                    val chapterName = file.nameWithoutExtension.replace('-',' ')
                                    // Duration metadata is given in milliseconds. If the file
                                    // cannot be read as media, length stays null and the chapter
                                    // is still saved.
                                    val retriever = MediaMetadataRetriever()
                                    var length: Long? = null
                                    try {
                                        retriever.setDataSource(file.path)
                                        length =
                                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    // Released in every case, because the exception above is
                                    // caught before this line.
                                    retriever.release()

                                    // Example: the file "chapter-07.mp3" becomes the name "chapter
                                    // 07" with order 7, and the chapter is linked to the book by
                                    // its ean.
                                    BooksManager.updateOrCreate(
                                        Chapter(
                                            chapterName,
                                            file.path,
                                            chapterOrder(chapterName),
                                            book?.ean,
                                            length
                                        )
                                    )
                                }
                            }
                        }
                    }
                    loadedZip.add(name)
                }
                // True once every entry has been read. An IOException gives false, and other
                // exceptions reach downloadArchive's general handler, which returns Error.
                true
            } catch (e: IOException) {
                e.printStackTrace()
                false
            } finally {
                inputStream.close()
                zipInputStream.close()
            }
        }

    /**
     * Unwraps the BookDetail, so both overloads send the same broadcast.
     */
    private fun sendBroadcast(book: BookDetail?, state: DownloadState) =
        sendBroadcast(book?.book, state)


    /**
     * Listeners get the book's ean as "id", the DownloadState as "state" and the display "name". A
     * null book sends null extras for id and name.
     */
    private fun sendBroadcast(book: Book?, state: DownloadState) {
        sendBroadcast(
            Intent()
                .putExtra("id", book?.ean)
                .putExtra("state", state)
                .putExtra("name", book?.name)
                .setAction(ACTION_DOWNLOAD_STATE_CHANGED)
        )
    }
}
