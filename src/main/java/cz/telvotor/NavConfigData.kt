/*
 * Holds the nav library's dialog layout and background ids in one shared UserInterface instance,
 * which an app may overwrite with its own resources.
 */
package cz.telvotor

import cz.telvotor.nav.R

/**
 * Configuration of the nav library. The defaults are the library's own resources; an app may
 * replace them before the first dialog is shown.
 */
object NavConfigData {

    /**
     * One instance for the whole process, since NavConfigData is an object.
     */
    val userInterface = UserInterface()

    class UserInterface {
        // Layout of LoadingOverlay.
        var dialogDefaultLoadingLayout: Int = R.layout.nav_dialog_loading

        // Layout of TextDialog; it must contain TextViews with ids title, text and ok.
        var dialogDefaultTextLayout: Int = R.layout.nav_dialog_text

        // Window background of TextDialog.
        var dialogDefaultBackgroundResource: Int = R.drawable.nav_dialog_background
    }
}
