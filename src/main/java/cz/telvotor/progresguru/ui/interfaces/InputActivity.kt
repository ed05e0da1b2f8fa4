/*
 * Contract for screens that check their input and clear shown errors.
 */
package cz.telvotor.progresguru.ui.interfaces

interface InputActivity {
    fun isInputValid(): Boolean

    fun clearErrors()
}
