/*
 * invoke() reassigns the current value so that observers are notified again.
 */
package cz.telvotor.progresguru.ui.utils

import androidx.lifecycle.MutableLiveData

inline operator fun <T> MutableLiveData<T>.invoke() {
    this.value = this.value
}
