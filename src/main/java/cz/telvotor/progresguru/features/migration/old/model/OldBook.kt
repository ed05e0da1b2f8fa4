package cz.telvotor.progresguru.features.migration.old.model

import cz.telvotor.progresguru.utils.helpers.FileHelper
import java.io.File

/**
 * A book as the earlier app version stored it: its folder (root), its chapters, and the file and
 * time (ms) where listening stopped.
 */
data class OldBook(
    val name: String,
    val author: String?,
    val root: File,
    val chapters: List<OldChapter>,
    val currentFile: File,
    val time: Long
) {
    /**
     * The first image in the book's folder; when there is none, the path of a cover.jpg that does
     * not exist.
     */
    fun coverFile(): File = root.listFiles()
        ?.firstOrNull { it.isFile && FileHelper.supportedImages.contains(it.extension) }
        ?: File(root, "cover.jpg")
}
