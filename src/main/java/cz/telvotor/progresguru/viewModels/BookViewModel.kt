/*
 * Loads the user's book list, either from the local database alone or from the server, and
 * publishes it through myBooks. In the server path, each server book is written into the database
 * and read back, and its download state is computed before the list is posted. A 401 response logs
 * the user out when the error body contains "not_logged". Any other 401 triggers a token refresh
 * through the Refresher, which is created when activity is first set, and the fetch is repeated if
 * the refresh succeeds; other failures fall back to the local list. While the migration flag
 * allows it, a successful fetch first reconciles same-named local duplicates with server ids.
 */
package cz.telvotor.progresguru.viewModels

import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.room.withTransaction
import cz.telvotor.api.call
import cz.telvotor.nav.elements.BaseActivity
import cz.telvotor.progresguru.api.Refresher
import cz.telvotor.progresguru.api.endpoints.AuthApi
import cz.telvotor.progresguru.api.endpoints.BooksApi
import cz.telvotor.progresguru.api.response.BookData
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.database.entities.Book
import cz.telvotor.progresguru.database.relations.BookDetail
import cz.telvotor.progresguru.features.downloading.DownloadQueue
import cz.telvotor.progresguru.features.downloading.DownloadState
import cz.telvotor.progresguru.user.UserManager
import cz.telvotor.progresguru.user.UserMetaData
import cz.telvotor.progresguru.utils.ProgressGuru
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BookViewModel(application: ProgressGuru) : AndroidViewModel(application) {

    /**
     * Only the first non-null activity creates the refresher; later assignments replace activity
     * but keep that first Refresher, and assigning null leaves refresher unchanged.
     */
    var activity: BaseActivity? = null
        set(value) {
            value?.let { value ->
                if (refresher == null) {
                    refresher = Refresher(value)
                }
            }
            field = value
        }

    private var refresher: Refresher? = null

    private val bookApi = BooksApi().client()
    private val authApi = AuthApi().client()

    /**
     * Uncaught exceptions from coroutines launched on scope end up here and are printed rather
     * than propagated further.
     */
    private val coroutineErrorHandler = CoroutineExceptionHandler { context, thr ->
        Log.d("ondra", "Corountine error on ${context}")
        thr.printStackTrace()
    }

    /**
     * Work launched here runs on the IO dispatcher, which is why results reach myBooks through
     * postValue instead of setValue.
     */
    private val scope = CoroutineScope(Dispatchers.IO + coroutineErrorHandler)

    /**
     * Stays null until the first list is posted, so observers can tell "not loaded yet" apart from
     * an empty list.
     */
    val myBooks = MutableLiveData<ArrayList<BookDetail>?>(null)

    /**
     * With local true only the database is read; the default false fetches from the server, and
     * several failure paths call back into the local mode.
     */
    fun updateMyBooks(local: Boolean = false) {
        if (local) {
            scope.launch {
                val models = arrayListOf<BookDetail>()
                // State per book: any chapters means Downloaded, else the queued entry's state if
                // its ean is in DownloadQueue, else NotDownloaded; for example, a chapterless book
                // whose ean is queued takes that entry's state.
                BooksManager.getBooks().forEach { currentBook ->
                    currentBook.downloadState =
                        if (currentBook.hasChapters)
                            DownloadState.Downloaded
                        else if (DownloadQueue.contains(currentBook.book.ean))
                            DownloadQueue.find { it.book.ean == currentBook.book.ean }!!.downloadState
                        else DownloadState.NotDownloaded
                    models.add(currentBook)
                }
                myBooks.postValue(models)
            }
            return
        }


        bookApi.getMyBooks().call {
            ok {
                scope.launch {
                    val models = arrayListOf<BookDetail>()
                    this@ok.books.forEach { bookFromServer ->
                        val id = bookFromServer.id?.toLongOrNull()
                        id?.let {
                            val book = Book(
                                id,
                                bookFromServer.name,
                                bookFromServer.slug,
                                bookFromServer.author,
                                bookFromServer.zipUrl,
                                bookFromServer.description,
                                bookFromServer.image,
                                bookFromServer.size?.toIntOrNull()
                            )
                            // The row is stored first and then read back as a BookDetail, so the
                            // posted item carries local relations such as chapters that the server
                            // data lacks.
                            BooksManager.updateOrCreate(book)
                            BooksManager.getBook(id).let { currentBook ->
                                currentBook.downloadState =
                                    if (currentBook.hasChapters)
                                        DownloadState.Downloaded
                                    else if (DownloadQueue.contains(currentBook.book.ean))
                                        DownloadQueue.find { it.book.ean == currentBook.book.ean }!!.downloadState
                                    else DownloadState.NotDownloaded
                                // Skips a detail equal to one already added, for example when the
                                // server lists the same id twice.
                                if (!models.contains(currentBook))
                                    models.add(currentBook)
                            }
                        }
                    }
                    // one-time migration of local books to server ids
                    if (UserManager.canEanToIdMigrate) {
                        val localBooks = BooksManager.getAllBookDetails()
                        eanToIdMigration(this@ok.books, localBooks)
                        UserManager.saveMeta(
                            UserMetaData(false)
                        )
                        updateMyBooks(true)
                    } else {
                        if (models.isEmpty()) {
                            // load local cache
                            updateMyBooks(true)
                        } else {
                            myBooks.postValue(models)
                        }
                    }

                }
            }
            error {
                if (this@error.response?.code() == 401) {
                    scope.launch {
                        // The error body is read as a string once here and only checked for the
                        // "not_logged" marker.
                        if (this@error.response?.errorBody()?.string().orEmpty().contains("not_logged")) {
                            // launch login flow
                            activity?.run {
                                Log.d("ondra", "not logged, logout")
                                UserManager.logout(this, true)
                            }
                        } else {
                            // access token expired = refresh token
                            if (refresher?.refresh() == true) {
                                // A successful refresh repeats the whole server fetch, so a
                                // further 401 leads to another refresh attempt.
                                updateMyBooks()
                            } else {
                                // refresh failed = launch login flow
                                activity?.run {
                                    Log.d("ondra", "refresh fail, logout")
                                    UserManager.logout(this, true)
                                }
                            }
                        }
                    }
                } else {
                    // other failure = fall back to local books
                    updateMyBooks(true)
                }
            }
        }
    }

    /**
     * For each server book, collects local books with the same name; only names shared by more
     * than one local book are changed. It runs in scope's context.
     */
    private suspend fun eanToIdMigration(
        booksFromServer: List<BookData>,
        localBooks: List<BookDetail>
    ) = withContext(scope.coroutineContext) {
        booksFromServer.forEach { serverBook ->
            val duplicities = localBooks.filter {
                it.book.name == serverBook.name
            }
            if (duplicities.size > 1) {
                val downloadedDuplicities = duplicities.filter { duplicity ->
                    duplicity.isDownloaded || duplicity.chapters.isNotEmpty()
                }
                // Example: with three same-named copies, two of them downloaded, both downloaded
                // ones are checked and each whose ean differs from the server id is deleted. With
                // none downloaded the list is empty and nothing is deleted.
                if (downloadedDuplicities.size > 1 || downloadedDuplicities.isEmpty()) {
                    // none or several downloaded = drop those not matching the server id
                    downloadedDuplicities.filter {
                        !(serverBook.id != null && it.book.ean == serverBook.id!!.toLong())
                    }
                        .forEach {
                            // Removal order: first the application-level delete of the detail,
                            // then each chapter in its own transaction, then the book row.
                            BooksManager.delete(
                                getApplication(),
                                it
                            )
                            it.chapters.forEach {
                                BooksManager.database.withTransaction {
                                    BooksManager.delete(it)
                                }
                            }
                            BooksManager.database.withTransaction {
                                BooksManager.delete(it.book)
                            }
                        }
                } else {
                    // je jedno downloadnutuo
                    val downloaded =
                        downloadedDuplicities.firstOrNull {
                            it.isDownloaded || it.chapters.isNotEmpty()
                        }
                    // Exactly one copy is downloaded: its chapters and bookmark are re-pointed to
                    // the first undownloaded copy, e.g. chapters of ean 5 move to ean 12, and the
                    // ean 5 book row is deleted.
                    val notDownloaded = duplicities.firstOrNull {
                        !it.isDownloaded && it.chapters.isEmpty()
                    }
                    if (downloaded != null && notDownloaded != null) {
                        downloaded.chapters.forEach {
                            it.bookId = notDownloaded.book.ean
                            BooksManager.update(it)
                        }
                        BooksManager.database.withTransaction {
                            BooksManager.delete(downloaded.book)
                        }
                        // The bookmark is re-pointed after the old book row has already been
                        // deleted.
                        downloaded.bookmark?.let {
                            it.bookId = notDownloaded.book.ean
                            BooksManager.update(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Case-insensitive substring check of an error body for "invalid".
     */
    private fun shouldLogoutUser(errorBodyString: String) =
        errorBodyString.contains("invalid", true)

    /**
     * Case-insensitive substring check of an error body for "slots_not_available".
     */
    private fun shouldShowSlotDialog(errorBodyString: String) =
        errorBodyString.contains("slots_not_available", true)

    /**
     * With tryRefresh false the user is logged out at once; otherwise a successful refresh reloads
     * books and a failed one logs out.
     */
    private fun logout(tryRefresh: Boolean = true) {
        scope.launch {
            if (!tryRefresh) {
                activity?.run { UserManager.logout(this, true) }
                return@launch
            }
            if (refresher?.refresh() == true) {
                updateMyBooks()
            } else activity?.run { UserManager.logout(this, true) }
        }
    }

    /**
     * Starts the default server fetch through updateMyBooks().
     */
    fun updateMyBooksWithLoginCheck(activity: BaseActivity) {
        updateMyBooks()
    }
}
