/*
 * Bundles the old app's storage stack built from a Context: the database feeds BookStorage, which
 * gets a fresh Moshi instance and in turn feeds BookRepository. Because each default reads earlier
 * parameters, overriding oldDB or oldStorage changes what the later defaults are built from.
 */
package cz.telvotor.progresguru.features.migration.old

import android.content.Context
import com.squareup.moshi.Moshi
import cz.telvotor.progresguru.features.migration.old.repo.BookRepository
import cz.telvotor.progresguru.features.migration.old.repo.BookStorage
import cz.telvotor.progresguru.features.migration.old.repo.InternalDb

data class OldRepoData(
    val context: Context,
    val oldDB: InternalDb = InternalDb(context),
    val oldStorage: BookStorage = BookStorage(oldDB, Moshi.Builder().build()),
    val oldRepo: BookRepository = BookRepository(oldStorage)
)
