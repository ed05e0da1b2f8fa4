/*
 * Keeps one shared instance per view model, keyed by class simple name, and hands them out through
 * the ViewModelProvider factory contract. init must run before any lookup, because getViewModel
 * fails on a missing key.
 */
package cz.telvotor.progresguru.viewModels

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import cz.telvotor.progresguru.features.playing.AudioConnection
import cz.telvotor.progresguru.utils.ProgressGuru

class ViewModelFactory : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <VM : ViewModel> create(modelClass: Class<VM>) = getViewModel(modelClass.simpleName) as VM

    fun init(app: ProgressGuru) {
        addViewModel(BookViewModel::class.simpleName ?: "bookViewModel", BookViewModel(app))
        addViewModel(AudioConnection::class.simpleName ?: "playingViewModel", AudioConnection(app))
        addViewModel(NotificationViewModel::class.simpleName ?: "notificationViewModel", NotificationViewModel(app))
    }

    fun getViewModel(key: String): ViewModel {
        return viewModels[key]!!
    }

    private fun addViewModel(key: String, viewModel: AndroidViewModel) {
        viewModels[key] = viewModel
    }

    companion object {
        /**
         * Held in the companion object, so every factory instance sees the same map.
         */
        private val viewModels = HashMap<String, ViewModel>()
        private val factory = ViewModelFactory()

        fun get(): ViewModelFactory {
            return factory
        }
    }

}
