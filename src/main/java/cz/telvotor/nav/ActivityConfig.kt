/*
 * Names the window presets BaseActivity applies in onCreate, each pairing transparent bars with an
 * icon shade.
 */
package cz.telvotor.nav

/**
 * How BaseActivity sets up its window.
 */
enum class ActivityConfig(
    // The layout is drawn behind transparent status and navigation bars; the insets reach
    // BaseActivity.onInsetsUpdated.
    val transparent: Boolean,
    // Light (white) system-bar icons, for dark content behind the bars; otherwise dark icons.
    val lightIcons: Boolean
) {
    // The window as the theme makes it.
    DEFAULT(false, false),
    /**
     * For dark content drawn behind the bars.
     */
    TRANSPARENT_LIGHT(true, true),
    /**
     * For light content drawn behind the bars, so the icons are dark.
     */
    TRANSPARENT_DARK(true, false)
}
