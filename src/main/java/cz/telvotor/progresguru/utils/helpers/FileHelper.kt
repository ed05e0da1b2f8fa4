/*
 * Resolves and creates the on-disk locations for books. Audio and per-book folders live under a
 * books directory in internal storage, while archives and unpacked content go to separate folders
 * in the cache. Each getter creates its directory on first use, so callers always get back a path
 * that exists. Book and chapter files are placed inside the folder named by the book's slug.
 */
package cz.telvotor.progresguru.utils.helpers

import android.content.Context

import cz.telvotor.progresguru.database.entities.Book

import java.io.File

class FileHelper(private val context: Context) {

    companion object {
        val supportedImages = arrayOf("png", "jpg", "jpeg")
    }

    sealed class FileType {
        object Audio : FileType()
        object Archive : FileType()
        object Unpacked : FileType()
    }

    fun getBookDir(name: String?): File {
        // The root is resolved first, so mkdir only has to create one level. A null name falls
        // back to the current epoch seconds: 1700000000123 ms gives unknown-1700000000, so
        // null-name calls within the same second share one folder.
        return File(
            getRootDir(),
            name ?: "unknown-${System.currentTimeMillis() / 1000}"
        ).apply {
            if (exists().not())
                mkdir()
        }
    }

    fun getBookUnpackedDir(name: String?): File {
        return File(
            getTempBookDir(),
            name ?: "unknown-${System.currentTimeMillis() / 1000}"
        ).apply {
            if (exists().not())
                mkdir()
        }
    }

    fun getBookFile(title: String?, book: Book?): File {
        // The folder comes from the book's slug, not its title. The title only names the file,
        // which is created empty if it is absent.
        val bookDir = getBookDir(book?.slug)
        return File(
            bookDir, title ?: "unknown-${System.currentTimeMillis() / 1000}"
        ).apply {
            if (exists().not())
                createNewFile()
        }
    }

    fun createFile(name: String?, fileType: FileType): File {
        val dir = when (fileType) {
            FileType.Audio -> getRootDir()
            FileType.Archive -> getArchivesDir()
            FileType.Unpacked -> getTempBookDir()
        }

        // A null name becomes the literal file name "null". A missing path is created as a file.
        return File(dir, name.toString()).apply {
            if (exists().not()) {
                if (isDirectory.not()) createNewFile()
                else if (isDirectory) {
                    mkdirs()
                }
            }
        }
    }

    fun createChapterFile(name: String?, bookSlug: String?): File {
        val bookDir = getBookDir(bookSlug)
        return File(bookDir, name).apply {
            if (exists().not()) {
                createNewFile()
            }
        }
    }

    fun deleteFile(path: String?) = File(path ?: "").delete()

    /**
     * Empties the given directory but keeps the directory itself. A null or non-directory argument
     * does nothing, since listFiles returns null for it.
     */
    fun deleteAll(file: File?) {
        file?.listFiles()?.forEach { child ->
            if (child.isDirectory)
                child.deleteRecursively()
            else
                child.delete()
        }
    }

    fun getRootDir(): File {
        return File(
            context.filesDir,
            "books"
        ).apply {
            if (exists().not())
                mkdir()
        }
    }

    private fun getArchivesDir(): File {
        return File(
            context.cacheDir,
            "archives"
        ).apply {
            if (exists().not())
                mkdir()
        }
    }

    private fun getTempBookDir(): File {
        return File(
            context.cacheDir,
            "unpacked"
        ).apply {
            if (exists().not())
                mkdir()
        }
    }
}
