/*
 * Holds one user's changeable preferences: list display mode, playback speed and last played book.
 */
package cz.telvotor.progresguru.user

import cz.telvotor.progresguru.model.DisplayMode

data class UserSettings(
    var displayMode: DisplayMode = DisplayMode.LIST,
    var playSpeed: Float = 1f,
    var lastPlayedBook: Long? = null
)
