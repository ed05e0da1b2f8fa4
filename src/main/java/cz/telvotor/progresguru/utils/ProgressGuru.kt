/*
 * Application subclass that, once per process in onCreate, initialises the book and user managers,
 * the view model factory, the notification channels and the Facebook SDK.
 */
package cz.telvotor.progresguru.utils

import android.app.Application

import com.facebook.FacebookSdk

import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.user.UserManager
import cz.telvotor.progresguru.utils.helpers.NotificationHelper
import cz.telvotor.progresguru.viewModels.ViewModelFactory

class ProgressGuru : Application() {

    override fun onCreate() {
        super.onCreate()
        BooksManager.init(this)
        ViewModelFactory().init(this)
        NotificationHelper(this).createChannels()
        UserManager.init(this)
        // The client token is given to the SDK before sdkInitialize runs.
        FacebookSdk.setClientToken(getString(R.string.facebook_app_id))
        FacebookSdk.sdkInitialize(this)
    }
}
