package cz.telvotor.progresguru.features.migration.old.model

import java.io.File

/**
 * One audio file of an old book; duration is in ms.
 */
data class OldChapter(
    val name: String?,
    val file: File,
    val duration: Long?
)
