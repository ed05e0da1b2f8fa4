/*
 * Contract for screens that can show and hide a loading indicator.
 */
package cz.telvotor.progresguru.ui.interfaces

interface Loading {
    fun showLoading()
    fun hideLoading()
}
