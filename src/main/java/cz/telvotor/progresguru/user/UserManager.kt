/*
 * Keeps the current session in one process-wide object, which init loads from ObjectSaver storage
 * and shared preferences. init must run before login, logout, save or saveMeta, because those
 * calls use the lateinit saver. Both logins replace the in-memory user and persist it. Logout
 * removes the stored user and settings and can delete downloaded books. It also resets the book
 * and player view models, stops audio and returns to the login screen.
 */
package cz.telvotor.progresguru.user

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.lifecycle.ViewModelProvider

import cz.telvotor.nav.elements.BaseActivity
import cz.telvotor.objectsaver.ObjectSaver
import cz.telvotor.objectsaver.save
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.features.downloading.DownloadQueue
import cz.telvotor.progresguru.features.playing.AudioConnection
import cz.telvotor.progresguru.features.playing.AudioService
import cz.telvotor.progresguru.ui.auth.LoginActivity
import cz.telvotor.progresguru.utils.helpers.FileHelper
import cz.telvotor.progresguru.viewModels.BookViewModel
import cz.telvotor.progresguru.viewModels.ViewModelFactory

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

object UserManager {
    var user: User? = null
    var settings: UserSettings? = null
    var metaData: UserMetaData? = null
    var deviceId: String? = null

    /**
     * Preferences file from an earlier login scheme; a stored "loginHash" there marks an old
     * login. Token login and logout both clear this file.
     */
    var oldPrefs: SharedPreferences? = null

    val canMigrate = isOldLogin
    val isOldLogin: Boolean get() {
        return oldPrefs?.contains("loginHash") == true
    }

    val loggedIn get() = user != null

    val canEanToIdMigrate get() = metaData?.canEanToIdMigrate == true

    private lateinit var saver: ObjectSaver

    const val META_DATA_KEY = "metaData"

    /**
     * The device ID and metadata are stored as JSON strings through the saver's Gson. Each is
     * created and persisted only when missing, so later launches reuse the same values.
     */
    fun init(context: Context) {
        saver = ObjectSaver(context)
        oldPrefs = context.getSharedPreferences("progresguru", Context.MODE_PRIVATE)

        user = saver.find<User>()
        settings = saver.find<UserSettings>()

        metaData = saver.preferences.getString(META_DATA_KEY, null)
            ?.let { saver.gson.fromJson(it, UserMetaData::class.java) }

        deviceId = saver.preferences.getString("DEVICE_ID", null)
            ?.let { saver.gson.fromJson(it, String::class.java) }

        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString()
            deviceId?.let { saver.preferences.edit().putString("DEVICE_ID", saver.gson.toJson(it)).apply() }
        }

        // Without stored metadata, canEanToIdMigrate starts as true and stays true until saveMeta
        // stores a different value.
        if (metaData == null) {
            metaData = UserMetaData(canEanToIdMigrate = true)
            metaData?.let { saver.preferences.edit().putString(META_DATA_KEY, saver.gson.toJson(it)).apply() }
        }

        val storedDeviceId = saver.preferences.getString("DEVICE_ID", null)
            ?.let { saver.gson.fromJson(it, String::class.java) }
        if (storedDeviceId == null) {
            deviceId = UUID.randomUUID().toString()
            deviceId?.let { saver.preferences.edit().putString("DEVICE_ID", saver.gson.toJson(it)).apply() }
        }
    }

    /**
     * Hash login always starts with fresh default settings, while the token login below keeps any
     * settings already loaded.
     */
    fun login(hash: String?) {
        user = User(hash = hash)
        settings = UserSettings()
        save()
    }

    fun login(
        accessToken: String?,
        refreshToken: String?,
        email: String?
    ) {
        user = User(
            accessToken = accessToken,
            refreshToken = refreshToken,
            email = email
        )
        settings = settings ?: UserSettings()
        user?.save(saver)
        settings?.save(saver)
        // Clearing the old preferences drops "loginHash", so isOldLogin reads false afterwards.
        oldPrefs?.edit()?.clear()?.apply()
    }

    fun logout(activity: BaseActivity, delete: Boolean = false) {
        saver.remove<User>()
        saver.remove<UserSettings>()
        user = null
        settings = null
        val fileHelper = FileHelper(activity)
        // With delete, each stored book's directory, found by its slug, is removed and then all
        // book records are cleared. runBlocking on IO holds the calling thread until this
        // finishes.
        if (delete) {
            runBlocking(Dispatchers.IO) {
                for (bookDetail in BooksManager.getBooks()) {
                    val book = BooksManager.getBook(bookDetail.book.ean)
                    fileHelper.deleteAll(fileHelper.getBookDir(book.book.slug))
                }
                BooksManager.deleteAll()
            }
        }
        // Downloads stop, and observers of the book list and player state receive null, so they
        // show an empty state.
        DownloadQueue.forceStop()
        val viewModel = ViewModelProvider(activity, ViewModelFactory.get()).get(
            BookViewModel::class.java
        )
        viewModel.myBooks.postValue(null)
        val audioConnection = ViewModelProvider(activity, ViewModelFactory.get()).get(
            AudioConnection::class.java
        )
        audioConnection.book.postValue(null)
        audioConnection.chapter.postValue(null)
        audioConnection.position.postValue(null)
        audioConnection.playbackState.postValue(null)
        // postValue only schedules the update on the main thread. When this runs on the main
        // thread, book.value read here still returns the book that was loaded.
        audioConnection.unsubscribe(
            audioConnection.book.value
        )
        activity.stopService(Intent(activity, AudioService::class.java))
        // finishAffinity closes this activity and those below it with the same affinity before
        // LoginActivity starts.
        activity.finishAffinity()
        activity.startActivity(Intent(activity, LoginActivity::class.java))
        oldPrefs?.edit()?.clear()?.apply()
    }

    fun save() {
        user?.save(saver)
        settings?.save(saver)
    }

    /**
     * Updates memory and preferences together so that the next init reads the same value.
     */
    fun saveMeta(metaData: UserMetaData) {
        this.metaData = metaData
        saver.preferences.edit().putString(META_DATA_KEY, saver.gson.toJson(metaData)).apply()
    }
}
